// Stand-in for the search dialog library's dialog, which no registry serves: only what the app calls.
package ir.mirrajabi.searchdialog.core;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog handed to a SearchResultListener (dismiss() is Dialog's own).
 */
public class BaseSearchDialogCompat extends Dialog {

    public BaseSearchDialogCompat(Context context) {
        super(context);
    }
}
