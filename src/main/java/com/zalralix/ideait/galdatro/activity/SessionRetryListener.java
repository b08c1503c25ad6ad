/*
 * Choice handler for the server-error dialog after an unparseable session response: onChoice
 * returns to login with no extras, and onChoices retries authenticateUser with the email field
 * first and username second, restoring the phone-then-email order.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.helper.ChoiceCallback;

class SessionRetryListener implements ChoiceCallback {

    final SessionLoginCallback callback;

    SessionRetryListener(SessionLoginCallback callback) {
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
