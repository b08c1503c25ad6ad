// Stand-in for the list dialog library's dialog, which no registry serves: only what the app calls.
package d.a.a.e;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog handed to an e_2 listener (dismiss() is Dialog's own).
 */
public class b_2 extends Dialog {

    public b_2(Context context) {
        super(context);
    }
}
