/*
 * Startup screen that sets up Firebase, checks runtime permissions, points the API client at the
 * stored server and routes to automatic login or the login screen. When all seven permissions are
 * granted, routing runs at once; otherwise the missing ones are requested together under code 10
 * and routing runs from the permission result. The permission flags are fields set by
 * checkPermissions and onRequestPermissionsResult and read by the log-folder step and
 * requestNextPermission. An FCM token is fetched in parallel and stored as "savedToken", which
 * loginWithCredentials reads back; login results go to LoginCallback.
 */
package com.zalralix.ideait.galdatro.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.galdatro.model.Session;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.client.ApiService;

import java.util.ArrayList;
import java.util.List;

public class ELCSplashActivity extends ELCBaseActivity {

    /**
     * Seven permissions; CAMERA and READ_CONTACTS have no flag below, so they only affect whether
     * a request is made.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Wait in milliseconds before the splash moves to the login screen on the paths that do not
     * log in automatically.
     */
    private static int SPLASH_DELAY_MS = 3000;

    protected String fcmToken;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elcsplash);

        FirebaseApp.initializeApp(this);

        // When every permission is already granted the flow goes straight on. Otherwise
        // checkPermissions has already requested the missing ones with code 10, and the flow continues
        // in onRequestPermissionsResult.
        if (checkPermissions()) {
            ensureLogDirectoryIfReady(storageReadGranted, storageWriteGranted, calendarReadGranted, calendarWriteGranted);
            connectAndRoute();
        } else {
            // This follows the batch request made inside checkPermissions. Results for its codes
            // 23, 24, 666, 667 and 668 are not handled by the switch below.
            requestNextPermission();
        }

        // The fetch is asynchronous and starts after routing, so an immediate login can read a
        // "savedToken" left by an earlier run, or none at all.
        fetchFcmToken();
    }

    private void fetchFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // A failed fetch stores nothing, so any earlier "savedToken" stays in place.
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult().getToken();
                fcmToken = token;
                new SharedPrefsStore().putValueAsync(fcmToken, "savedToken", getApplicationContext());
            }
        });

    }

    /**
     * Every flag starts false and is only ever set to true, by checkPermissions or by the code-10
     * result.
     */
    Boolean storageReadGranted = false, storageWriteGranted = false, phoneStateGranted = false;
    Boolean calendarReadGranted = false, calendarWriteGranted = false;

    /**
     * Online, it sends the stored token with phone and pin to createGenericSession, and
     * LoginCallback handles the reply. Offline, it shows a toast and a server-error dialog where
     * one choice opens the login screen and the other retries this method with the same values.
     */
    final void loginWithCredentials(String pin, String phone) {
        if (hasInternetConnection()) {
            Session.getInstance().ignoreDisplayName(pin);
            String token = storage.getValue(getApplicationContext(), "savedToken");

            ApiService.getInstance().createGenericSession(phone, pin, token, new LoginCallback(this, phone, pin), this);
        }
        else {
            showToast(this, getString(R.string.no_internet));
            AlertDialogs.showServerErrorDialog(new ChoiceCallback() {
                @Override
                public void onChoice(String choice) {
                    openLoginActivity(false, false);
                }

                @Override
                public void onChoices(String[] choices) {
                    loginWithCredentials(pin, phone);
                }
            }, this);
        }
    }

    /**
     * Sets the flag for each granted permission and collects the rest. If any are missing, all of
     * them are requested at once with code 10 and false is returned; true means nothing is
     * missing.
     */
    public Boolean checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<String>();

        for(String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
            else {
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    storageWriteGranted = true;
                } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                    phoneStateGranted = true;
                } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    storageReadGranted = true;
                } else if (permission.equals(Manifest.permission.READ_CALENDAR)) {
                    calendarReadGranted = true;
                } else if (permission.equals(Manifest.permission.WRITE_CALENDAR)) {
                    calendarWriteGranted = true;
                }
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, (String[]) permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 10);
            return false;
        }

        return true;
    }

    public void connectAndRoute() {
        String ipToConnect = new SharedPrefsStore().getValue(this, "serverName");
        String unauthenticatedServer = "http://" + ipToConnect + "/SharelocKeyWebAPIMobile/";
        String authenticatedServer = "https://" + ipToConnect + "/SharelocKeyWebAPIMobile/";
        ApiService.getInstance().initialize(unauthenticatedServer, authenticatedServer, getApplicationContext());
        if (ipToConnect != null) {

            if (new SharedPrefsStore().hasValue(getApplicationContext(), "loggeduser")) {
                String phoneNumber = getDeviceIdentifier();
                // An empty identifier or one containing "@" is treated as a generic user, who logs
                // in with the stored email and pin.
                if (phoneNumber.isEmpty() || phoneNumber.contains("@")) { // Generic user detected
                    String email = new SharedPrefsStore().getValue(getApplicationContext(), "emailloggeduser");
                    if (email != null && !email.isEmpty()) {
                        // With an email and a pin, this starts loginWithCredentials; with an email
                        // but no pin, it opens the login screen without finishing the splash. An
                        // exception here is swallowed and falls through to the branch below.
                        try {
                            String pin = new SharedPrefsStore().getValue(this, "pinName");
                            if (pin != null && !pin.isEmpty()) {
                                if (!pin.isEmpty()) {
                                    loginWithCredentials(pin, email);
                                    return;
                                }
                            }
                            openLoginActivity(false, false);
                            return;
                        } catch (Exception e) {
                            // Nothing to do here...
                        }
                    }
                    // Reached when no email is stored, or after an exception above; only this
                    // branch finishes the splash immediately.
                    openLoginActivity(true, false);
                    finish();
                }
                else {
                    // A phone user with a stored pin goes to authenticateUser; without a pin, the
                    // login screen opens and the splash is not finished.
                    String pin = new SharedPrefsStore().getValue(this, "pinName");
                    if (pin != null && !pin.isEmpty()) {
                        if (!pin.isEmpty()) {
                            authenticateUser(pin, phoneNumber);
                            return;
                        }
                    }
                    openLoginActivity(false, false);
                }
            }
            else {

                // A server is set but no user is logged in: after the delay the login screen opens
                // and the splash closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openLoginActivity(false, false);
                        finish();
                    }
                }, SPLASH_DELAY_MS);
            }
        }
        else {

            // No server is stored: the login screen opens with its second flag set to true.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openLoginActivity(false, true);
                        finish();
                }
            }, SPLASH_DELAY_MS);

        }
    }


    /**
     * Requests only the first missing permission in a fixed order (storage read, phone state,
     * storage write, calendar read, calendar write), each with its own request code. CAMERA and
     * READ_CONTACTS are never requested here.
     */
    public void requestNextPermission() {
        if (!storageReadGranted) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 23);
        }
        else if (!phoneStateGranted) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 666);
        }
        else if (!storageWriteGranted) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
        }
        else if (!calendarReadGranted) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, 667);
        }
        else if (!calendarWriteGranted) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR}, 668);
        }

    }

    /**
     * Only code 10, the batch request from checkPermissions, is handled; other codes do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10: {
                // An empty result, as when the request is interrupted, returns without routing, so
                // the splash stays where it is.
                if (grantResults.length > 0) {
                    String perms = "";
                    for (int index = 0; index < permissions.length; index++) {
                        String permission = permissions[index];
                        // An index past the end of grantResults counts as denied. Denied
                        // permissions leave their flags false.
                        if (index >= grantResults.length || grantResults[index] == PackageManager.PERMISSION_DENIED) {
                            perms += "\n" + permission;

                        } else {
                            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                storageWriteGranted = true;
                            } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                                phoneStateGranted = true;
                            } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                storageReadGranted = true;
                            } else if (permission.equals(Manifest.permission.READ_CALENDAR)) {
                                calendarReadGranted = true;
                            } else if (permission.equals(Manifest.permission.WRITE_CALENDAR)) {
                                calendarWriteGranted = true;
                            }
                            Log.v("DED", permission);
                        }
                    }
                    // The log folder is made only when phone state, storage read and both calendar
                    // permissions are granted; the start goes on whatever the user granted.
                    if (phoneStateGranted && storageReadGranted && calendarReadGranted && calendarWriteGranted) {
                        ensureLogDirectoryIfReady(storageReadGranted, storageWriteGranted, calendarReadGranted, calendarWriteGranted);
                    }
                    connectAndRoute();
                    return;
                }
                return;
            }
        }
    }

}
