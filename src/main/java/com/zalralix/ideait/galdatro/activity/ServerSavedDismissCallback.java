/*
 * Runs when the "server saved" notice is acknowledged: it dismisses the server entry dialog and
 * refreshes the login screen's server label and login view, all through the fields of the
 * originating ServerPingCallback; onChoice does nothing.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.helper.ChoiceCallback;

class ServerSavedDismissCallback implements ChoiceCallback {

    final ServerSavedNotifier notifier;

    ServerSavedDismissCallback(ServerSavedNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void onChoice(String text) {}

    @Override
    public void onChoices(String[] strings) {
        notifier.pingCallback.dialog.dismiss();
        notifier.pingCallback.activity.refreshServerLabel(notifier.pingCallback.loginActivity);
        notifier.pingCallback.activity.refreshLoginView(notifier.pingCallback.loginActivity);
        notifier.pingCallback.loginActivity.refreshLoginView();
    }
}
