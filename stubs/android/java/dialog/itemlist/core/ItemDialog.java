// Stand-in for the item list dialog library, which no registry serves: only what the app calls.
package dialog.itemlist.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * A dialog listing rows of text; a tap on a row closes it and hands the row to the listener.
 */
public class ItemDialog {

    public interface ItemListener {
        void onItemSelected(String item);
    }

    public static AlertDialog create(Context context, final ArrayList<String> items, final ItemListener listener) {
        return new AlertDialog.Builder(context)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onItemSelected(items.get(which));
                    }
                })
                .create();
    }
}
