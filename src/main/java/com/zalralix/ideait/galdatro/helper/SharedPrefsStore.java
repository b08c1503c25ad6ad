/*
 * Reads and writes string values in one private SharedPreferences file named "sharelockey", opened
 * again on every call; the object holds no state. An empty string counts as a missing key:
 * getValue returns null and hasValue returns false for both.
 */
package com.zalralix.ideait.galdatro.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Helper for manage and read data from device SharedPrefereces
 */
public class SharedPrefsStore {

    public String getValue(final Context context, final String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("sharelockey", Context.MODE_PRIVATE);
        String value = sharedPref.getString(key, "");
        if (!value.equals("")) {
            return value;
        }
        return null;
    }

    public void appendValue(Context context, String value, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("sharelockey", Context.MODE_PRIVATE);
        String oldValue = sharedPref.getString(key, "");
        if (!oldValue.equals("")) {
            // This is a substring test on the whole stored text, so appending "12" to "123" is
            // skipped as if "12" were already there.
            if (oldValue.contains(value))
                return;
            // Values build up as a comma-separated list: storing "a" and then "b" gives "a,b". On
            // an empty or missing key the value is stored alone.
            value = oldValue + "," + value;
        }
        putValue(value, context, key);
    }

    public void removeKey(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("sharelockey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
        editor.commit();
        Log.v("de", "de");
    }

    public void putValue(String value, Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("sharelockey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = pref.edit();
        editor.putString(key, value);
        // commit writes to disk on the calling thread and waits until the write ends.
        editor.commit();
    }

    public void putValueAsync(String value, String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("sharelockey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
        editor.commit();
    }

    public Boolean hasValue(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("sharelockey", Context.MODE_PRIVATE);
        String value = sharedPref.getString(key, "");
        if (!value.equals("")) {
            return true;
        }
        return false;
    }


}
