/*
 * Reacts to NFC tags carrying text/plain NDEF data and turns a successful read into a fast
 * door-opening request. Tags arrive either in the launching intent or, while the activity is
 * resumed, through foreground dispatch into onNewIntent; handleTagIntent passes the Tag to a
 * TagReadTask that reports back through resultCallback. That callback checks the phone value and
 * connectivity, calls ApiService.fastOpenDoor with session data, and routes the parsed result
 * string to sounds, dialogs or finish. A launch from a push notification fills the session from
 * preferences and sets fromPushNotification, which makes several outcomes close the activity
 * instead of moving on to another screen.
 */
package com.zalralix.ideait.galdatro.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import app.galdatro.model.Session;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import app.galdatro.common.core.task.TagReadTask;

/**
 * The NFC activity.
 */
public class ELCNFCActivity extends ELCBaseActivity {
    /**
     * Built lazily by createTagCallback. Every place that starts a TagReadTask checks it for null first.
     */
    ResultCallback resultCallback;
    /**
     * An attribute holding the NFC Adapter of the current device
     */
    private NfcAdapter nfcAdapter;
    /**
     * True only for a push-notification launch; reset to false after a failed request or after the
     * generic result dialog, so later tags in this instance then take the normal path.
     */
    boolean fromPushNotification = false;
    SharedPrefsStore preferences = new SharedPrefsStore();
    /**
     * The onCreate method is called immediately before the activity is made visible on the screen.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_elcnfc);

        //called from push notification
        if(getIntent().getExtras() != null && getIntent().getExtras().getString("pushNotificationName") != null){
            // The stored push values are copied into the session fields that fastOpenDoor reads
            // later: user id, display name and service phone.
            connectToServer();
            // These values come from preferences keys, not from the intent extras; the extra only
            // signals that the launch came from a notification.
            Session.getInstance().setDisplayName(preferences.getValue(getApplicationContext(), "pushNotificationName"));
            Session.getInstance().setServicePhone(preferences.getValue(getApplicationContext(), "pushNotificationPhone"));
            Session.getInstance().setUserId(preferences.getValue(getApplicationContext(), "pushNotificationId"));
            fromPushNotification = true;
        }

        // Null means no NFC hardware; the error checks below and both onResume and onPause depend
        // on this field.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Intent notIntent = new Intent(this, ELCNFCActivity.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent intent = new Intent(this, ELCNFCActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        int errorMessage = 0;
        if (nfcAdapter == null)
            errorMessage = R.string.noNFCsupported;
        else if (!nfcAdapter.isEnabled()) {
            errorMessage = R.string.noNFCenabled;
        } else {
            // Handles a tag that launched the activity; when NFC is missing or off this is skipped
            // and such an intent is dropped.
            handleTagIntent(getIntent());
        }

        if (errorMessage != 0) {
            showToast(ELCNFCActivity.this, getString(errorMessage));
        }
        // Runs after the launch intent was handled; handleTagIntent already built a callback if
        // none existed, and this call replaces the field with a fresh instance that later tasks
        // use.
        createTagCallback();

        PendingIntent pi = PendingIntent.getActivity(this, 0, notIntent, 0);

        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter[] filters = new IntentFilter[1];
        try {
            // addDataType throws a checked MalformedMimeTypeException for a bad type; here it is
            // caught and printed.
            tech.addDataType("text/plain");
            filters[0] = tech;
        } catch (Throwable ex) {

            ex.printStackTrace();
        }
        refreshHeaderTexts(this);
    }

    /**
     * Builds the callback a TagReadTask reports to: onSuccess receives the value read from the
     * tag, onError any read failure. Each step of the door request nests another ResultCallback,
     * so every outcome ends in a toast, a dialog, finish, or a follow-up call.
     */
    public void createTagCallback() {
        resultCallback = new ResultCallback() {

            @Override
            public void onSuccess(String destPhone) {
                // A value that trySetPhoneNumber rejects is treated like a bad tag and gets the
                // same toast as a read error.
                if (trySetPhoneNumber(destPhone)) {
                    if (hasInternetConnection()) {
                        // Captured as final so the nested callbacks can put it in their log lines.
                        final String tokenId = Session.getInstance().getToken().getValue();
                        // The request uses whatever user id, token and display name the session
                        // holds at this moment, including the values copied from preferences for a
                        // push launch.
                        ApiService.getInstance().fastOpenDoor(Session.getInstance().getUserId(), tokenId,Session.getInstance().getDisplayName(), new ResultCallback() {

                            @Override
                            public void onError(String errorMessage) {
                                // Failure path: log, toast, then close for a push launch or
                                // otherwise call openDoorIfConfigured with null.
                                writeLog(getResources().getString(R.string.file_fast_access) + " " + tokenId + " " + getString(R.string.file_fast_access_ko));
                                showToast(ELCNFCActivity.this, getString(R.string.open_door_fail));
                                if (fromPushNotification) {
                                    finish();
                                } else {
                                    openDoorIfConfigured(null);
                                }
                                fromPushNotification = false;
                            }

                            @Override
                            public void onSuccess(String data) {
                                // The parsed string is matched in a fixed order: exactly DOOR_OK
                                // or any text containing WAITING_SUPERVISOR counts as success,
                                // exactly FAST_ACCESS_DENIED as denial, other text containing
                                // WAITING_ but not SUPERVISOR as waiting, and everything else goes
                                // to the generic result dialog. For example WAITING_SUPERVISOR
                                // stops at the first test.
                                String result = new ResponseParser().parseResult(data);
                                if (result.equals("DOOR_OK") || result.contains("WAITING_SUPERVISOR")) {
                                    writeLog(getResources().getString(R.string.file_fast_access) + " " + tokenId + " " + getString(R.string.file_fast_access_ok));
                                    // runOnUiThread runs the sound at once when already on the UI
                                    // thread and posts it otherwise.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playWarning(3);
                                        }
                                    });
                                    // The activity finishes only when the dialog reports success;
                                    // onError is empty, so that path leaves it open.
                                    AlertDialogs.showOpenDoorSuccess(ELCNFCActivity.this, new ResultCallback() {
                                        @Override
                                        public void onSuccess(String t) {
                                            finish();
                                        }

                                        @Override
                                        public void onError(String error) {

                                        }
                                    });
                                }
                                //handle error/denied/waiting
                                else if (result.equals("FAST_ACCESS_DENIED")) {
                                    writeLog(getResources().getString(R.string.file_fast_access) + tokenId + " " + getResources().getString(R.string.file_fast_access_ko) + " " + getResources().getString(R.string.file_fast_access_ko_denied));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playWarning(3);
                                        }
                                    });
                                    // A push launch closes the screen; otherwise openDoorActivity
                                    // is called with false.
                                    if (fromPushNotification) {
                                        finish();
                                    } else {
                                        openDoorActivity(false);
                                    }
                                } else if (result.contains("WAITING_") && !result.contains("SUPERVISOR")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playWarning(3);
                                        }
                                    });
                                    // The raw result and token are handed to the dialog, and the
                                    // screen closes on its success callback.
                                    AlertDialogs.showWaitingForFaceMessage(ELCNFCActivity.this, result, tokenId, new ResultCallback() {
                                        @Override
                                        public void onSuccess(String data) {
                                            finish();
                                        }

                                        @Override
                                        public void onError(String errorMessage) {
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The generic branch uses playWarning(4) where the
                                            // other branches use 3.
                                            playWarning(4);
                                        }
                                    });
                                    AlertDialogs.showOpenDoorResult(ELCNFCActivity.this, result, tokenId, new ResultCallback() {
                                        @Override
                                        public void onSuccess(String data) {
                                            // A push launch closes; otherwise loginWithDeviceId is
                                            // called, and the flag is cleared either way.
                                            if (fromPushNotification) {
                                                finish();
                                            } else {
                                                loginWithDeviceId();
                                            }
                                            fromPushNotification = false;
                                        }

                                        @Override
                                        public void onError(String errorMessage) {

                                        }
                                    });
                                }
                            }
                        },ELCNFCActivity.this);
                    } else {
                        showToast(ELCNFCActivity.this, getString(R.string.no_internet));
                    }
                } else {
                    showToast(ELCNFCActivity.this, getString(R.string.bad_nfc));
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Read failures and rejected phone values share the bad_nfc toast.
                showToast(ELCNFCActivity.this, getString(R.string.bad_nfc));
            }
        };
    }

    /**
     * Handles an NFC intent delivered to the running activity.
     *
     * @param newIntent the new intent
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        // With SINGLE_TOP dispatch, tags read while this activity is on top arrive here rather
        // than in a new instance; getIntent() keeps returning the launch intent because setIntent
        // is not called.
        handleTagIntent(newIntent);
    }

    /**
     * Unregisters this activity as NFC foreground dispatcher.
     */
    @Override
    protected void onPause() {
        // Runs before super.onPause so dispatch ends while the activity is still resumed; the
        // isEnabled test mirrors the condition under which onResume enabled it.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            disableForegroundDispatch(this, nfcAdapter);
        }
        super.onPause();
    }

    @Override
    /**
     * Registers this activity as NFC foreground dispatcher.
     */
    protected void onResume() {
        // Dispatch is enabled only when an adapter exists and is on; if NFC is off, tags are not
        // routed here and no message is shown on resume.
        super.onResume();

        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                // Ensures tags arriving through onNewIntent find a callback.
                if (resultCallback == null)
                    createTagCallback();
                enableForegroundDispatch(this, nfcAdapter);
            }

        }
    }

    /**
     * Given an intent, if it refers to a known NFC message, read the tag
     *
     * @param intent the intent to handle
     */
	private void handleTagIntent(Intent intent) {
		// Intents with any other action, or a null action, match neither branch and are ignored.
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			String type = intent.getType();

			// Only text/plain NDEF payloads start a read; other MIME types are ignored.
			if ("text/plain".equals(type)) {
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				if(resultCallback==null)
					createTagCallback();
				// Each tag starts its own TagReadTask with the current callback; the application
				// context is passed rather than the activity.
				new TagReadTask(resultCallback,getApplicationContext()).execute(tag);
			}
		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			// In case we would still use the Tech Discovered Intent
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// Scans for android.nfc.tech.Ndef among the tag's technologies; for a list of NfcA
			// then Ndef it matches the second entry, starts one read and stops scanning.
			String[] techList = tag.getTechList();
			String searchedTech = Ndef.class.getName();
			for (String tech : techList) {
				if (searchedTech.equals(tech)) {
                    if(resultCallback==null)
                        createTagCallback();
					new TagReadTask(resultCallback,getApplicationContext()).execute(tag);
					break;
				}
			}
		}
	}
	
    /**
     * Sets up foreground NFC for the intent to be processed first by the app.
     * Make sure that this is called in the onResume method of the activities that use it.
     *
     * @param activity The activity requesting the foreground dispatch.
     * @param adapter  The {@link NfcAdapter} used for the foreground NFC
     *                 dispatch.
     */
    public static void enableForegroundDispatch(Activity activity, NfcAdapter
            adapter) {
        // Targets the calling activity's own class with SINGLE_TOP, so a tag is delivered to the
        // existing instance's onNewIntent.
        final Intent intent = new Intent(activity.getApplicationContext(), activity
                .getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                activity.getApplicationContext(), 0, intent, 0);

        // One filter with NDEF_DISCOVERED, the default category and text/plain, matching what the
        // first branch of handleTagIntent accepts.
        final IntentFilter[] filters = new IntentFilter[1];
        // An empty tech list adds no technology-based matching, so only the filter above decides
        // which tags are dispatched.
        final String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType("text/plain");
        } catch (Exception e) {
            // The checked MalformedMimeTypeException is rethrown unchecked, turning a bad MIME
            // type into a failure at resume time.
            throw new RuntimeException("Check your mime type.");
        }

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * Disables foreground NFC. Make sure that this is in the onPause method of the activities that use it.
     *
     * @param activity The activity requesting the stop of the foreground
     *                 dispatch.
     * @param adapter  The {@link NfcAdapter} used for the foreground NFC
     *                 dispatch.
     */
    public static void disableForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Must be called on the main thread while the activity is still resumed, as onPause does
        // here.
        adapter.disableForegroundDispatch(activity);
    }

    


}
