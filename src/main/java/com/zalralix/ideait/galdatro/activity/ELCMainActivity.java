/*
 * Builds the home screen: four mode buttons whose actions depend on a stored selectedMode value, a
 * spoken welcome that plays once, and a camera permission check at start. onCreate starts the
 * TextToSpeech engine with this activity as its listener, so onInit runs later, and only then may
 * speakWelcome speak, gated by the welcomeShown flag that onCreate loads from preferences.
 * setupModeButtons runs in onCreate and again on each onResume, so the button mapping follows the
 * stored value whenever the screen comes back. Each open* handler checks its own preconditions
 * (feature, adapter or permission) before calling vibrateShort and starting the matching activity.
 */
package com.zalralix.ideait.galdatro.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.galdatro.model.Session;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;

import java.util.Locale;

/**
 * This is the main activity of the app.
 */
public class ELCMainActivity extends ELCBaseActivity implements TextToSpeech.OnInitListener {
    /**
     * A NFC Adapter for this device
     */
    private NfcAdapter nfcAdapter;
    /**
     * Created in onCreate and shut down in onDestroy; speech is only attempted from onInit after
     * the engine reports SUCCESS.
     */
    private TextToSpeech tts; 
    /**
     * Starts true; onCreate replaces it with the result of hasValue for the wellcomePhrase key,
     * and speakWelcome speaks only while it is false.
     */
    Boolean welcomeShown = true;
    SharedPrefsStore preferences = new SharedPrefsStore();
    /**
     * The onCreate method is called immediately before the activity is made visible on the screen.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The engine binds asynchronously; passing this registers onInit, which sets the language
        // and may speak, so no speech call belongs here.
        tts = new TextToSpeech(getApplicationContext(), this);
        // Pitch 0.8 and rate 1.4 are multipliers on the engine's normal 1.0, giving a slightly
        // lower and faster voice.
        tts.setPitch(0.8f);
        tts.setSpeechRate(1.4f);
        requestCameraPermission();
        // speakWelcome writes this same key after speaking, so a key found here means the welcome
        // was already given and onInit will stay silent.
        welcomeShown = preferences.hasValue(getApplicationContext(),"wellcomePhrase");
       
        refreshHeaderTexts(this);
        setupModeButtons();
    }
    
    /**
     * Asks for CAMERA through Dexter; grant and denial are both ignored here, and when a rationale
     * is due the request simply continues without showing one.
     */
    private void requestCameraPermission(){
        Dexter.withActivity(ELCMainActivity.this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {}
                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {}
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token)
                    { token.continuePermissionRequest();Log.v("de","dde");}
                })
                .check();
    }

    /**
     * Maps the four actions onto btn2..btn5 so that the selected mode always sits on btn5 and the
     * QR code action takes the slot that mode holds by default. Example: selectedMode equal to the
     * BLE label leaves btn2 Call and btn4 NFC, puts QR code on btn3 and BLE on btn5. A value
     * matching none of the four labels changes nothing, leaving the buttons as the layout or an
     * earlier call set them.
     */
    private void setupModeButtons(){
            Button call = findViewById(R.id.btn2);
            Button beacon = findViewById(R.id.btn3);
            Button nfc = findViewById(R.id.btn4);
            Button qrcode = findViewById(R.id.btn5);

            // Compared against localized menu labels, so the stored value must equal the current
            // string resource text to be matched.
            String selectedMode = preferences.getValue(getApplicationContext(), "selectedMode");
            // Null, empty or the QR code label all give the default order: Call, BLE, NFC, QR
            // code.
            if(selectedMode==null || selectedMode.isEmpty() || selectedMode.equals(getString(R.string.qrcode_menu))){
                call.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.call_icon), null, null);
                call.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openCall(v); }});
                call.setText(getResources().getString(R.string.call_menu));

                beacon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.beacon_icon), null, null);
                beacon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openBLE(v); }});
                beacon.setText(getResources().getString(R.string.ble_menu));

                nfc.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.nfc_icon), null, null);
                nfc.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openNFC(v); }});
                nfc.setText(getResources().getString(R.string.nfc_menu));

                qrcode.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.qrcode_icon), null, null);
                qrcode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openQrcode(v); }});
                qrcode.setText(getResources().getString(R.string.qrcode_menu));
            }
            else if(selectedMode.equals(getString(R.string.ble_menu))){
                call.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.call_icon), null, null);
                call.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openCall(v); }});
                call.setText(getResources().getString(R.string.call_menu));

                beacon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.qrcode_icon), null, null);
                beacon.setText(getResources().getString(R.string.qrcode_menu));
                beacon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openQrcode(v); }});

                nfc.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.nfc_icon), null, null);
                nfc.setText(getResources().getString(R.string.nfc_menu));
                nfc.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openNFC(v); }});

                qrcode.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.beacon_icon), null, null);
                qrcode.setText(getResources().getString(R.string.ble_menu));
                qrcode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openBLE(v); }});
            }
            else if(selectedMode.equals(getString(R.string.call_menu))){
                call.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.qrcode_icon), null, null);
                call.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openQrcode(v); }});
                call.setText(getResources().getString(R.string.qrcode_menu));

                beacon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.beacon_icon), null, null);
                beacon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openBLE(v); }});
                beacon.setText(getResources().getString(R.string.ble_menu));

                nfc.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.nfc_icon), null, null);
                nfc.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openNFC(v); }});
                nfc.setText(getResources().getString(R.string.nfc_menu));

                qrcode.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.call_icon), null, null);
                qrcode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openCall(v); }});
                qrcode.setText(getResources().getString(R.string.call_menu));
            }
            else if(selectedMode.equals(getString(R.string.nfc_menu))){
                call.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.call_icon), null, null);
                call.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openCall(v); }});
                call.setText(getResources().getString(R.string.call_menu));

                beacon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.beacon_icon), null, null);
                beacon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openBLE(v); }});
                beacon.setText(getResources().getString(R.string.ble_menu));

                nfc.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.qrcode_icon), null, null);
                nfc.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openQrcode(v); }});
                nfc.setText(getResources().getString(R.string.qrcode_menu));

                qrcode.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.nfc_icon), null, null);
                qrcode.setText(getResources().getString(R.string.nfc_menu));
                qrcode.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openNFC(v); }});
            }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before onCreate created the engine; stop ends current
        // speech and shutdown releases the engine, which must not be used afterwards.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }
    /**
     * Speaks the welcome text followed by the session display name, flushing any queued speech,
     * then records it both in preferences and in the flag, so neither this instance nor a later
     * launch, which tests the key in onCreate, repeats it.
     */
    private void speakWelcome() {
        if(!welcomeShown) {
            String phrase = getResources().getString(R.string.welcome_phrase) + Session.getInstance().getDisplayName();
            tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
            // onCreate reads this key back only through hasValue, not through its text.
            preferences.putValue("false",getApplicationContext(),"wellcomePhrase");
            welcomeShown = true;
        }
    }
    @Override
    public void onInit(int status) {
        // On any status other than SUCCESS the engine is unusable and no welcome is spoken.
        if (status == TextToSpeech.SUCCESS) {
            int result;
            // Tests the default locale string for the substring "it": for example it_IT selects
            // Italian, while en_GB selects US English.
            if(Locale.getDefault().toString().contains("it"))
                result = tts.setLanguage(Locale.ITALIAN);
            else
                result = tts.setLanguage(Locale.US);
            // setLanguage returns these negative codes when no usable voice exists; other results,
            // including country or variant fallbacks, allow speaking.
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // no voice for this language: the welcome phrase is skipped
            } else {
                speakWelcome();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so a selectedMode changed while the activity was hidden takes
        // effect; on first start this repeats the onCreate call.
        setupModeButtons();
    } 
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the BLE activity.
     *
     * @param view the view
     */
    public void openBLE(View view) {
        // Three checks in order: the device must declare BLE, a default adapter must exist, and it
        // must be enabled; only then is the BLE screen started.
        boolean bleSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bleSupported) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        } else if (mBluetoothAdapter == null) {
            // Both callback methods are empty, so no action follows this dialog from here.
            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                @Override
                public void onChoice(String choice) {
                }

                @Override
                public void onChoices(String[] choices) {
                }
            }, ELCMainActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.ble_not_supported));
        } else if (!mBluetoothAdapter.isEnabled()) {
            // The same no-op dialog, with the disabled message; the user has to turn Bluetooth on
            // and tap again.
            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                @Override
                public void onChoice(String choice) {
                }

                @Override
                public void onChoices(String[] choices) {
                }
            }, ELCMainActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.ble_disabled));
        } else {
            vibrateShort();
            Intent intent = new Intent(ELCMainActivity.this, ELCBLEActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Starts the QRACODE activity.
     *
     * @param view the view
     */
    public void openQrcode(View view) {
            // No hardware or permission check precedes the QR code screen.
            vibrateShort();
            Intent intent = new Intent(ELCMainActivity.this, ELCQrcodeActivity.class);
            startActivity(intent);

    }

    /**
     * Starts the NFC activity.
     *
     * @param view the view
     */
    public void openNFC(View view) {
        // Re-read on each tap, so NFC turned on or off since the last tap is seen.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Zero means no error, since generated resource ids are never 0; otherwise it holds the
        // string id of the toast to show.
        int errorMessage = 0;
        if (nfcAdapter == null)
            errorMessage = R.string.noNFCsupported;
        else if (!nfcAdapter.isEnabled()) {
            errorMessage = R.string.noNFCenabled;
        }
        if (errorMessage == 0) {
            vibrateShort();
            Intent intent = new Intent(ELCMainActivity.this, ELCNFCActivity.class);
            startActivity(intent);
        } else
            showToast(ELCMainActivity.this, getString(errorMessage));
    }

    public void openCall(View view) {
        // Without CALL_PHONE, this tap only asks for it, passing 123 as the request code, and
        // places no call; once granted, a tap goes through vibrateShort and callPhoneNumber.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ELCMainActivity.this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    123);
        } else {
        	vibrateShort();
            callPhoneNumber();
        }
    }
}
