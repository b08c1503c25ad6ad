/*
 * Reads the encrypted logged-user value from SharedPrefsStore and returns it decrypted with
 * AesCipher, or an empty string if it cannot be decrypted.
 */
package com.zalralix.ideait.galdatro.helper.security;

import android.content.Context;
import android.util.Log;

import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;

public class LoggedUserReader {

    private static final String TAG = "a";

    public static String getLoggedUser(Context context, String registerType) {
        SharedPrefsStore shp = new SharedPrefsStore();
        String loggedUser = "";
        if (shp.hasValue(context, "loggeduser")) {
            loggedUser = shp.getValue(context, "loggeduser");
        }

        String returnedUser = "";

        // Decryption failures are logged and leave returnedUser empty, so callers never receive
        // null.
        try {
            returnedUser = AesCipher.decrypt(loggedUser);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return returnedUser;
    }

}
