/*
 * Handles the createSession response started by ELCBaseActivity.authenticateUser. A parsed list is
 * read as display name, service phone and user id at positions 0 to 2, stored in Session, and
 * followed by completeLogin with the username field. A null parse shows the server-error dialog
 * with SessionRetryListener, and a transport error shows it with SessionRetryFallbackListener;
 * both offer a return to login or a retry. Each outcome is also written to the day's log.
 */
package com.zalralix.ideait.galdatro.activity;

import app.galdatro.model.Session;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.util.ArrayList;

class SessionLoginCallback implements ResultCallback {

    final ELCBaseActivity activity;
    final String username;
    final String email;

    /**
     * authenticateUser passes its email into username and its phone into email, so completeLogin
     * stores the email as the logged user.
     */
    SessionLoginCallback(ELCBaseActivity activity, String username, String email) {
        this.activity = activity;
        this.username = username;
        this.email = email;
    }

    @Override
    public void onSuccess(String data) {
        ResponseParser parser = new ResponseParser();
        ArrayList<String> response = parser.parseContacts(data);
        if(response!= null) {
            activity.writeLog(activity.getResources().getString(R.string.file_create_session));
            Session.getInstance().setDisplayName(response.get(0));
            Session.getInstance().setServicePhone(response.get(1));
            Session.getInstance().setUserId(response.get(2));
            activity.completeLogin(username);
        } else{
            activity.writeLog(activity.getResources().getString(R.string.file_create_session)+":KO");
            AlertDialogs.showServerErrorDialog(new SessionRetryListener(this), activity);
        }
    }

    @Override
    public void onError(String error) {
        activity.writeLog(activity.getResources().getString(R.string.file_create_session)+":"+error);
        AlertDialogs.showServerErrorDialog(new SessionRetryFallbackListener(this), activity);
    }
}
