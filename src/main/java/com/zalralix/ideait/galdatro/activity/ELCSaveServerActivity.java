package com.zalralix.ideait.galdatro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;

/**
 * Classe per salvare il server con il quale ci si connetterà.
 * @see SharedPrefsStore
 */
public class ELCSaveServerActivity extends ELCBaseActivity {

	/** L'edit text che rappresenta l'indirizzo ip del server
	 * Es.: 192.168.11.1
	 */
	EditText addressField;

	/**
	 * L'edit text rappresentante il nome del Server
	 */
	EditText nameField;

	/**
	 * L'edit text rappresentante la porta del server
	 */
	EditText portField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elcsave_server);

		addressField=(EditText) findViewById(R.id.address_et);
		nameField=(EditText) findViewById(R.id.nome_et);
		portField=(EditText) findViewById(R.id.port_et);
	}
	public void saveIpAndPortFromLogin(View view) {
		String ip=addressField.getText().toString();
		String port=portField.getText().toString();
		String name=nameField.getText().toString();

		// Only name, address and port come from this screen. The last two arguments are always
		// null here.
		checkServerAndSave(name,  ip,port, null, null);

	}
	/**
	 * Mostra un alert con la lista di tutti i server anteriormente inseriti
	 * @param view the view
	 */
	public void showServerListOnScreen(View view) {
		SharedPrefsStore storedPreferences=new SharedPrefsStore();
		String preferenceServerList= storedPreferences.getValue(getApplicationContext(), "connectedServer");
		// A null value means no server list has been stored yet, and the no-server alert is shown
		// instead.
		if ((preferenceServerList!=null)){

			// Stored entries are separated by commas, so a comma inside a name splits that entry
			// in two.
			String[] listItems = preferenceServerList.split(",");

			AlertDialog.Builder mBuilder = new AlertDialog.Builder(ELCSaveServerActivity.this);
			mBuilder.setTitle(getResources().getString(R.string.show_server_list));
			mBuilder.setItems(listItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					// Formato atteso: "nome\nindirizzo:porta"
					String[] serverNameArray=listItems[i].split(":");
					if (serverNameArray.length==2){
						portField.setText(serverNameArray[1]);
						String[] server=serverNameArray[0].split("\n");
						nameField.setText(server[0]);
						addressField.setText(server[1]);
					}

				}
			});

			mBuilder.show();
		}
		else {
			AlertDialogs.showNoServerAlert(ELCSaveServerActivity.this);
		}

	}
}
