/*
 * Posted to the UI thread by ServerPingCallback.onSuccess when a login screen is present; it shows
 * the "server saved" notice and wires its acknowledgement to ServerSavedDismissCallback, which
 * reaches the activity, login screen and dialog through pingCallback.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;

class ServerSavedNotifier implements Runnable {

    final ServerPingCallback pingCallback;

    ServerSavedNotifier(ServerPingCallback pingCallback) {
        this.pingCallback = pingCallback;
    }

    @Override
    public void run() {
        ChoiceCallback callback = new ServerSavedDismissCallback(this);
        AlertDialogs.showMessageDialog(
                callback,
                pingCallback.activity,
                pingCallback.activity.getResources().getString(R.string.title_notice),
                pingCallback.activity.getResources().getString(R.string.server_saved));
    }
}
