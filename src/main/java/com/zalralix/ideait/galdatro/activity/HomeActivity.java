/*
 * Drives the home screen. On creation it shows a default-mode dialog when no "widgetLock"
 * preference exists, asks ApiService for the app's section list, and may show a stored survey
 * question. The parsed sections are kept in assets and serve two purposes: enlarging the buttons
 * of enabled sections, and deciding whether each open...Function click handler starts its screen.
 * While assets is empty, either before a successful reply or after an empty one, every handler
 * starts its screen without checking. Preferences are read and written through the inherited
 * storage object, mostly from dialog listeners.
 */
package com.zalralix.ideait.galdatro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.galdatro.model.Section;
import app.galdatro.model.Session;

import com.github.nikartm.button.FitButton;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;
import com.zalralix.ideait.galdatro.widget.WidgetLockManager;

import java.util.ArrayList;

public class HomeActivity extends ELCBaseActivity {

    /**
     * Radio id last checked in the question dialog. It is 0 until the listener fires, and 0 or any
     * id other than rd_ble and rd_nfc selects the third answer string.
     */
    int selectedId;
    /**
     * Only ever set to true, by the mode dialog's radio listener. On confirm it chooses between
     * enabling the widget and clearing the stored mode.
     */
    boolean modeChanged = false;
    /**
     * Sections from the last successful getAppSection reply, replaced as a whole by parseMeetings.
     * An empty list lets every section handler open its screen directly.
     */
    ArrayList<Section> assets = new ArrayList<>();

    // Enlarges the buttons of the enabled sections.
    private void enlargeEnabledSectionButtons() {
        // Every section is compared against each fixed, case-sensitive name. A name matching none,
        // or a disabled section, leaves the button layouts as they are.
        for (int i = 0; i < assets.size(); i++) {
            Section s = assets.get(i);
            if (s.getSectionName().equals("Parking") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.parkingButton)).a(0);
                ((FitButton) findViewById(R.id.parkingButton)).a(0);
                // The existing params object is edited and then passed back through
                // setLayoutParams so the view is laid out again with the new size.
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.parkingButton)).getLayoutParams();
                // 150 dp is converted to pixels with the display density, then truncated by the
                // int cast. For example, at density 2.0 this gives 300 px, and at 1.5 it gives 225
                // px.
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.parkingButton)).setLayoutParams(params);
            }
            if (s.getSectionName().equals("MyGaldatro") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.mysharelockButton)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.mysharelockButton)).getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.mysharelockButton)).setLayoutParams(params);
            }
            if (s.getSectionName().equals("Room") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.roomButton)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.roomButton)).getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.roomButton)).setLayoutParams(params);
            }
            if (s.getSectionName().equals("Desk") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.deskButton)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.deskButton)).getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.deskButton)).setLayoutParams(params);
            }
            if (s.getSectionName().equals("Sharelockey") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.sharelockeyButton)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.sharelockeyButton)).getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.sharelockeyButton)).setLayoutParams(params);
            }
            if (s.getSectionName().equals("Locker") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.lockerButton)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.lockerButton)).getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.lockerButton)).setLayoutParams(params);
            }
            if (s.getSectionName().equals("Access") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.access_button)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.access_button)).getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.access_button)).setLayoutParams(params);
            }
            if (s.getSectionName().equals("Mensa") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.mensaButton)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.mensaButton)).getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.mensaButton)).setLayoutParams(params);
            }
            if (s.getSectionName().equals("Transport") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.transportButton)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.transportButton)).getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.transportButton)).setLayoutParams(params);
            }
            // SpecialArea and RoomDesk differ from the other sections by getting a narrower tile,
            // 115 dp wide by 150 dp high.
            if (s.getSectionName().equals("SpecialArea") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.specialAreaButton)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.specialAreaButton)).getLayoutParams();
                // With density 2.0 this width is 230 px against 300 px for the height, so the tile
                // is not square.
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.specialAreaButton)).setLayoutParams(params);
            }
            if (s.getSectionName().equals("RoomDesk") && s.isEnabled()) {
                ((FitButton) findViewById(R.id.roomDeskButton)).a(0);
                ViewGroup.LayoutParams params = ((FitButton) findViewById(R.id.roomDeskButton)).getLayoutParams();
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
                (findViewById(R.id.roomDeskButton)).setLayoutParams(params);
            }

        }
    }

    /**
     * Decides from two stored strings whether to ask the question. If hasImmuni is missing or
     * empty, the dialog shows only when hasAnswer is also missing or empty. If hasImmuni parses as
     * true, the dialog shows unless hasAnswer parses as true. Any other hasImmuni text, such as
     * "false", never shows it.
     */
    private void showQuestionIfNeeded() {

        String has_immuni = storage.getValue(getApplicationContext(), "hasImmuni");
        String has_answer = storage.getValue(getApplicationContext(), "hasAnswer");

        if (has_immuni == null || has_immuni.isEmpty()) {
            if (has_answer == null || has_answer.isEmpty()) {
                showQuestionDialog();
            }
        } else {
            if (Boolean.parseBoolean(has_immuni)) {
                // Boolean.parseBoolean returns false for null and for anything other than "true"
                // in any letter case, so a missing hasAnswer leads to the dialog here.
                if (!Boolean.parseBoolean(has_answer)) {
                    showQuestionDialog();
                }
            }
        }
    }

    /**
     * Builds a cancelable question dialog. Radio changes are recorded in selectedId, and confirm
     * turns the choice into an answer string that is posted for the current session user.
     */
    private void showQuestionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.elc_question_home);
        dialog.setCancelable(true);

        Button confirmBtn = dialog.findViewById(R.id.button_confirm);
        Button closeBtn = dialog.findViewById(R.id.button_close_reservation);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        RadioGroup radioGroup = dialog.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                selectedId = checkedId;
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog closes before the request is sent, so it does not depend on the
                // server's reply.
                dialog.dismiss();
                String risposta = "";
                // Mapping: rd_ble sends immuni_question_no, rd_nfc sends immuni_question_si, and
                // anything else, including no selection, sends immuni_question_non_voglio.
                if (selectedId == R.id.rd_ble) {
                    risposta = getResources().getString(R.string.immuni_question_no);
                } else if (selectedId == R.id.rd_nfc) {
                    risposta = getResources().getString(R.string.immuni_question_si);
                } else {
                    risposta = getResources().getString(R.string.immuni_question_non_voglio);
                }

                ApiService.getInstance().postCovidResponse(Session.getInstance().getUserId(), risposta, new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // Storing "true" stops showQuestionIfNeeded from asking again on later
                        // starts, whether hasImmuni is empty or true.
                        storage.putValue("true", getApplicationContext(), "hasAnswer");
                    }

                    @Override
                    public void onError(String error) {
                        // On failure the key is removed, so the question is asked again on the
                        // next onCreate.
                        storage.removeKey("hasAnswer", getApplicationContext());
                    }
                }, HomeActivity.this);


            }
        });
        dialog.show();
    }

    /**
     * Checks the session user's driver licence with the server before car booking. The reply is
     * reduced to a code by ResponseParser, and the code selects either car booking or one of three
     * toasts.
     */
    private void verifyDriverLicense() {
        ApiService.getInstance().getDriverLicenseValidity(Session.getInstance().getUserId(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                ResponseParser responseParser = new ResponseParser();
                String codice = responseParser.parseResult(result);

                // OK_VALIDITY goes on to booking. KO_VALIDITY and KO_NO_DATA_FOUND each show their
                // own message, and any other code shows the generic server_error toast.
                if (codice.equals("OK_VALIDITY")) {
                    openCarBooking();
                } else if (codice.equals("KO_VALIDITY")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ko_validity_driver_license), Toast.LENGTH_LONG).show();
                } else if (codice.equals("KO_NO_DATA_FOUND")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.ko_no_data_driver_license), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                // A request error still leads to car booking, so a failed check does not stop the
                // user.
                openCarBooking();
            }
        }, this);

    }

    /**
     * Uses the same gating as the section handlers. With a non-empty assets list, the "car"
     * booking list starts once for each enabled Transport section found, and not at all if none is
     * found. With an empty list it starts directly.
     */
    private void openCarBooking() {
        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("Transport") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
                    intent.putExtra("typeAsset", "car");
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
            intent.putExtra("typeAsset", "car");
            startActivity(intent);
        }
    }

    /**
     * Fixes the application context for storage.putValueAsync. Note that this helper takes value
     * first and key second.
     */
    private void saveToPreferences(String value, String key) {
        storage.putValueAsync(value, key, getApplicationContext());
    }

    private void removePreference(String key) {
        storage.removeKey(key, getApplicationContext());
    }


    /**
     * Lets the user choose BLE, NFC or QR code as the default mode. Each radio change saves the
     * chosen label under "selectedMode" immediately, so the choice is stored even if the dialog is
     * then closed without confirming. On confirm, modeChanged selects between enabling and
     * disabling the widget.
     */
    public void showDefaultModeDialog() {
        final WidgetLockManager wl = new WidgetLockManager();

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.elc_default_operation_home);
        dialog.setCancelable(true);
        // Read once, before any listener runs, so that the stored mode can be pre-checked below.
        String selectedMode = storage.getValue(getApplicationContext(), "selectedMode");

        Button confirmBtn = (Button) dialog.findViewById(R.id.button_confirm);
        Button closeBtn = (Button) dialog.findViewById(R.id.button_close_reservation);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        RadioGroup group = dialog.findViewById(R.id.radio_group);
        // Any id other than rd_ble and rd_nfc saves the QR code label.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.rd_ble) {
                    saveToPreferences(getResources().getString(R.string.ble_menu), "selectedMode");
                } else if (checkedId == R.id.rd_nfc) {
                    saveToPreferences(getResources().getString(R.string.nfc_menu), "selectedMode");
                } else {
                    saveToPreferences(getResources().getString(R.string.qrcode_menu), "selectedMode");
                }
                modeChanged = true;
            }
        });

        // The stored value is compared with the localized menu labels. A non-empty value matching
        // neither the BLE nor the NFC label checks the QR code button.
        if (selectedMode != null && !selectedMode.isEmpty()) {
            RadioButton button = null;
            if (selectedMode.equals(getResources().getString(R.string.ble_menu))) {
                button = dialog.findViewById(R.id.rd_ble);
            } else if (selectedMode.equals(getResources().getString(R.string.nfc_menu))) {
                button = dialog.findViewById(R.id.rd_nfc);
            } else {
                button = dialog.findViewById(R.id.rd_qrcode);
            }
            // The listener is already registered, so checking the button here fires it. That
            // re-saves the same mode and sets modeChanged to true before the user touches
            // anything.
            button.setChecked(true);
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // On enable, the "widgetLock" marker is stored, and its presence makes onCreate
                // skip this dialog later. The session's display name, service phone and user id
                // are stored for push notifications, and then the widget is enabled.
                if (modeChanged) {
                    saveToPreferences("widgetLock", "widgetLock");
                    saveToPreferences(Session.getInstance().getDisplayName(), "pushNotificationName");
                    saveToPreferences(Session.getInstance().getServicePhone(), "pushNotificationPhone");
                    saveToPreferences(Session.getInstance().getUserId(), "pushNotificationId");
                    wl.enableWidget(getApplicationContext());
                } else {
                    // On disable, both widgetLock and selectedMode are removed and the widget is
                    // disabled. Because widgetLock is gone, the dialog appears again on the next
                    // onCreate.
                    removePreference("widgetLock");
                    removePreference("selectedMode");
                    wl.disableWidget(getApplicationContext());
                }
            }
        });
        dialog.show();
    }


    /**
     * Clears stored preferences through the inherited helper and also removes "telNumber" through
     * a separate SharedPrefsStore. It then starts the splash screen in a new task with no history
     * and finishes every activity of this task through finishAffinity.
     */
    public void logoutFunction(View view) {
        clearStoredPreferences();
        SharedPrefsStore sharedPrefsStore = new SharedPrefsStore();
        sharedPrefsStore.removeKey("telNumber", getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), ELCSplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finishAffinity();

    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving. The negative button has no listener and only
        // closes the alert. The positive button calls the inherited back handling.
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_attention)
                .setMessage(R.string.exit_alert_view)
                .setNegativeButton(R.string.annulla_alert, null)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        HomeActivity.super.onBackPressed();
                    }
                }).create().show();
    }


    /**
     * Order matters here. The mode dialog is tied to the widgetLock marker, the section request
     * fills assets through its callback, and the question check runs once the request call
     * returns, independent of its result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elcmain);
        // Header texts are refreshed right after the layout is set, so that the views they target
        // exist.
        refreshHeaderTexts(this);

        if (!storage.hasValue(getApplicationContext(), "widgetLock")) {
            showDefaultModeDialog();
        }


        ApiService.getInstance().getAppSection(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                ResponseParser responseParser = new ResponseParser();
                // The parsed list replaces assets entirely, which also switches the click handlers
                // from direct opening to section gating.
                assets = responseParser.parseMeetings(result);
                // Button sizes change only if at least one section arrives. An empty reply leaves
                // every handler opening its screen directly.
                if (assets.size() > 0) {
                    enlargeEnabledSectionButtons();
                }
            }

            // Errors are ignored, so assets keeps its previous content, which is empty on the
            // first load.
            @Override
            public void onError(String error) {

            }
        }, this);
        showQuestionIfNeeded();

    }

    /**
     * Opens the "desk" booking list. With sections loaded, it starts once per enabled Desk section
     * and not at all without one.
     */
    public void openDeskFunction(View view) {
        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("Desk") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
                    intent.putExtra("typeAsset", "desk");
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
            intent.putExtra("typeAsset", "desk");
            startActivity(intent);
        }
    }

    /**
     * Opens the booking list as "guestReservation", gated on an enabled RoomDesk section when
     * sections are loaded.
     */
    public void openGuestReservationFunction(View view) {


        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("RoomDesk") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
                    intent.putExtra("typeAsset", "guestReservation");
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
            intent.putExtra("typeAsset", "guestReservation");
            startActivity(intent);
        }
    }

    /**
     * Opens the "locker" booking list, gated on an enabled Locker section when sections are
     * loaded.
     */
    public void openLockerFunction(View view) {


        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("Locker") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
                    intent.putExtra("typeAsset", "locker");
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
            intent.putExtra("typeAsset", "locker");
            startActivity(intent);
        }
    }


    /**
     * Opens the "room" booking list, gated on an enabled Room section when sections are loaded.
     */
    public void openMeetingFunction(View view) {
        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("Room") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
                    intent.putExtra("typeAsset", "room");
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
            intent.putExtra("typeAsset", "room");
            startActivity(intent);
        }
    }


    /**
     * Opens the "parking" booking list, gated on an enabled Parking section when sections are
     * loaded.
     */
    public void openParkingFunction(View view) {
        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("Parking") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
                    intent.putExtra("typeAsset", "parking");
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
            intent.putExtra("typeAsset", "parking");
            startActivity(intent);
        }
    }


    /**
     * Opens the "mensa" booking list, gated on an enabled Mensa section when sections are loaded.
     */
    public void openPhoneFunction(View view) {


        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("Mensa") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
                    intent.putExtra("typeAsset", "mensa");
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
            intent.putExtra("typeAsset", "mensa");
            startActivity(intent);
        }


    }

    /**
     * Opens the profile screen, gated on an enabled MyGaldatro section when sections are loaded.
     */
    public void openProfileFunction(View view) {


        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("MyGaldatro") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCProfileActivity.class);
                    // The whole sections list is passed as the "section" extra, so the profile
                    // screen receives the same state that this screen uses.
                    intent.putExtra("section", assets);

                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCProfileActivity.class);
            // In this branch the list passed is empty.
            intent.putExtra("section", assets);

            startActivity(intent);
        }
    }

    /**
     * Vibrates briefly, then opens settings with request code 234 for the result callback.
     */
    public void openSettings(View view) {
        vibrateShort();
        Intent intent = new Intent(HomeActivity.this, ELCSettingsActivity.class);
        startActivityForResult(intent, 234);

    }

    /**
     * Opens ELCMainActivity, gated on an enabled Sharelockey section when sections are loaded.
     */
    public void openSharelockeyFunction(View view) {
        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("Sharelockey") && s.isEnabled()) {
                    startActivity(new Intent(this, ELCMainActivity.class));
                }
            }
        } else {
            startActivity(new Intent(this, ELCMainActivity.class));
        }
    }

    /**
     * Car sharing never opens booking directly; it always goes through the licence check first.
     */
    public void openSharingFunction(View view) {
        verifyDriverLicense();
    }

    /**
     * Opens the "specialArea" booking list, gated on an enabled SpecialArea section when sections
     * are loaded.
     */
    public void openSpecialAereaFunction(View view) {
        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("SpecialArea") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
                    intent.putExtra("typeAsset", "specialArea");
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
            intent.putExtra("typeAsset", "specialArea");
            startActivity(intent);
        }
    }

    /**
     * Opens the booking list as "site", gated on an enabled Access section when sections are
     * loaded.
     */
    public void openVisitorFunction(View view) {
        if (assets != null && assets.size() > 0) {
            for (int i = 0; i < assets.size(); i++) {
                Section s = assets.get(i);
                if (s.getSectionName().equals("Access") && s.isEnabled()) {
                    Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
                    intent.putExtra("typeAsset", "site");
                    startActivity(intent);
                }
            }
        } else {
            Intent intent = new Intent(HomeActivity.this, ELCAssetBookingListActivity.class);
            intent.putExtra("typeAsset", "site");
            startActivity(intent);
        }
    }

}
