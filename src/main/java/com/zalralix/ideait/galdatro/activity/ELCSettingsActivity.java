/*
 * Settings screen showing the app version, the connected server's host and the logged-in user,
 * with click handlers that open dialogs or other screens. The default-operation dialog stores a
 * BLE, NFC or QR mode under "selectedMode", and its confirm button turns the lock widget on or off
 * based on the shared widgetLockEnabled field. The sound/vibration dialog stores "soundWarn" and
 * "vibWarn", where an empty or missing value means off. Logout clears the stored data and restarts
 * the app at the splash screen in a fresh task.
 */
package com.zalralix.ideait.galdatro.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.galdatro.model.Session;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;
import com.zalralix.ideait.galdatro.widget.WidgetLockManager;

public class ELCSettingsActivity extends ELCBaseActivity {

    /**
     * Set from whether "widgetLock" is stored when the default-operation dialog opens, set to true
     * by any radio change and to false by the remove button. The confirm button reads it to decide
     * between enabling and disabling.
     */
    Boolean widgetLockEnabled;
    SharedPrefsStore preferenceStore = new SharedPrefsStore();
    WidgetLockManager widgetManager = new WidgetLockManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elcsettings);

        // If the package lookup fails, the trace is printed and the version label keeps its layout
        // text.
        PackageInfo pInfo = null;
        try {
            pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            String versionTitleString = getResources().getString(R.string.version_title_string);
            String version = String.format(versionTitleString, pInfo.versionName);
            TextView connectedServerTextView = (TextView) findViewById(R.id.version_title);
            connectedServerTextView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            String serverURL = ApiService.getInstance().getBaseUrl();
            serverURL = serverURL.replace("https://", "");
            serverURL = serverURL.replace("/SharelocKeyWebAPIMobile/", "");
            String urlServerTitle = getResources().getString(R.string.url_title_string);
            String urlConnectedServer = String.format(urlServerTitle, serverURL);
            TextView urlServerTextView = (TextView) findViewById(R.id.url_server_title);
            urlServerTextView.setText(urlConnectedServer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshHeaderTexts(this);

        String userTitle = getResources().getString(R.string.user_title_string);
        TextView loggedUser = (TextView) findViewById(R.id.logged_user_title);
        // The title and the display name are joined with no separator, so any spacing must already
        // be in the string resource.
        loggedUser.setText(userTitle + Session.getInstance().getDisplayName());
    }

    /**
     * Value comes first and key second, the same order as putValueAsync.
     */
    private void saveSetting(String value, String key) {
        preferenceStore.putValueAsync(value, key, getApplicationContext());
    }

    private void removeSetting(String key) {
        preferenceStore.removeKey(key, getApplicationContext());
    }

    public void openDefaultButton(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.elc_default_operation);
        dialog.setCancelable(true);

        // Presence of the key alone counts as enabled; its stored value is not checked.
        widgetLockEnabled = preferenceStore.hasValue(getApplicationContext(), "widgetLock");
        String selected = preferenceStore.getValue(getApplicationContext(), "selectedMode");

        RadioGroup groupButtons = (RadioGroup) dialog.findViewById(R.id.radio_group);

        final Button removeButton = (Button) dialog.findViewById(R.id.button_remove_operation);
        final Button confirmButton = (Button) dialog.findViewById(R.id.button_confirm);

        // The listener is attached before the saved mode is restored below. Checking that button
        // fires it, which saves the same mode again and sets widgetLockEnabled to true before the
        // user touches anything.
        groupButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rd_ble) {
                    saveSetting(getResources().getString(R.string.ble_menu), "selectedMode");
                }
                else {
                    if (checkedId == R.id.rd_nfc) {
                        saveSetting(getResources().getString(R.string.nfc_menu), "selectedMode");
                    }
                    else {
                        // Any checked id other than BLE or NFC is stored as the QR mode.
                        saveSetting(getResources().getString(R.string.qrcode_menu), "selectedMode");
                    }
                }
                widgetLockEnabled = true;

            }
        });
        // The saved value is compared with the localized menu strings, so any non-empty value that
        // matches neither BLE nor NFC checks the QR button.
        if (selected != null && !selected.isEmpty()) {
            RadioButton selectedButton = null;
            if (selected.equals(getResources().getString(R.string.ble_menu))) {
                selectedButton = (RadioButton) dialog.findViewById(R.id.rd_ble);
            }
            else {
                if (selected.equals(getResources().getString(R.string.nfc_menu))) {
                    selectedButton = (RadioButton) dialog.findViewById(R.id.rd_nfc);
                }
                else {
                    selectedButton = (RadioButton) dialog.findViewById(R.id.rd_qrcode);
                }
            }
            selectedButton.setChecked(true);
        }

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove clears the mode and forces the flag off, then runs confirm, which
                // dismisses the dialog, clears both keys and disables the widget.
                removeSetting("selectedMode");
                widgetLockEnabled = false;
                confirmButton.callOnClick();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Copies the session name, service phone and user id under the pushNotificationName,
                // pushNotificationPhone and pushNotificationId keys, then enables the widget.
                if (widgetLockEnabled) {
                    saveSetting("widgetLock", "widgetLock");
                    saveSetting(Session.getInstance().getDisplayName(), "pushNotificationName");
                    saveSetting(Session.getInstance().getServicePhone(), "pushNotificationPhone");
                    saveSetting(Session.getInstance().getUserId(), "pushNotificationId");
                    widgetManager.enable(getApplicationContext());
                }
                else {
                    removeSetting("widgetLock");
                    removeSetting("selectedMode");
                    widgetManager.disable(getApplicationContext());
                }
            }
        });

        dialog.show();

    }

    public void openOperationList(View view) {
        Intent goToActivity = new Intent(this, ELCLogListActivity.class);
        startActivity(goToActivity);
    }

    /**
     * Empty strings mean off, so both an empty value and a missing key leave a box unchecked.
     */
    public void openSoundButton(View view) {

        String soundWarn = preferenceStore.getValue(getApplicationContext(), "soundWarn");
        String vibWarn = preferenceStore.getValue(getApplicationContext(), "vibWarn");

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.elc_sound_vib);
        dialog.setCancelable(true);

        final Button confirmButton = (Button) dialog.findViewById(R.id.button_confirm);

        CheckBox soundCheckBox = (CheckBox) dialog.findViewById(R.id.rd_sound);

        // As in the default-operation dialog, listeners are attached before the saved state is
        // applied. If a box starts unchecked and its warning is saved as on, checking it saves the
        // value again and plays the sound or vibrates as the dialog opens.
        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveSetting(getResources().getString(R.string.sound), "soundWarn");
                    warningPlayer.play(3);
                }
                else {
                    // Unchecking stores an empty string instead of removing the key; readers treat
                    // empty the same as missing.
                    saveSetting("", "soundWarn");
                }
            }
        });

        CheckBox vibCheckBox = (CheckBox) dialog.findViewById(R.id.rd_vib);

        vibCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveSetting(getResources().getString(R.string.vibrate), "vibWarn");
                    vibrateIfEnabled();
                }
                else {
                    saveSetting("", "vibWarn");
                }
            }
        });


        if (soundWarn != null && !soundWarn.isEmpty()) {
            soundCheckBox.setChecked(true);
        } else {
            soundCheckBox.setChecked(false);
        }

        if (vibWarn != null && !vibWarn.isEmpty()) {
            vibCheckBox.setChecked(true);
        } else {
            vibCheckBox.setChecked(false);
        }

        // Confirm only closes the dialog, because each toggle was already saved by its listener.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void showServerSettings(View view) {

            Intent goToActivity = new Intent(this, ELCServerSettingsActivity.class);
            startActivity(goToActivity);

    }

    /**
     * The server call gets the device identifier; only success changes anything, and an error
     * leaves the user logged in with nothing shown.
     */
    public void logoutFunction(View view) {
        AlertDialogs.showLogoutDialog(this, getDeviceIdentifier(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // The widget is disabled and stored data cleared before the splash is started, so
                // the splash finds no "loggeduser" and routes to login.
                widgetManager.disable(getApplicationContext());
                clearStoredPreferences();
                new SharedPrefsStore().removeKey("telNumber", getApplicationContext());
                Intent runLogin = new Intent(getApplicationContext(), ELCSplashActivity.class);
                // NEW_TASK with CLEAR_TOP starts the splash as a fresh task, NO_HISTORY keeps it
                // off the back stack, and finishAffinity then closes this task's activities.
                runLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                runLogin.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(runLogin);
                finishAffinity();
            }

            @Override
            public void onError(String error) {

            }
        });
    }
}
