/*
 * Ranges Bluetooth beacons in one fixed region and uses the nearest one to open a door. Once
 * coarse location permission is held, onCreate or onRequestPermissionsResult registers a beacon
 * layout and binds the shared BeaconManager, and the bind ends in onBeaconServiceConnect, which
 * installs the range notifier and starts ranging. Each ranging result picks the closest beacon; a
 * strong enough signal stores a Session token built from its identifiers, and showBeaconProximity
 * updates the progress circle and calls requestFastAccess, which stops ranging and sends the open
 * request. The server's answer chooses a dialog, and launchedFromPush decides whether the screen
 * then closes.
 */
package com.zalralix.ideait.galdatro.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import app.galdatro.model.Session;
import app.galdatro.model.Token;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class ELCBLEActivity extends ELCBaseActivity implements BeaconConsumer {
    private BeaconManager beaconManager;
    /**
     * Beacon last accepted by the range notifier; null means none, which the notifier treats as
     * accept the next closest and showBeaconProximity shows as unknown. Cleared on each ranging
     * start and stop, and after a beacon at RSSI -90 or below.
     */
    Beacon nearestBeacon;
    CircleProgressView progressView;
    String beaconUuid = "ACFD065E-C3C0-11E3-9BBE-1A514932AC01";
    /**
     * Field order matters: beaconUuid is initialized first, so it is already set when this
     * initializer lowercases it; the two null identifiers match any value of the other ids.
     */
    Region beaconRegion = new Region("shareLocKEY", Identifier.parse(this.beaconUuid.toLowerCase()), null, null);
    /**
     * Set when the activity starts with intent extras; then the failure, denial and generic-result
     * paths finish the screen instead of retrying or logging in again.
     */
    boolean launchedFromPush = false;
    SharedPrefsStore preferences = new SharedPrefsStore();

    /**
     * Clears nearestBeacon first so the first result after ranging resumes is accepted whatever
     * beacon it is; a RemoteException is ignored.
     */
    private void startRanging() {
        try {
            this.nearestBeacon = null;
            this.beaconManager.startRangingBeaconsInRegion(this.beaconRegion);
        } catch (RemoteException unused) {
        }
    }

    /**
     * Called before each open request so further ranging results cannot trigger a second request
     * while one is pending.
     */
    private void stopRanging() {
        try {
            this.nearestBeacon = null;
            this.beaconManager.stopRangingBeaconsInRegion(this.beaconRegion);
        } catch (RemoteException unused) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is only created once location permission is granted
        if (this.beaconManager != null) {
            this.beaconManager.unbind(this);
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // The notifier is installed before startRanging so no ranging result arrives without it.
        this.beaconManager.setRangeNotifier(new RangeNotifier() {
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                try {

                    // An empty result set changes nothing: nearestBeacon and the progress circle
                    // keep their last state.
                    if (beacons.size() > 0) {
                        Log.i("ciao", "The first beacon I see is about " + beacons.iterator().next().getDistance() + " meters away.");
                        ArrayList<Beacon> sortedBeacons = new ArrayList<>(beacons);
                        // Sorts ascending by estimated distance so index 0 is the closest;
                        // distances 3.2, 0.8 and 5.0 pick the 0.8 m beacon.
                        Collections.sort(sortedBeacons, new Comparator<Beacon>() {
                            public int compare(Beacon first, Beacon second) {
                                return Double.compare(first.getDistance(), second.getDistance());
                            }
                        });
                        Beacon beacon = sortedBeacons.get(0);
                        // Accepts the closest beacon only when none is held, or when it shares the
                        // held beacon's first identifier and its RSSI has changed; an unchanged
                        // RSSI or a different identifier skips the rest, so the circle is not
                        // redrawn and no request is sent.
                        if (ELCBLEActivity.this.nearestBeacon == null || (ELCBLEActivity.this.nearestBeacon.getId1().toString().equals(beacon.getId1().toString()) && ELCBLEActivity.this.nearestBeacon.getRssi() != beacon.getRssi())) {
                            ELCBLEActivity.this.nearestBeacon = beacon;
                            // Same -70 threshold that showBeaconProximity uses to send the
                            // request; if the two differed, the request could run with no token,
                            // which shows the no-beacon alert, or never run.
                            if (ELCBLEActivity.this.nearestBeacon.getRssi() >= -70) {
                                if (Session.getInstance().getToken() == null) {
                                    // Token built from the beacon's second identifier, used twice,
                                    // and its third.
                                    Session.getInstance().setToken(new Token(ELCBLEActivity.this.nearestBeacon.getId2().toString(), ELCBLEActivity.this.nearestBeacon.getId2().toString(), ELCBLEActivity.this.nearestBeacon.getId3().toString()));
                                } else {
                                    Session.getInstance().setToken(new Token(ELCBLEActivity.this.nearestBeacon.getId2().toString(), ELCBLEActivity.this.nearestBeacon.getId2().toString(), ELCBLEActivity.this.nearestBeacon.getId3().toString()));
                                }
                            }
                            // Shown once the token is set (the library calls back on the main thread, so
                            // showBeaconProximity runs at once, and an opening clears nearestBeacon) and before a
                            // far beacon is dropped.
                            ELCBLEActivity.this.showBeaconProximity();
                            // Dropping the beacon here lets the next result be accepted whatever
                            // it is, including a closer beacon with a different identifier.
                            if (beacon.getRssi() <= -90) {

                                    ELCBLEActivity.this.nearestBeacon = null;
                            }
                        }

                        Log.i("ciao", "The first beacon I see is about " + beacons.iterator().next().getDistance() + " meters away.");
                    }
                } catch (Exception e) {
                    // Any exception in the callback is printed and swallowed, so it never reaches
                    // the beacon library.
                    e.printStackTrace();
                }
            }
        });
        startRanging();
    }

    /**
     * Maps the held beacon's RSSI to the progress circle: -70 or above gives 100, immediate and a
     * door request; -90 or below gives 25 and far; anything between, such as -80, gives 50 and
     * near; no beacon gives 5 and unknown, the same state onCreate starts in. nearestBeacon is
     * read when the runnable runs, not when it is posted.
     */
    public void showBeaconProximity() {
        runOnUiThread(new Runnable() {
            public void run() {
                Beacon beacon = ELCBLEActivity.this.nearestBeacon;
                if (beacon != null ) {

                    if (beacon.getRssi() >= -70) {
                        ELCBLEActivity.this.progressView.setValue(100.0f);
                        ELCBLEActivity.this.progressView.setText(ELCBLEActivity.this.getString(R.string.beacon_immediate));
                        ELCBLEActivity.this.requestFastAccess();
                    } else if (beacon.getRssi() <= -90) {
                        ELCBLEActivity.this.progressView.setValue(25.0f);
                        ELCBLEActivity.this.progressView.setText(ELCBLEActivity.this.getString(R.string.beacon_far));
                    } else {
                        ELCBLEActivity.this.progressView.setValue(50.0f);
                        ELCBLEActivity.this.progressView.setText(ELCBLEActivity.this.getString(R.string.beacon_near));
                    }
                } else {
                    ELCBLEActivity.this.progressView.setValue(5.0f);
                    ELCBLEActivity.this.progressView.setText(ELCBLEActivity.this.getString(R.string.beacon_unknown));
                }
            }
        });
    }

    /**
     * Needs a Session token; without one it only shows the no-beacon alert. With one it stops
     * ranging, then sends the user id, token value and display name from Session, and the answer
     * arrives in the ResultCallback below.
     */
    public void requestFastAccess() {
        if (Session.getInstance().getToken() != null) {
            stopRanging();
            // Captured once so each log line names the token this request used, even if Session's
            // token is cleared or replaced before the answer.
            final String value = Session.getInstance().getToken().getValue();
            ApiService.getInstance().fastOpenDoor(Session.getInstance().getUserId(), Session.getInstance().getToken().getValue(), Session.getInstance().getDisplayName(), new ResultCallback() {
                public void onError(String error) {
                    // Failed request: logs, shows a toast, then closes a push-started screen or
                    // falls back to openDoorIfConfigured.
                    ELCBLEActivity.this.writeLog(ELCBLEActivity.this.getResources().getString(R.string.file_fast_access) + " " + value + " " + ELCBLEActivity.this.getString(R.string.file_fast_access_ko));
                    ELCBLEActivity.this.showToast(ELCBLEActivity.this, ELCBLEActivity.this.getString(R.string.open_door_fail));

                    if (ELCBLEActivity.this.launchedFromPush) {
                        ELCBLEActivity.this.finish();
                    } else {
                        ELCBLEActivity.this.openDoorIfConfigured(null);
                    }
                }

                public void onSuccess(String response) {
                    String parseResult = new ResponseParser().parseResult(response);
                    // Checked first: an exact DOOR_OK or any result containing WAITING_SUPERVISOR
                    // counts as an opened door; the later WAITING_ branch excludes SUPERVISOR, so
                    // the two never overlap.
                    if (parseResult.equals("DOOR_OK") || parseResult.contains("WAITING_SUPERVISOR")) {
                        ELCBLEActivity.this.writeLog(ELCBLEActivity.this.getResources().getString(R.string.file_fast_access) + " " + value + " " + ELCBLEActivity.this.getString(R.string.file_fast_access_ok));

                        ELCBLEActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Posted via runOnUiThread so the warning plays on the main thread
                                // whichever thread delivers the response.
                                ELCBLEActivity.this.playWarning(3);
                            }
                        });
                        AlertDialogs.showOpenDoorSuccess(ELCBLEActivity.this, new ResultCallback() {
                            public void onError(String str) {
                            }

                            public void onSuccess(String str) {
                                ELCBLEActivity.this.finish();
                            }
                        });
                    } else if (parseResult.equals("FAST_ACCESS_DENIED")) {
                        // Denied: after the log and warning, a push-started screen closes;
                        // otherwise openDoorActivity(false) takes over.
                        ELCBLEActivity.this.writeLog(ELCBLEActivity.this.getResources().getString(R.string.file_fast_access) + value + " " + ELCBLEActivity.this.getResources().getString(R.string.file_fast_access_ko) + " " + ELCBLEActivity.this.getResources().getString(R.string.file_fast_access_ko_denied));
                        ELCBLEActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ELCBLEActivity.this.playWarning(3);
                            }
                        });
                        if (ELCBLEActivity.this.launchedFromPush) {
                            ELCBLEActivity.this.finish();
                        } else {
                            ELCBLEActivity.this.openDoorActivity(false);
                        }
                    } else if (parseResult.contains("WAITING_") && !parseResult.contains("SUPERVISOR")) {
                        // Any WAITING_ result without SUPERVISOR shows the waiting-for-face
                        // message with the raw result and token value, and the screen closes when
                        // it reports back.
                        ELCBLEActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ELCBLEActivity.this.playWarning(3);
                            }
                        });
                        AlertDialogs.showWaitingForFaceMessage(ELCBLEActivity.this, parseResult, value, new ResultCallback() {
                            public void onError(String str) {
                            }

                            public void onSuccess(String str) {
                                ELCBLEActivity.this.finish();
                            }
                        });
                    } else {
                        // Every other result plays warning 4 instead of 3 and shows the raw result
                        // text through showOpenDoorResult.
                        ELCBLEActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ELCBLEActivity.this.playWarning(4);
                            }
                        });
                        AlertDialogs.showOpenDoorResult(ELCBLEActivity.this, parseResult, value, new ResultCallback() {
                            public void onError(String str) {
                            }

                            public void onSuccess(String str) {
                                if (ELCBLEActivity.this.launchedFromPush) {
                                    ELCBLEActivity.this.finish();
                                } else {
                                    // Not launched from a push: logs in again with the device id
                                    // instead of closing.
                                    ELCBLEActivity.this.loginWithDeviceId();
                                }

                                // Reset after either branch, so later requests from this instance
                                // follow the non-push paths.
                                ELCBLEActivity.this.launchedFromPush = false;
                            }
                        });
                    }
                }
            }, this);
        } else {
            AlertDialogs.showNoBeaconAlert(this);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_elcble);
        this.progressView = (CircleProgressView) findViewById(R.id.circleView);
        this.progressView.setValue(5.0f);
        this.progressView.setTextMode(TextMode.TEXT);
        this.progressView.setText(getString(R.string.beacon_unknown));
        // Any extras at all count as a push launch; the user id and display name read from
        // preferences here later go into the open request.
        if (getIntent().getExtras() != null) {
            connectToServer();
            Session.getInstance().setDisplayName(this.preferences.getValue(getApplicationContext(), "pushNotificationName"));
            Session.getInstance().setServicePhone(this.preferences.getValue(getApplicationContext(), "pushNotificationPhone"));
            Session.getInstance().setUserId(this.preferences.getValue(getApplicationContext(), "pushNotificationId"));
            this.launchedFromPush = true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 777 must match the check in onRequestPermissionsResult, which repeats
            // the setup below.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 777);
        } else {
            this.beaconManager = BeaconManager.getInstanceForApplication(this);
            // Added before bind, whose ranging start hands the parsers to the scans; named, as a parser only
            // equals one with the same name, so the shared manager holds it once.
            BeaconParser parser = new BeaconParser("ibeacon").setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24");
            if (!this.beaconManager.getBeaconParsers().contains(parser)) {
                this.beaconManager.getBeaconParsers().add(parser);
            }
            // bind leads to onBeaconServiceConnect, where ranging begins.
            this.beaconManager.bind(this);
        }
        refreshHeaderTexts(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked, as a single permission is requested; a denial or empty
        // result leaves beaconManager unset and no ranging starts. This setup must stay in step
        // with onCreate's.
        if (requestCode == 777 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.beaconManager = BeaconManager.getInstanceForApplication(this);
            BeaconParser parser = new BeaconParser("ibeacon").setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24");
            if (!this.beaconManager.getBeaconParsers().contains(parser)) {
                this.beaconManager.getBeaconParsers().add(parser);
            }
            this.beaconManager.bind(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on every start, so requestFastAccess cannot run on a token from an earlier
        // visit; a beacon at -70 or stronger must set it again.
        Session.getInstance().setToken(null);
    }
}
