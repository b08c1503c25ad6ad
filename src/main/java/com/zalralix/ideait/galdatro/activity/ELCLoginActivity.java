/*
 * Runs the login screen: the user identifies by phone number or email, asks the server for a code,
 * then sends a PIN to open a session. refreshLoginView asks the server for the registration mode
 * and sets emailMode. That flag then decides which form setLoginFormVisible shows, which request
 * loginAction sends (requestPhoneCode or requestEmailCode) and which session call
 * sendPinCodeFunction makes. A successful code request opens the PIN panel (codeLayout), and the
 * PIN is the typed field joined with a read-only field that a dialog callback can fill from the
 * server result. On a parsed session reply the display name, service phone and user id go into
 * Session, the PIN (and in email mode the address) go into SharedPrefsStore, and completeLogin
 * takes over; without a saved server name, server setup is shown instead.
 */
package com.zalralix.ideait.galdatro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.galdatro.model.Session;

import com.lamudi.phonefield.PhoneEditText;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.util.ArrayList;

public class ELCLoginActivity extends ELCBaseActivity {

    /**
     * Phone input from a library; onCreate sets its default country from the device locale, and
     * loginAction copies its getPhoneNumber() into phoneNumber, only in phone mode.
     */
    private PhoneEditText phoneField;
    /**
     * Read by loginAction only when emailMode is true; its text becomes the email field below.
     */
    EditText emailField;
    /**
     * Containers for the two forms; each call to setLoginFormVisible leaves at most one of them
     * visible.
     */
    LinearLayout phoneLayout;
    LinearLayout emailLayout;
    /**
     * PIN panel. Its visibility is the only state backButtonAction checks to decide whether the
     * screen is in the PIN step, so any code that opens or closes that step has to set it.
     */
    LinearLayout codeLayout;
    /**
     * Typed first part of the PIN; the session methods append the read-only pin_text_field to it,
     * e.g. "12" typed here and "34" in that field give "1234".
     */
    EditText pinCodeField;
    /**
     * loginButton is disabled while the PIN panel is open and re-enabled by backButtonAction, and
     * sendPinButton is toggled the opposite way, so only one of the two steps can be submitted at
     * a time.
     */
    Button loginButton, emailLoginButton;
    Button sendPinButton;
    /**
     * Message near the PIN field; onCreate and the SMS dialog callbacks set it to
     * send_sms_success, the callbacks for unmatched results set it to login_scrivi_pin.
     */
    TextView smsLabel;
    /**
     * backButton is part of the phone form, so setLoginFormVisible hides it in email mode and when
     * hiding both forms; the code-request handlers show it again.
     */
    Button backButton, emailBackButton;
    private String phoneNumber; //Numero di telefono inserito con prefisso del paese
    /**
     * Set by loginAction in email mode; it is the identifier for the code request and the session
     * call, and after a successful email login it is stored under emailloggeduser.
     */
    private String email;
    /**
     * Phone mode, the form shown first, until refreshLoginView gets an answer.
     */
    Boolean emailMode = false;

    /**
     * Richiede al server di recuperare il pin
     */
    private void requestEmailCode() {
        // The connection is checked again right before the request; without a connection nothing
        // is sent and only the no_internet toast appears.
        if (hasInternetConnection()) {
            // Asks the server for a code for the email; every UI change happens inside this
            // callback, so nothing after the call can assume the PIN panel is open.
            ApiService.getInstance().regRequestFromEmail(email, new ResultCallback() {
                @Override
                public void onSuccess(String response) {
                    // Both forms are hidden before the result is read; the rejection branches and
                    // the null case call toggleLoginForm(true) to bring the form back, while the
                    // accepting branches leave it hidden behind the PIN panel.
                    toggleLoginForm(false);
                    // null counts as a failed request and leads to the bad_credential toast; a
                    // non-null value is compared with the markers below, in this order.
                    String parsedResponse = new ResponseParser().parseSendResult(response);

                    if (parsedResponse != null) {

                        // Each branch only picks these four values; a single showMessageDialog
                        // call after the chain shows the dialog for whichever branch ran.
                        ChoiceCallback choiceCallback;
                        ELCLoginActivity context;
                        String title;
                        String body;
                        // SMS result: the PIN panel opens with an empty typed field and nothing is
                        // written into pin_text_field, so the user types the whole PIN.
                        if (parsedResponse.equals("SMS")) {
                            writeLog(getResources().getString(R.string.file_reg_request_ok));
                            backButton.setVisibility(View.VISIBLE);

                            // Clearing the typed part keeps a PIN from an earlier attempt out of
                            // the new one.
                            pinCodeField.setText("");
                            //Impedisco l'utilizzo del tastello di login e abilito il tasto conferma pin
                            loginButton.setEnabled(false);
                            sendPinButton.setEnabled(true);
                            //Mostro il pannello di inserimento PIN
                            codeLayout.setVisibility(View.VISIBLE);

                            // getCurrentFocus can return null when nothing has focus; the catch
                            // absorbs the resulting exception so the flow goes on and the keyboard
                            // simply stays as it is.
                            View view = getCurrentFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            try {
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // When AlertDialogs calls onChoices the label is reset to the SMS
                            // text; onChoice does nothing.
                            choiceCallback = new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {
                                    smsLabel.setText(getString(R.string.send_sms_success));
                                }
                            };
                            context = ELCLoginActivity.this;
                            title = getResources().getString(R.string.title_notice);
                            body = ELCLoginActivity.this.getResources().getString(R.string.send_sms_success);
                        } else if(parsedResponse.equals("KO_USER_NOT_EXIST")) {
                            toggleLoginForm(true);
                            choiceCallback = new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {

                                }
                            };
                            context = ELCLoginActivity.this;
                            title = getResources().getString(R.string.title_attention);
                            body = ELCLoginActivity.this.getResources().getString(R.string.user_not_exits);
                        } else if (parsedResponse.equals("KO_USER_DISABLED")) {
                            toggleLoginForm(true);
                            choiceCallback = new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {

                                }
                            };
                            context = ELCLoginActivity.this;
                            title = getResources().getString(R.string.title_attention);
                            body = ELCLoginActivity.this.getResources().getString(R.string.user_disable);
                        } else if(response.contains("NO_DOUBLE_VERIFICATION")) {
                            toggleLoginForm(true);
                            choiceCallback = new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {

                                }
                            };
                            context = ELCLoginActivity.this;
                            title = getResources().getString(R.string.title_attention);
                            body = ELCLoginActivity.this.getResources().getString(R.string.user_not_verified);
                        } else {
                            writeLog(getResources().getString(R.string.file_reg_request_ok));
                            backButton.setVisibility(View.VISIBLE);

                            pinCodeField.setText("");
                            //Impedisco l'utilizzo del tastello di login e abilito il tasto conferma pin
                            loginButton.setEnabled(false);
                            sendPinButton.setEnabled(true);
                            //Mostro il pannello di inserimento PIN
                            codeLayout.setVisibility(View.VISIBLE);

                            View view = getCurrentFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            try {
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            choiceCallback = new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {
                                    // On onChoices the parsed result itself is written into the
                                    // read-only pin_text_field, becoming the second half of the
                                    // PIN, and the label asks the user to type the rest.
                                    String hint = getString(R.string.login_scrivi_pin);
                                    // This local emailField shadows the field of the same name and
                                    // refers to pin_text_field, not to the email input.
                                    EditText emailField = findViewById(R.id.pin_text_field);
                                    emailField.setText(parsedResponse);
                                    smsLabel.setText(hint);
                                }
                            };
                            context = ELCLoginActivity.this;
                            title = getResources().getString(R.string.title_notice);
                            body = ELCLoginActivity.this.getResources().getString(R.string.send_email_success);
                        }
                        AlertDialogs.showMessageDialog(choiceCallback, context, title, body);
                    } else {
                        // null result: the email form comes back and the user sees the
                        // bad_credential toast.
                        toggleLoginForm(true);
                        writeLog(getResources().getString(R.string.file_reg_request_ko));
                        // The toast is posted through runOnUiThread, unlike the view changes in
                        // the branches above.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ELCLoginActivity.this, getResources().getString(R.string.bad_credential), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    // A failed request only logs and shows send_sms_failed; toggleLoginForm is not
                    // called, so the forms keep the visibility they had when loginAction ran.
                    writeLog(getResources().getString(R.string.file_reg_request_ko) + ":" + error);
                    AlertDialogs.showMessageDialog(new ChoiceCallback() {
                        @Override
                        public void onChoice(String choice) {

                        }

                        @Override
                        public void onChoices(String[] choices) {

                        }
                    }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_attention), ELCLoginActivity.this.getResources().getString(R.string.send_sms_failed));
                }
            }, this);
        } else {
            showToast(this, getString(R.string.no_internet));
        }
    }

    /**
     * Seeds phoneNumber with getDeviceIdentifier. loginAction overwrites it in phone mode.
     */
    private void loadSavedPhone() {
        this.phoneNumber = this.getDeviceIdentifier();
    }

    /**
     * Asks the server for a flag and stores it as the text "true" or "false" under hasImmuni, and
     * resets hasAnswer to "false"; both keys are rewritten every time refreshLoginView gets an
     * answer or an error.
     */
    private void storeImmunityStatus(){
        final SharedPrefsStore store = new SharedPrefsStore();
        ApiService.getInstance().getHasImmuni(new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                String value = new ResponseParser().parseResult(response);
                // contains, not equals: a result such as "true" or "[true]" stores "true",
                // anything else stores "false".
                if(value.contains("true")){
                    store.putValue("true", getApplicationContext(), "hasImmuni");
                } else
                    store.putValue("false", getApplicationContext(), "hasImmuni");
                store.putValue("false", getApplicationContext(), "hasAnswer");
            }

            @Override
            public void onError(String error) {
                // A failed call writes the same values as a negative answer, overwriting whatever
                // an earlier run stored.
                store.putValue("false", getApplicationContext(), "hasImmuni");
                store.putValue("false", getApplicationContext(), "hasAnswer");
            }
        }, this);
    }

    /**
     * In questo caso esegue la chiamata per recuperare tutte le informazioni sull'utente
     */
    private void createSessionWithPin() {
        // PIN is the typed part followed by pin_text_field; typed "12" plus a server-filled "34"
        // gives "1234", and with nothing filled the PIN is just the typed text.
        String prefix = pinCodeField.getText().toString();
        String suffix = ((EditText) findViewById(R.id.pin_text_field)).getText().toString();
        final String pin = prefix + suffix;
        // Empty only when both parts are empty; no length or digit check is made here.
        if (pin.isEmpty()) {
            AlertDialogs.showNoPinAlert(this);
        } else if (hasInternetConnection()) {
            SharedPrefsStore store = new SharedPrefsStore();
            // The token read from prefs is passed to the session request as read.
            String token = store.getValue(getApplicationContext(), "savedToken");

            if (emailMode) {
                // Email sessions go through createGenericSession, with the address as identifier.
                ApiService.getInstance().createGenericSession(this.email, pin, token, new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // On success the list holds display name, service phone and user id at indices 0,
                        // 1 and 2. Null means the response could not be used.
                        ArrayList<String> user = new ResponseParser().parseContacts(response);

                        if (user != null) {
                            // The PIN panel is hidden once the PIN is accepted.
                            codeLayout.setVisibility(View.INVISIBLE);
                            writeLog(getResources().getString(R.string.file_create_session) + ":" + user.get(2));
                            Session.getInstance().setDisplayName(user.get(0));
                            Session.getInstance().setServicePhone(user.get(1));
                            Session.getInstance().setUserId(user.get(2));
                            SharedPrefsStore sharedPrefsStore = new SharedPrefsStore();
                            // The PIN is stored under pinName and also passed to
                            // Session.ignoreDisplayName before login completes.
                            sharedPrefsStore.putValue(pin, getApplicationContext(), "pinName");
                            Session.getInstance().ignoreDisplayName(pin);
                            SharedPrefsStore store = new SharedPrefsStore();
                            // Only the email path stores the address, under emailloggeduser.
                            store.putValue(ELCLoginActivity.this.email, getApplicationContext(), "emailloggeduser");
                        } else {
                            writeLog(getResources().getString(R.string.file_create_session_ko));
                            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {

                                }
                            }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_attention), ELCLoginActivity.this.getResources().getString(R.string.send_sms_failed));
                            // Returning here skips completeLogin, so the user stays on this screen
                            // with the PIN panel open to type the PIN again.
                            return;
                        }
                        // Reached only after a parsed reply; the email is the identifier handed to
                        // completeLogin.
                        ELCLoginActivity.this.completeLogin(ELCLoginActivity.this.email);
                    }

                    // Request errors are only logged: no dialog appears, the PIN panel stays open
                    // and the user can press send again.
                    @Override
                    public void onError(String error) {
                        writeLog(getResources().getString(R.string.file_create_session_ko) + ":" + error);
                    }
                }, this);
            } else {
                // Phone branch: same handling with createSession and phoneNumber, without the
                // emailloggeduser write.
                ApiService.getInstance().createSession(phoneNumber, pin, token, new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        ArrayList<String> user = new ResponseParser().parseContacts(response);

                        if (user != null) {
                            codeLayout.setVisibility(View.INVISIBLE);
                            writeLog(getResources().getString(R.string.file_create_session) + ":" + user.get(2));

                            Session.getInstance().setDisplayName(user.get(0));
                            Session.getInstance().setServicePhone(user.get(1));
                            Session.getInstance().setUserId(user.get(2));
                            SharedPrefsStore sharedPrefsStore = new SharedPrefsStore();
                            sharedPrefsStore.putValue(pin, getApplicationContext(), "pinName");
                            Session.getInstance().ignoreDisplayName(pin);
                        } else {
                            writeLog(getResources().getString(R.string.file_create_session_ko));
                            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {

                                }
                            }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_attention), ELCLoginActivity.this.getResources().getString(R.string.send_sms_failed));
                            // Returning here skips completeLogin, so the user stays on this screen
                            // with the PIN panel open to type the PIN again.
                            return;
                        }
                        ELCLoginActivity.this.completeLogin(ELCLoginActivity.this.phoneNumber);
                    }

                    @Override
                    public void onError(String error) {
                        writeLog(getResources().getString(R.string.file_create_session_ko) + ":" + error);
                    }
                }, this);
            }
        } else {
            showToast(this, getString(R.string.no_internet));
        }
    }

    /**
     * Both modes create the session with createSession. completeLogin runs only when the user
     * data parse.
     */
    private void createSessionWithPinUnified() {
        // Builds the PIN exactly as createSessionWithPin does: typed part followed by
        // pin_text_field.
        String prefix = pinCodeField.getText().toString();
        String suffix = ((EditText) findViewById(R.id.pin_text_field)).getText().toString();
        final String pin = prefix + suffix;
        if (pin.isEmpty()) {
            AlertDialogs.showNoPinAlert(this);
        } else if (hasInternetConnection()) {
            // Final so the email callback can reuse it for the emailloggeduser write.
            final SharedPrefsStore store = new SharedPrefsStore();
            String token = store.getValue(getApplicationContext(), "savedToken");

            String profileId;
            if (emailMode) {
                // profileId is the email in email mode and phoneNumber otherwise; both go to the
                // same createSession call.
                profileId = ELCLoginActivity.this.email;
                // The email path also uses createSession, passing the email as the profile
                // id.
                ApiService.getInstance().createSession(profileId, pin, token, new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        ArrayList<String> user = new ResponseParser().parseContacts(response);

                        if (user != null) {
                            codeLayout.setVisibility(View.INVISIBLE);
                            writeLog(getResources().getString(R.string.file_create_session) + ":" + user.get(2));
                            Session.getInstance().setDisplayName(user.get(0));
                            Session.getInstance().setServicePhone(user.get(1));
                            Session.getInstance().setUserId(user.get(2));
                            SharedPrefsStore sharedPrefsStore = new SharedPrefsStore();
                            sharedPrefsStore.putValue(pin, getApplicationContext(), "pinName");
                            Session.getInstance().ignoreDisplayName(pin);
                            store.putValue(ELCLoginActivity.this.email, ELCLoginActivity.this.getApplicationContext(), "emailloggeduser");
                            // completeLogin sits inside the success branch here, so the failure
                            // branch needs no early return.
                            ELCLoginActivity.this.completeLogin(ELCLoginActivity.this.email);
                        } else {
                            writeLog(getResources().getString(R.string.file_create_session_ko));
                            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {
                                }

                                @Override
                                public void onChoices(String[] choices) {
                                }
                            }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_attention), ELCLoginActivity.this.getResources().getString(R.string.send_sms_failed));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        writeLog(getResources().getString(R.string.file_create_session_ko) + ":" + error);
                    }
                }, this);
            } else {
                // phoneNumber holds what loginAction read from phoneField or, if no phone login
                // was attempted, the value loadSavedPhone seeded.
                profileId = ELCLoginActivity.this.phoneNumber;
                ApiService.getInstance().createSession(profileId, pin, token, new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        ArrayList<String> user = new ResponseParser().parseContacts(response);

                        if (user != null) {
                            codeLayout.setVisibility(View.INVISIBLE);
                            writeLog(getResources().getString(R.string.file_create_session) + ":" + user.get(2));

                            Session.getInstance().setDisplayName(user.get(0));
                            Session.getInstance().setServicePhone(user.get(1));
                            Session.getInstance().setUserId(user.get(2));
                            SharedPrefsStore sharedPrefsStore = new SharedPrefsStore();
                            sharedPrefsStore.putValue(pin, getApplicationContext(), "pinName");
                            Session.getInstance().ignoreDisplayName(pin);
                            // In phone mode completeLogin receives phoneNumber as the identifier.
                            ELCLoginActivity.this.completeLogin(ELCLoginActivity.this.phoneNumber);
                        } else {
                            writeLog(getResources().getString(R.string.file_create_session_ko));
                            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {
                                }

                                @Override
                                public void onChoices(String[] choices) {
                                }
                            }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_attention), ELCLoginActivity.this.getResources().getString(R.string.send_sms_failed));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        writeLog(getResources().getString(R.string.file_create_session_ko) + ":" + error);
                    }
                }, this);
            }
        } else {
            showToast(this, getString(R.string.no_internet));
        }
    }

    /**
     * Alias of setLoginFormVisible, used by the request callbacks and backButtonAction.
     */
    private void toggleLoginForm(boolean show) {
        setLoginFormVisible(show);
    }

    /**
     * Trace: visible in phone mode shows the phone controls, hides the email ones and returns;
     * visible in email mode shows the email controls and falls through to hide the phone ones; not
     * visible hides the email controls and then the phone ones.
     */
    private void setLoginFormVisible(boolean visible) {
        if (visible) {
            if (!emailMode) {
                emailLayout.setVisibility(View.INVISIBLE);
                findViewById(R.id.email_label).setVisibility(View.INVISIBLE);
                emailField.setVisibility(View.INVISIBLE);
                emailLoginButton.setVisibility(View.INVISIBLE);
                emailBackButton.setVisibility(View.INVISIBLE);

                phoneLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.phone_label).setVisibility(View.VISIBLE);
                phoneField.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                // Returning skips the shared tail below, which would hide the phone controls just
                // shown.
                return;
            }
            emailLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.email_label).setVisibility(View.VISIBLE);
            emailField.setVisibility(View.VISIBLE);
            emailLoginButton.setVisibility(View.VISIBLE);
            emailBackButton.setVisibility(View.VISIBLE);
        } else {
            emailLayout.setVisibility(View.INVISIBLE);
            findViewById(R.id.email_label).setVisibility(View.INVISIBLE);
            emailField.setVisibility(View.INVISIBLE);
            emailLoginButton.setVisibility(View.INVISIBLE);
            emailBackButton.setVisibility(View.INVISIBLE);
        }
        // Shared tail for the email-visible and hide-both cases: every phone control, backButton
        // included, goes invisible.
        phoneLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.phone_label).setVisibility(View.INVISIBLE);
        phoneField.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Phone counterpart of requestEmailCode; asks for a code for phoneNumber, which loginAction
     * sets before calling it.
     */
    public void requestPhoneCode() {
        if (hasInternetConnection()) {

            ApiService.getInstance().regRequest(phoneNumber, new ResultCallback() {
                @Override
                public void onSuccess(String response) {
                    // Both forms are hidden before the result is read; in this flow only the null
                    // case below brings the phone form back.
                    toggleLoginForm(false);
                    String parsedResponse = new ResponseParser().parseSendResult(response);

                    // Every non-null result, rejection markers included, opens the PIN panel
                    // first; the checks further down only choose which dialog is shown.
                    if (parsedResponse != null) {
                        writeLog(getResources().getString(R.string.file_reg_request_ok));
                        backButton.setVisibility(View.VISIBLE);

                        pinCodeField.setText("");
                        //Impedisco l'utilizzo del tastello di login e abilito il tasto conferma pin
                        loginButton.setEnabled(false);
                        sendPinButton.setEnabled(true);
                        //Mostro il pannello di inserimento PIN
                        codeLayout.setVisibility(View.VISIBLE);

                        View view = getCurrentFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        try {
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Each matched marker shows its dialog and returns, so the
                        // send_email_success dialog at the end runs only for results that match
                        // none of them.
                        if (parsedResponse.equals("SMS")) {
                            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {
                                    smsLabel.setText(getString(R.string.send_sms_success));
                                }
                            }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_notice), ELCLoginActivity.this.getResources().getString(R.string.send_sms_success));
                            return;
                        } else if (parsedResponse.contains("KO_USER_NOT_EXIST")) {
                            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {

                                }
                            }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_attention), ELCLoginActivity.this.getResources().getString(R.string.user_not_exits));
                            return;
                        } else if (parsedResponse.contains("KO_USER_DISABLED")) {
                            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {

                                }
                            }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_attention), ELCLoginActivity.this.getResources().getString(R.string.user_disable));
                            return;
                        } else if(response.contains("NO_DOUBLE_VERIFICATION")) {
                            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                                @Override
                                public void onChoice(String choice) {

                                }

                                @Override
                                public void onChoices(String[] choices) {

                                }
                            }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_attention), ELCLoginActivity.this.getResources().getString(R.string.user_not_verified));
                            return;
                        }

                        // Unmatched result: on onChoices it is copied into the read-only
                        // pin_text_field as the second PIN part and the label switches to
                        // login_scrivi_pin.
                        AlertDialogs.showMessageDialog(new ChoiceCallback() {
                            @Override
                            public void onChoice(String choice) {

                            }

                            @Override
                            public void onChoices(String[] choices) {
                                String hint = getString(R.string.login_scrivi_pin);
                                // Local name shadowing the field; it holds pin_text_field.
                                EditText emailField = findViewById(R.id.pin_text_field);
                                emailField.setText(parsedResponse);
                                smsLabel.setText(hint);
                            }
                        }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_notice), ELCLoginActivity.this.getResources().getString(R.string.send_email_success));
                    } else {
                        // null result: the phone form comes back and the bad_credential toast is
                        // posted on the UI thread.
                        toggleLoginForm(true);
                        writeLog(getResources().getString(R.string.file_reg_request_ko));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ELCLoginActivity.this, getResources().getString(R.string.bad_credential), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    // Request failure: logged, send_sms_failed shown, form visibility left as it
                    // was.
                    writeLog(getResources().getString(R.string.file_reg_request_ko) + ":" + error);
                    AlertDialogs.showMessageDialog(new ChoiceCallback() {
                        @Override
                        public void onChoice(String choice) {

                        }

                        @Override
                        public void onChoices(String[] choices) {

                        }
                    }, ELCLoginActivity.this, ELCLoginActivity.this.getResources().getString(R.string.title_attention), ELCLoginActivity.this.getResources().getString(R.string.send_sms_failed));
                }
            }, this);
        } else {
            showToast(this, getString(R.string.no_internet));
        }
    }

    /**
     * Gets the registration mode from the server, then shows the matching form and refreshes the
     * stored flags; onCreate calls it only when a server name is saved.
     */
    public void refreshLoginView() {
        ApiService.getInstance().getRegMode(new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                // Any reply containing "email", e.g. "mode=email", selects email mode; every other
                // reply, an empty one included, selects phone mode.
                emailMode = response.contains("email");
                ELCLoginActivity.this.setLoginFormVisible(true);

                // Called after the form is shown in both outcomes, so the flags are refreshed
                // whether or not the mode call worked.
                storeImmunityStatus();
            }

            @Override
            public void onError(String error) {
                // On failure phone mode is forced, the same value the field starts with.
                emailMode = false;
                ELCLoginActivity.this.setLoginFormVisible(true);

                storeImmunityStatus();
            }
        }, this);
    }

    /**
     * Acts only in the PIN step: closes the panel, swaps the button states back and re-shows the
     * form for the current mode; in email mode that last call hides backButton again right after
     * the first line showed it.
     */
    public void backButtonAction(View v) {
        backButton.setVisibility(View.VISIBLE);

        //Sono in fase di pin
        if (codeLayout.getVisibility() == View.VISIBLE) {
            // Closing the panel ends the PIN step, so the next press of this button does nothing
            // beyond showing backButton.
            codeLayout.setVisibility(View.INVISIBLE);
            loginButton.setEnabled(true);
            sendPinButton.setEnabled(false);
            ELCLoginActivity.this.toggleLoginForm(true);
        }
    }

    public void loginAction(View view) {
        SharedPrefsStore store = new SharedPrefsStore();
        // A saved server name is required before any code request; without one the user is sent to
        // server setup.
        String url = store.getValue(this, "connectedServerName");

        if (url != null && !url.isEmpty()) {
            //Se non sono in modalità email prendo il valore telefonico
            if (emailMode) {
                // The email is taken as typed, with no trimming, and checked only for emptiness.
                email = emailField.getText().toString();
                if (hasInternetConnection()) {
                    if (!email.isEmpty()) {
                        requestEmailCode();
                    } else {
                        AlertDialogs.showNoEmailAlert(this);
                    }
                } else {
                    showToast(this, getString(R.string.no_internet));
                }
            } else {
                // Overwrites the value that loadSavedPhone seeded.
                phoneNumber = phoneField.getPhoneNumber();
                if (hasInternetConnection()) {
                    if (!phoneNumber.isEmpty()) {
                        requestPhoneCode();
                    } else {
                        AlertDialogs.showNoPhoneNumberAlert(this);
                    }
                } else {
                    showToast(this, getString(R.string.no_internet));
                }
            }
        } else {
            // Whichever callback method AlertDialogs invokes, ELCSaveServerActivity is started.
            AlertDialogs.showLocationInsertAlert(new ChoiceCallback() {
                @Override
                public void onChoice(String choice) {
                    Intent intent = new Intent(ELCLoginActivity.this, ELCSaveServerActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onChoices(String[] choices) {
                    Intent intent = new Intent(ELCLoginActivity.this, ELCSaveServerActivity.class);
                    startActivity(intent);
                }
            }, this);
        }
    }

    /**
     * Binds the views, sets the start state of the PIN step, then either loads the login form from
     * the server's mode or opens the server dialog; the form itself is shown only from
     * refreshLoginView's callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elclogin);

        phoneField = findViewById(R.id.loginPhoneText);
        emailField = findViewById(R.id.emailPhoneText);
        phoneField.setHint(R.string.login_phone_number_placeholder);
        phoneLayout = findViewById(R.id.insert_phone_layout_login);
        emailLayout = findViewById(R.id.insert_email_layout_login);

        // The device locale's country code, e.g. "IT", becomes the phone field's default country.
        String countryCode = getApplicationContext().getResources().getConfiguration().locale.getCountry();
        phoneField.setDefaultCountry(countryCode);

        codeLayout = findViewById(R.id.insert_code_layout_login);
        pinCodeField = findViewById(R.id.pin_code_login_text_field);

        loginButton = findViewById(R.id.buttonLogin);
        emailLoginButton = findViewById(R.id.buttonEmailLogin);
        sendPinButton = findViewById(R.id.saveSendPinCode);
        backButton = findViewById(R.id.buttonBack);
        emailBackButton = findViewById(R.id.buttonEmailBack);
        backButton.setVisibility(View.INVISIBLE);

        // After smsLabel is bound, pin_text_field's key listener is cleared so it cannot be typed
        // into; it is filled only by the code-request dialogs and read as the second half of the
        // PIN.
        smsLabel = findViewById(R.id.sms_label);
        ((EditText) findViewById(R.id.pin_text_field)).setKeyListener(null);
        refreshServerLabel(this);

        SharedPrefsStore store = new SharedPrefsStore();
        // wellcomePhrase is removed from prefs every time this screen is created.
        store.removeKey("wellcomePhrase", getApplicationContext());

        // Seeds phoneNumber before any user input.
        loadSavedPhone();

        // Only whether loginProblem is present matters; its text is not shown.
        String logoutProblem = getIntent().getStringExtra("loginProblem");
        Boolean showServerView = getIntent().getBooleanExtra("showServerView", false);

        // Start state of the PIN step: panel closed, login enabled, send PIN disabled.
        codeLayout.setVisibility(View.INVISIBLE);
        smsLabel.setText(getString(R.string.send_sms_success));
        loginButton.setEnabled(true);
        sendPinButton.setEnabled(false);
        phoneField.setEnabled(true);
        // backButton ends up visible here even though it was hidden earlier in this method; the
        // form call in refreshLoginView may hide it again.
        backButton.setVisibility(View.VISIBLE);

        if (logoutProblem != null) {
            AlertDialogs.showNoPhoneNumberAlert(this);
        }

        SharedPrefsStore sharedPrefsStore = new SharedPrefsStore();
        String currentServer = sharedPrefsStore.getValue(this, "connectedServerName");

        // With a saved server the form follows the server's mode; otherwise the server dialog
        // opens.
        if(currentServer != null && !currentServer.isEmpty()){
            refreshLoginView();
        } else {
           openChangeLocation(null);
        }
    }

    /**
     * Shows the server dialog: Connect passes name, address and port to checkServerAndSave, the
     * list button fills the three fields from a saved entry, and when saved entries exist the list
     * opens at once.
     */
    public void openChangeLocation(View view){

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_elcsave_server);

        final EditText addressEditText = dialog.findViewById(R.id.address_et);
        final EditText nameEditText = dialog.findViewById(R.id.nome_et);
        final EditText portEditText = dialog.findViewById(R.id.port_et);
        // Names get sentence capitalisation on the keyboard; address and port keep their layout
        // input types.
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        Button connectButton = dialog.findViewById(R.id.buttonConnect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = addressEditText.getText().toString();
                String port = portEditText.getText().toString();
                String name = nameEditText.getText().toString();

                // Fields are passed as typed, even when empty, together with the dialog.
                ELCLoginActivity.this.checkServerAndSave(name,url,port,ELCLoginActivity.this,dialog);
            }
        });

        final Button listButton = dialog.findViewById(R.id.buttonShowList);
        listButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                SharedPrefsStore sharedPrefsStore = new SharedPrefsStore();
                // Saved servers are one string: entries separated by commas, each entry holding a
                // name and address:port separated by a newline, e.g. "Main\nhost:9000".
                String servers = sharedPrefsStore.getValue(getApplicationContext(), "connectedServer");

                if(servers != null){
                    final String[] addressesAndPort = servers.split(",");
                    // names has one slot per comma-separated entry.
                    String[] names = new String[addressesAndPort.length];
                    for(int i = 0; i < names.length; i++){

                        String entry = addressesAndPort[i];
                        String[] elemfrom = entry.split("\n");

                        // An entry that does not split into exactly two parts on the newline
                        // leaves its slot null in the list shown.
                        if(elemfrom.length == 2)
                            names[i] = elemfrom[0];
                    }

                    View view = getLayoutInflater().inflate(R.layout.custom_title, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ELCLoginActivity.this);
                    builder.setCustomTitle(view);
                    builder.setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String addressAndPort = addressesAndPort[i];
                            // Worked example: "Main\nhost:9000" splits on ':' into "Main\nhost"
                            // and "9000", and the first half splits on the newline into name
                            // "Main" and address "host"; with any other number of colons the
                            // fields are left unchanged.
                            String[] parts = addressAndPort.split(":");
                            if(parts.length == 2) {
                                String portString = parts[1];
                                portEditText.setText(portString);

                                String[] splitAddressFromName = parts[0].split("\n");
                                nameEditText.setText(splitAddressFromName[0]);
                                addressEditText.setText(splitAddressFromName[1]);
                            }
                        }
                    });
                    builder.show();
                } else {
                    AlertDialogs.showNoServerAlert(ELCLoginActivity.this);
                }
            }
        });

        // The window attributes are copied, widened to MATCH_PARENT and applied after show(), so
        // the dialog spans the screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        SharedPrefsStore sharedPrefsStore = new SharedPrefsStore();
        String allServers = sharedPrefsStore.getValue(getApplicationContext(), "connectedServer");
        // When saved servers exist the list button is clicked in code to open the list right away;
        // any exception from it is ignored and the plain dialog stays.
        if(allServers != null){
            try {
                listButton.callOnClick();
            } catch (Exception e){

            }
        }
    }

    /**
     * Delegates to AlertDialogs.showRenewCredentialAlert.
     */
    public void renewCredentialFunction(View view) {
        AlertDialogs.showRenewCredentialAlert(this);
    }

    public void saveIpAndPortFromLogin(View view) {
    }

    /**
     * Email mode goes through createSessionWithPin, which calls createGenericSession. Phone mode
     * goes through createSessionWithPinUnified, which calls createSession with the phone
     * number.
     */
    public void sendPinCodeFunction(View view) {
        if (emailMode)
            createSessionWithPin();
        else
            createSessionWithPinUnified();
    }

    /**
     * Opens the server chooser; both callback methods are empty, so the choice triggers nothing on
     * this screen.
     */
    public void showServerListOnScreen(View view) {
        showServerChooser(new ChoiceCallback() {
            @Override
            public void onChoice(String choice) {

            }

            @Override
            public void onChoices(String[] choices) {

            }
        });
    }
}
