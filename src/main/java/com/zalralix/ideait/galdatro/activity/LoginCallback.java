/*
 * Handles the reply to the session request that the splash screen sends. On success it fills
 * Session with the name, service phone and user id and finishes login with the phone. On failure
 * it writes a log line and shows a server-error dialog, using LoginFallbackCallback for a reply
 * that parses to null and LoginRetryCallback for a request error. Both let the user retry with the
 * same values or open the login screen.
 */
package com.zalralix.ideait.galdatro.activity;

import app.galdatro.model.Session;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.util.ArrayList;

class LoginCallback implements ResultCallback {
    /**
     * Kept so the dialog callbacks can reach the splash and retry with the same phone and pin.
     */
    final ELCSplashActivity splash;
    final String phone;
    final String pin;

    LoginCallback(ELCSplashActivity splash, String phone, String pin) {
        this.splash = splash;
        this.phone = phone;
        this.pin = pin;
    }

    @Override
    public void onSuccess(String result) {
        // A non-null result must hold at least three entries: display name, service phone and user id, in
        // that order.
        ArrayList<String> resultList = new ResponseParser().parseContacts(result);

        if (resultList != null) {
            splash.writeLog(splash.getResources().getString(R.string.file_create_session));
            Session.getInstance().setDisplayName(resultList.get(0));
            Session.getInstance().setServicePhone(resultList.get(1));
            Session.getInstance().setUserId(resultList.get(2));
            splash.completeLogin(phone);
        } else {
            // The log line ends in ":KO" for a reply that cannot be parsed, and in ":" plus the
            // error text when the request fails.
            splash.writeLog(splash.getResources().getString(R.string.file_create_session) + ":KO");
            AlertDialogs.showServerErrorDialog(new LoginFallbackCallback(this), splash);
        }
    }

    @Override
    public void onError(String error) {
        splash.writeLog(splash.getResources().getString(R.string.file_create_session) + ":" + error);
        AlertDialogs.showServerErrorDialog(new LoginRetryCallback(this), splash);
    }
}
