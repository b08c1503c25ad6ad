/*
 * Shows the server this app is connected to and lets the user switch servers, either by typing a
 * new one into a dialog or by picking one from a stored list. Both paths end in connectToServer,
 * which asks for confirmation and then calls checkServerAndSave. The server travels between these
 * methods as a three-entry array ordered address, port, name, so the chooser's result must use the
 * same order.
 */
package com.zalralix.ideait.galdatro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;

public class ELCServerSettingsActivity extends ELCBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_elcserver_settings);

        try {
            // The stored name is put into a formatted string resource; if any step throws, the
            // catch below puts a single space in the label instead.
            String currentServerTitle = new SharedPrefsStore().getValue(getApplicationContext(), "connectedServerName");
            String currentServerTitleString = getResources().getString(R.string.connected_server_title_string, currentServerTitle);
            TextView connectedServerTextView = findViewById(R.id.connected_server);
            connectedServerTextView.setText(currentServerTitleString);
        }
        catch (Exception e) {
            TextView connectedServerTextView = findViewById(R.id.connected_server);
            connectedServerTextView.setText(" ");
        }

    }

    /**
     * Builds a new dialog on every call, so reopening it after a rejected entry starts with empty
     * fields.
     */
    private void showAddServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.insert_server_alert_view, null);
        builder.setView(v);

        final EditText name = v.findViewById(R.id.server_name);
        final EditText ip = v.findViewById(R.id.server_address);
        final EditText port = v.findViewById(R.id.server_port);

        // Add action buttons
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String nameStr = name.getText().toString();
                String ipStr = ip.getText().toString();
                String portStr = port.getText().toString();
                // All three fields are required; if any is empty, a toast is shown and the dialog
                // is built again from scratch, which drops what the user had typed.
                if (nameStr.isEmpty() || ipStr.isEmpty() || portStr.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.settings_no_ip_or_port_alert_title),
                            Toast.LENGTH_LONG).show();

                    showAddServerDialog();
                }
                else {
                    dialog.cancel();


                    // Array order matters: index 0 is the address, 1 the port and 2 the name, as
                    // read back in connectToServer.
                    connectToServer(new String[]{ipStr, portStr, nameStr});

                }
            }
        });

        builder.show();
    }


    /**
     * Expects server as {address, port, name}; the name (index 2) is shown in the change-server
     * dialog, and the save runs only from its onChoices branch.
     */
    private void connectToServer(String[] server) {
        AlertDialogs.showChangeServerDialog(new ChoiceCallback() {
            @Override
            public void onChoice(String choice) {

            }

            // Confirming passes the name first, then address and port, with the last two arguments
            // null.
            @Override
            public void onChoices(String[] choices) {
                // Connect to server if possible
                checkServerAndSave(server[2], server[0], server[1], null, null);

            }
        }, this, server[2]);
    }

    /**
     * The View argument only matches the click-handler signature; it is not read.
     */
    public void openAddServerAlertView(View view) {
        showAddServerDialog();
    }

    /**
     * The chooser's array goes straight to connectToServer, so it must arrive as {address, port,
     * name}.
     */
    public void showServerListOnScreen(View view) {

                showServerChooser(new ChoiceCallback() {
                    @Override
                    public void onChoice(String choice) {

                    }

                    @Override
                    public void onChoices(String[] choices) {
                        connectToServer(choices);
                    }
                });

    }
}
