/*
 * Choice handler for the server-error dialog shown when the login request fails: one choice opens
 * the login screen, the other retries with the same pin and phone.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.helper.ChoiceCallback;

class LoginRetryCallback implements ChoiceCallback {
    final LoginCallback callback;

    LoginRetryCallback(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onChoice(String choice) {
        callback.splash.openLoginActivity(false, false);
    }

    @Override
    public void onChoices(String[] choices) {
        callback.splash.loginWithCredentials(callback.pin, callback.phone);
    }
}
