/*
 * Receives the result of the https ping started by ELCBaseActivity.checkServerAndSave. On success
 * it logs, points ApiService at the two base URLs, dismisses the progress dialog and persists the
 * server as "serverName", an appended "connectedServer" entry and "connectedServerName". It then
 * either posts ServerSavedNotifier to the UI thread when a login screen was given, or clears the
 * stored user and restarts at the splash screen. On error it logs, dismisses the progress dialog
 * and shows a "not reachable" message whose callbacks do nothing.
 */
package com.zalralix.ideait.galdatro.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

class ServerPingCallback implements ResultCallback {

    /**
     * Package-visible so ServerSavedNotifier and ServerSavedDismissCallback can reach the
     * activity, login screen and entry dialog through this object.
     */
    final ELCBaseActivity activity;
    final String httpUrl;
    final String httpsUrl;
    final ProgressDialog progressDialog;
    final String hostPort;
    final String serverEntry;
    final String serverName;
    final ELCLoginActivity loginActivity;
    final Dialog dialog;

    ServerPingCallback(ELCBaseActivity activity,
                       String httpUrl,
                       String httpsUrl,
                       ProgressDialog progressDialog,
                       String hostPort,
                       String serverEntry,
                       String serverName,
                       ELCLoginActivity loginActivity,
                       Dialog dialog) {
        this.activity = activity;
        this.httpUrl = httpUrl;
        this.httpsUrl = httpsUrl;
        this.progressDialog = progressDialog;
        this.hostPort = hostPort;
        this.serverEntry = serverEntry;
        this.serverName = serverName;
        this.loginActivity = loginActivity;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(String data) {
        activity.writeLog(activity.getResources().getString(R.string.file_ping_request));
        ApiService.getInstance().initialize(httpUrl, httpsUrl, activity.getApplicationContext());
        progressDialog.dismiss();
        // These keys are read later by connectToServer, showServerChooser and refreshHeaderTexts.
        activity.storage.putValue(hostPort, activity.getApplicationContext(), "serverName");
        activity.storage.appendValue(activity.getApplicationContext(), serverEntry, "connectedServer");
        activity.storage.putValue(serverName, activity.getApplicationContext(), "connectedServerName");
        if(loginActivity != null) {
            // Posting through runOnUiThread keeps the dialog on the UI thread whatever thread
            // delivers this callback.
            activity.runOnUiThread(new ServerSavedNotifier(this));
        } else{
            // Without a login screen, the stored user, PIN and phone are removed so the app starts
            // a fresh login against the new server from the splash screen.
            activity.storage.removeKey("loggeduser",activity.getApplicationContext());
            activity.storage.removeKey("pinName",activity.getApplicationContext());
            activity.storage.removeKey("telNumber",activity.getApplicationContext());
            Intent intent = new Intent(activity.getApplicationContext(), ELCSplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onError(String error) {
        activity.writeLog(activity.getResources().getString(R.string.file_ping_request_ko)+":"+error);
        progressDialog.dismiss();
        // The warning needs no follow-up, so both choices do nothing.
        ChoiceCallback attentionCallback = new ChoiceCallback() {
            @Override
            public void onChoice(String text) {}

            @Override
            public void onChoices(String[] strings) {}
        };
        AlertDialogs.showMessageDialog(
                attentionCallback,
                activity,
                activity.getResources().getString(R.string.title_attention),
                activity.getResources().getString(R.string.server_not_reachable));
    }
}
