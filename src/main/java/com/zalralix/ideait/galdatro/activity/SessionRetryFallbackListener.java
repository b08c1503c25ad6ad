/*
 * Choice handler for the server-error dialog after a failed session request: onChoice returns to
 * login with no extras, and onChoices retries authenticateUser with the email field first and
 * username second, which restores the original phone-then-email order.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.helper.ChoiceCallback;

class SessionRetryFallbackListener implements ChoiceCallback{

    final SessionLoginCallback callback;

    SessionRetryFallbackListener(SessionLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onChoice(String text) {
        callback.activity.openLoginActivity(false,false);
    }

    @Override
    public void onChoices(String[] strings) {
        callback.activity.authenticateUser(callback.email, callback.username);
    }
}
