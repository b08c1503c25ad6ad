package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.zalralix.ideait.galdatro.activity.ELCBLEActivity;
import com.zalralix.ideait.galdatro.activity.ELCMainActivity;
import com.zalralix.ideait.galdatro.activity.ELCNFCActivity;
import com.zalralix.ideait.galdatro.activity.ELCOpenDoorActivity;
import com.zalralix.ideait.galdatro.activity.ELCQrcodeActivity;
import com.zalralix.ideait.galdatro.activity.HomeActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.ScanState;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Store;
import host.AppHost;

public class DoorTest extends AppTest {

    /** The phone has Bluetooth LE and NFC, both on, and a back camera. */
    @Before
    public void phoneDevices() {
        PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Home > Sharelockey: the door screen, its buttons laid out for the stored mode (0: none stored). */
    private ELCMainActivity doorScreen(int mode) throws Exception {
        HomeActivity home = loggedIn("+393331112222");
        if (mode != 0) {
            prefs.putValue(app.getString(mode), app, "selectedMode");
        }
        home.openSharelockeyFunction(null);
        return next(ELCMainActivity.class);
    }

    /** Taps a button of the door screen: what it starts. */
    private Intent tap(ELCMainActivity screen, int button) {
        ((Button) screen.findViewById(button)).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The screen a tap opens, or the action and data of what it starts. */
    private String opened(ELCMainActivity screen, int button) {
        Intent intent = tap(screen, button);
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    /** The screen a button of the door screen (no mode stored) opens. */
    private <T extends Activity> ActivityController<T> fromDoorScreen(int button, Class<T> type) throws Exception {
        Intent intent = tap(doorScreen(0), button);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Gate, code and answer of the last door request the server got. */
    private List<String> lastDoorRequest() {
        synchronized (server.getStore()) {
            List<Store.DoorEvent> events = server.getStore().doorEvents;
            Store.DoorEvent event = events.get(events.size() - 1);
            return Arrays.asList(event.gate, event.code, event.result);
        }
    }

    /** Today's log file (ELCBaseActivity.writeLog), which the log list of Settings shows. */
    private String log() throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "log/log-" + new SimpleDateFormat("dd_MM_yyyy").format(new Date()) + ".txt");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void doorScreenButtonsFollowTheSelectedMode() throws Exception {
        ELCMainActivity screen = doorScreen(R.string.ble_menu);

        // Bluetooth mode: its screen moves to the last button and QR code takes its place.
        assertEquals(screen.getString(R.string.ble_menu), ((Button) screen.findViewById(R.id.btn5)).getText().toString());
        assertEquals(ELCBLEActivity.class.getName(), opened(screen, R.id.btn5));
        assertEquals(ELCQrcodeActivity.class.getName(), opened(screen, R.id.btn3));
        assertEquals(ELCNFCActivity.class.getName(), opened(screen, R.id.btn4));

        // The call asks for its permission first, then calls the service phone the session gave.
        ((Button) screen.findViewById(R.id.btn2)).performClick();
        AppHost.Start.grantAsked(app);
        assertEquals(Intent.ACTION_CALL + " tel:+390200000000", opened(screen, R.id.btn2));

        // Call mode, seen on returning to the screen: each button is labelled with what it opens.
        ActivityController<ELCMainActivity> again = Robolectric.buildActivity(ELCMainActivity.class).setup();
        prefs.putValue(app.getString(R.string.call_menu), app, "selectedMode");
        again.pause().resume();
        screen = again.get();
        assertEquals(Arrays.asList(screen.getString(R.string.qrcode_menu), screen.getString(R.string.ble_menu), screen.getString(R.string.nfc_menu),
                screen.getString(R.string.call_menu)), Arrays.asList(text(screen, R.id.btn2), text(screen, R.id.btn3), text(screen, R.id.btn4), text(screen, R.id.btn5)));
    }

    // ── open by code ─────────────────────────────────────────────

    /** The QR code of gate 902, which wants its code (9021), opens the code screen. */
    private ELCOpenDoorActivity codeScreen() throws Exception {
        ELCQrcodeActivity qr = fromDoorScreen(R.id.btn5, ELCQrcodeActivity.class).get();
        read(qr, "902");
        waitFor(qr::isFinishing);
        return next(ELCOpenDoorActivity.class);
    }

    private void type(ELCOpenDoorActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.editText)).setText(code);
        screen.findViewById(R.id.push_button).performClick();
    }

    @Test
    public void openByCodeCountsDownAndOpensWithTheRightCode() throws Exception {
        ELCOpenDoorActivity screen = codeScreen();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertEquals("0:59", text(screen, R.id.clockInsertCode));

        type(screen, "");
        assertEquals(screen.getString(R.string.insert_code_empty_field), toast());

        type(screen, "9021");
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.open_door_success), toast());
        assertEquals(Arrays.asList("902", "9021", "DOOR_OK"), lastDoorRequest());
        assertTrue(log().contains("Door opening 902 OK"));

        // The closed screen's countdown does not run out later.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.MINUTES);
        assertEquals(screen.getString(R.string.open_door_success), toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openByCodeWrongCodeAndTimeoutLogBackIn() throws Exception {
        ELCOpenDoorActivity screen = codeScreen();
        type(screen, "1234");
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.open_door_fail_wrong_input), toast());
        assertEquals(Arrays.asList("902", "1234", "WRONG_INPUT"), lastDoorRequest());
        assertTrue(log().contains("Door opening902 failed:" + screen.getString(R.string.open_door_fail_wrong_input)));
        next(HomeActivity.class);

        screen = start(ELCOpenDoorActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertEquals(screen.getString(R.string.timeout), toast());
        assertTrue(screen.isFinishing());
        next(HomeActivity.class);
    }

    // ── NFC ──────────────────────────────────────────────────────

    /** The intent Android hands the app for a tag holding one NDEF text record. */
    private Intent tag(String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1L);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    @Test
    public void nfcTagWithAGateNumberOpensIt() throws Exception {
        ActivityController<ELCNFCActivity> nfc = fromDoorScreen(R.id.btn4, ELCNFCActivity.class);
        nfc.newIntent(tag("gate"));
        waitFor(() -> nfc.get().getString(R.string.bad_nfc).equals(toast()));

        // Gate 902 wants its code.
        nfc.newIntent(tag("902"));
        waitFor(nfc.get()::isFinishing);
        assertEquals(Arrays.asList("902", null, "FAST_ACCESS_DENIED"), lastDoorRequest());
        assertTrue(log().contains("Door opening902 failed access denied"));
        next(ELCOpenDoorActivity.class);

        // A tag read while the screen is not open starts it.
        ELCNFCActivity screen = start(ELCNFCActivity.class, tag("901").setClass(app, ELCNFCActivity.class));
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.open_door_success), toast());
        assertEquals(Arrays.asList("901", null, "DOOR_OK"), lastDoorRequest());
        assertTrue(log().contains("Door opening 901 OK"));
    }

    // ── QR code ──────────────────────────────────────────────────

    /** The reader view hands a read code to its listener. */
    private void read(ELCQrcodeActivity screen, String text) {
        QRCodeReaderView view = screen.findViewById(R.id.qrdecoderview);
        QRCodeReaderView.OnQRCodeReadListener listener = ReflectionHelpers.getField(view, "mOnQRCodeReadListener");
        listener.onQRCodeRead(text, null);
    }

    @Test
    public void qrCodeWithAGateNumberOpensIt() throws Exception {
        ELCQrcodeActivity screen = fromDoorScreen(R.id.btn5, ELCQrcodeActivity.class).get();
        read(screen, "https://example.com/gate");
        assertEquals(screen.getString(R.string.bad_qrcode), toast());
        assertFalse(screen.isFinishing());

        read(screen, "901");
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.open_door_success), toast());
        assertEquals(Arrays.asList("901", null, "DOOR_OK"), lastDoorRequest());
        assertTrue(log().contains("Door opening 901 OK"));

        // A ten-digit code goes to the server too.
        read(start(ELCQrcodeActivity.class), "3331112222");
        settle();
        assertEquals(Arrays.asList("3331112222", null, "GATE_KO"), lastDoorRequest());
    }

    // ── Bluetooth beacon ─────────────────────────────────────────

    /** AltBeacon reports one beacon of gate 901 (its major) at this strength to the app's range notifier. */
    private void range(int rssi) {
        Beacon beacon = new Beacon.Builder().setId1("acfd065e-c3c0-11e3-9bbe-1a514932ac01").setId2("901").setId3("1")
                .setRssi(rssi).setTxPower(-59).build();
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        Region region = manager.getRangedRegions().iterator().next();
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacon), region);
        }
    }

    private String circle(ELCBLEActivity screen) {
        return ReflectionHelpers.getField(screen.findViewById(R.id.circleView), "text");
    }

    @Test
    public void beaconMovesTheCircleAndOpensItsGateWhenImmediate() throws Exception {
        ELCBLEActivity screen = fromDoorScreen(R.id.btn3, ELCBLEActivity.class).get();
        AppHost.Start.grantAsked(app);
        // the scans it started read the gate's iBeacon layout
        String iBeacon = "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24";
        assertTrue(ScanState.restore(app).getBeaconParsers().stream().anyMatch(p -> iBeacon.equals(p.getLayout())));
        assertEquals(screen.getString(R.string.beacon_unknown), circle(screen));
        range(-95);
        assertEquals(screen.getString(R.string.beacon_far), circle(screen));
        range(-80);
        assertEquals(screen.getString(R.string.beacon_near), circle(screen));
        range(-60);
        assertEquals(screen.getString(R.string.beacon_immediate), circle(screen));
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.open_door_success), toast());
        assertEquals(Arrays.asList("901", null, "DOOR_OK"), lastDoorRequest());
        assertTrue(log().contains("Door opening 901 OK"));
        // the notifier ran to its end each time (its last line logs again), nothing thrown on the way
        assertEquals(6, ShadowLog.getLogsForTag("ciao").size());
        // opened again, the screen leaves the shared manager one such layout
        start(ELCBLEActivity.class);
        assertEquals(1, BeaconManager.getInstanceForApplication(app).getBeaconParsers().stream().filter(p -> iBeacon.equals(p.getLayout())).count());
    }
}
