/*
 * Lists the schedules passed in the starting intent, lets the user narrow them by a site, zone and
 * asset picked in three single-choice dialogs, and books the picked asset for a chosen period.
 * Sites and zones come from getSitesZones in onCreate, and each zone's assets come from
 * getGateListByZone whenever the site or zone changes. The selected* fields and their *Index
 * companions are shared state read by the dialogs, the filter and the booking. A booking asks the
 * server for free assets in the UTC period and posts only when the selected asset is among them.
 * After a successful post, a room continues to confirm, e-mail and title dialogs, a car to a stops
 * dialog, and any other type finishes the activity.
 */
package com.zalralix.ideait.galdatro.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.galdatro.model.MeetingInvite;
import app.galdatro.model.ProfileInfo;
import app.galdatro.model.Session;
import app.galdatro.model.Site;
import app.galdatro.model.Zone;
import app.ui.adapter.ContactListAdapter;
import app.ui.adapter.MeetingListAdapter;
import app.ui.adapter.StopListAdapter;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.DateZoneConverter;
import com.zalralix.ideait.galdatro.helper.MinuteTimePickerDialog;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * playWarning, addReservationToCalendar and getNextFiveMinuteSlot are called on this activity but
 * are not declared in it, so they come through ELCBaseActivity. Every server call passes this
 * activity as its last argument, and the callbacks run code that touches views.
 */
public class ELCShowRoomScheduler extends ELCBaseActivity {
    /**
     * The full list read from the "scheduleList" extra. filterSchedules builds new lists from it
     * and never changes it, and the remove-filter button shows it again.
     */
    ArrayList<ProfileInfo> allSchedules;
    /**
     * The list the schedule adapter shows. At creation it is the same object as allSchedules, and
     * each filterSchedules call replaces it with a new list.
     */
    ArrayList<ProfileInfo> filteredSchedules;
    ListView scheduleListView;
    MeetingListAdapter scheduleAdapter;
    TextView titleView;
    TextView selectAssetView;
    /**
     * Read from the "typeAsset" extra and sent with every server call. onCreate and
     * showAssetDialog pick titles by comparing it with fixed strings, and bookAsset uses it to
     * choose the follow-up step.
     */
    String assetType;
    /**
     * Filled by parseFilteredGates on a successful getSitesZones. siteNames is built from it in
     * the same order, so a row index in the site dialog is also an index into this list.
     */
    ArrayList<Site> sites;
    Button siteButton;
    Button zoneButton;
    Button assetButton;
    /**
     * The current site, zone and asset. The asset is a Zone taken from selectedZone's children.
     * Each stays null until its data has loaded, and selectedAsset also becomes null when a zone
     * has no assets or its asset load fails.
     */
    Site selectedSite;
    Zone selectedZone;
    Zone selectedAsset;
    /**
     * The dialog row labels. Each list is null until its first load, which is what the site and
     * zone buttons test before opening a dialog.
     */
    List<String> zoneNames;
    List<String> assetNames;
    List<String> siteNames;
    /**
     * Set to the creation time in onCreate. It only supplies the default text of both date buttons
     * in the reservation dialog.
     */
    Date selectedDate;
    /**
     * One reference shared by the reservation, stops, e-mail and title dialogs. Each opening
     * replaces it, so dismiss() acts on whichever of them was opened last.
     */
    Dialog dialog;
    ListView emailListView;
    ContactListAdapter emailAdapter;
    /**
     * Read only by showTitleDialog to prefill the title and description when it is non-null. It is
     * set back to null after a meeting is posted with success.
     */
    MeetingInvite meeting;
    ListView stopsListView;
    StopListAdapter stopsAdapter;
    /**
     * Passed unchanged to getSitesZones, getBookingsFreeAssets and postUserBooking.
     */
    int bookingMode;
    /**
     * -1 as the checked item of setSingleChoiceItems opens a dialog with no row checked. Each
     * index is set to the row taken on OK or tap, and to 0 when a new site or zone resets the
     * level below it.
     */
    int siteIndex = -1;
    int zoneIndex = -1;
    int assetIndex = -1;
    /**
     * Produces the date half of the "dd-MM-yyyy HH:mm" text that Continue parses, so both patterns
     * must stay in step. For example, day 5 of month 3 becomes "05-03" followed by the four-digit
     * year.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Invitee addresses for the meeting, filled by typing or by the contact picker. Entries stay
     * across reopenings of the e-mail dialog and are dropped only when a meeting post succeeds.
     */
    ArrayList<String> emails = new ArrayList();
    /**
     * Intermediate stops of a car booking. showStopsDialog replaces it with a new list each time
     * it opens, so stops from an earlier booking do not carry over.
     */
    ArrayList<String> stops = new ArrayList();

    /**
     * Opens the contact picker when READ_CONTACTS is granted, and otherwise asks for it with
     * request code 456, handled in onRequestPermissionsResult. After a refusal, when the system
     * reports that a rationale should be shown, it is asked for again all the same.
     */
    private void pickContactWithPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        456);
            } else {
                // Refused before: asked again, so the picker can still open once it is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 456);
            }
        } else {

            // With the permission already held, the picker opens at once and no permission
            // callback follows.
            pickContact();
        }


    }


    /**
     * Shows only the schedules of the current selection. Fields are matched crosswise by name:
     * role against the asset, email against the zone, phone against the site. Site and zone must be
     * non-null; no asset (a zone without any) matches nothing. A new list is built each time, so
     * allSchedules itself is never narrowed.
     */
    private void filterSchedules() {


        // A fresh list per call keeps allSchedules whole, so the remove-filter button can always
        // show every schedule again.
        this.filteredSchedules = new ArrayList<>();

        for (ProfileInfo meeting : this.allSchedules) {
            // The first test skips every schedule while no asset is selected, so a zone without
            // assets shows an empty result rather than the full list.
            if (this.selectedAsset != null && meeting.getRole().equals(this.selectedAsset.getName()) && meeting.getEmail().equals(this.selectedZone.getName()) && meeting.getPhone().equals(this.selectedSite.getName())) {
                this.filteredSchedules.add(meeting);
            }


            // The adapter is given the new list after each schedule is checked. The last pass
            // leaves it with the complete result, so an allSchedules of n entries gives n
            // refreshes.
            this.scheduleAdapter.setMeetings(this.filteredSchedules);
            this.scheduleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the full-width booking dialog for the current site, zone and asset, which must all be
     * non-null. The add-reservation button checks this before calling. Its four buttons hold the
     * period as text: two dates and two times. Continue joins them into "dd-MM-yyyy HH:mm" strings
     * and calls bookAsset only when start is strictly before end.
     */
    private void showReservationDialog() {
        this.dialog = new Dialog(this);
        this.dialog.setContentView(R.layout.activity_elcsave_booking_from_schedule);

        TextView name_site_zone_label = this.dialog.findViewById(R.id.name_site_zone_label);

        // The heading shows the asset name on the first line, then site and zone joined by a dash,
        // e.g. "Desk 4" over "North-Floor 1".
        name_site_zone_label.setText(this.selectedAsset.getName() + "\n" + this.selectedSite.getName() + "-" + this.selectedZone.getName());

        Button button = this.dialog.findViewById(R.id.button_close_reservation);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ELCShowRoomScheduler.this.dialog.dismiss();
            }
        });


        List<String> spinnerArray = new ArrayList<>();

        for (Site site : this.sites) {

            spinnerArray.add(site.getName());

        }

        final Button dateInButton = this.dialog.findViewById(R.id.buttonDataIn);
        dateInButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            public void onClick(View view) {
                final OnDateSetListener listener = new OnDateSetListener() {
                    @SuppressLint("SetTextI18n")
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // DatePicker months start at 0, hence the +1. Day and month are not
                        // zero-padded, so day 5 of month index 2 shows as "5-3-" plus the year. A
                        // numeric dd-MM-yyyy parse still accepts one-digit fields, so Continue
                        // reads it.
                        dateInButton.setText(day + "-" + (month + 1) + "-" + year);
                    }
                };
                Calendar calendar = Calendar.getInstance();
                // The picker opens on today's date, not on the date currently shown on the button.
                new DatePickerDialog(ELCShowRoomScheduler.this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // Both date buttons start on selectedDate, so a booking starts and ends on the same day
        // unless the user changes one of them.
        String dateSelected = this.dateFormat.format(this.selectedDate);
        dateInButton.setText(dateSelected);
        final Button dateOutButton = this.dialog.findViewById(R.id.buttonDataOut);
        dateOutButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            public void onClick(View view) {
                final OnDateSetListener listener = new OnDateSetListener() {
                    @SuppressLint("SetTextI18n")
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        dateOutButton.setText(day + "-" + (month + 1) + "-" + year);
                    }
                };
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(ELCShowRoomScheduler.this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // End date defaults to the same formatted day as the start date.
        dateOutButton.setText(dateSelected);

        final Button startTimeButton = this.dialog.findViewById(R.id.buttonOraIn);
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                // The last argument true asks for a 24-hour picker, matching the HH pattern that
                // Continue parses.
                MinuteTimePickerDialog mTimePicker = new MinuteTimePickerDialog(ELCShowRoomScheduler.this, new OnTimeSetListener() {
                    @SuppressLint("SetTextI18n")
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Pads hour and minute to two digits so the text keeps the HH:mm shape.
                        // For example, 9 and 5 give "09:05", 9 and 30 give "09:30", and 14 and 7
                        // give "14:07".
                        if (selectedHour < 10) {
                            if (selectedMinute < 10) {
                                startTimeButton.setText("0" + selectedHour + ":0" + selectedMinute);
                                return;
                            }
                            startTimeButton.setText("0" + selectedHour + ":" + selectedMinute);
                        } else if (selectedMinute < 10) {
                            startTimeButton.setText(selectedHour + ":0" + selectedMinute);
                        } else {
                            startTimeButton.setText(selectedHour + ":" + selectedMinute);
                        }
                    }
                }, hour, minute, true);
                mTimePicker.show();
            }
        });

        final Button endTimeButton = this.dialog.findViewById(R.id.buttonOraOut);

        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                MinuteTimePickerDialog mTimePicker = new MinuteTimePickerDialog(ELCShowRoomScheduler.this, new OnTimeSetListener() {
                    @SuppressLint("SetTextI18n")
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Same padding as the start time, applied to the end button.
                        if (selectedHour < 10) {
                            if (selectedMinute < 10) {
                                endTimeButton.setText("0" + selectedHour + ":0" + selectedMinute);
                                return;
                            }
                            endTimeButton.setText("0" + selectedHour + ":" + selectedMinute);
                        } else if (selectedMinute < 10) {
                            endTimeButton.setText(selectedHour + ":0" + selectedMinute);
                        } else {
                            endTimeButton.setText(selectedHour + ":" + selectedMinute);
                        }
                    }
                }, hour, minute, true);
                mTimePicker.show();
            }
        });
        // The Calendar returned here supplies the default start time, and its hour plus one gives
        // the default end time.
        Calendar myCalendar = getNextFiveMinuteSlot();

        // The prefix carries the hour, the colon and, for a one-digit minute, an extra "0", so
        // appending the raw minute completes HH:mm. For example, hour 8 and minute 5 give "08:0" +
        // "5" = "08:05", and hour 13 and minute 20 give "13:" + "20".
        String startTimePrefix;
        if (myCalendar.get(Calendar.HOUR_OF_DAY) < 10) {
            if (myCalendar.get(Calendar.MINUTE) >= 10) {
                startTimePrefix = "0" + myCalendar.get(Calendar.HOUR_OF_DAY) + ":";
            } else {
                startTimePrefix = "0" + myCalendar.get(Calendar.HOUR_OF_DAY) + ":0";
            }
        } else if (myCalendar.get(Calendar.MINUTE) >= 10) {
            startTimePrefix = myCalendar.get(Calendar.HOUR_OF_DAY) + ":";
        } else {
            startTimePrefix = myCalendar.get(Calendar.HOUR_OF_DAY) + ":0";
        }
        startTimeButton.setText(startTimePrefix + myCalendar.get(Calendar.MINUTE));


        // default end time is one hour after the start
        String endTimePrefix;
        // The hour is raised by one before padding is chosen. A start of 9:45 therefore gives
        // "10:45" with no leading zero, and a start of 7:05 gives "08:05".
        if ((myCalendar.get(Calendar.HOUR_OF_DAY) + 1) < 10) {
            if (myCalendar.get(Calendar.MINUTE) >= 10) {
                endTimePrefix = "0" + (myCalendar.get(Calendar.HOUR_OF_DAY) + 1) + ":";
            } else {
                endTimePrefix = "0" + (myCalendar.get(Calendar.HOUR_OF_DAY) + 1) + ":0";
            }
        } else if (myCalendar.get(Calendar.MINUTE) >= 10) {
            endTimePrefix = (myCalendar.get(Calendar.HOUR_OF_DAY) + 1) + ":";
        } else {
            endTimePrefix = (myCalendar.get(Calendar.HOUR_OF_DAY) + 1) + ":0";
        }
        endTimeButton.setText(endTimePrefix + myCalendar.get(Calendar.MINUTE));
        Button continua = this.dialog.findViewById(R.id.buttonContinue);
        continua.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Joins each date with its time, e.g. "05-03-" plus year, then a space, then
                // "09:05". This matches the pattern below only while both buttons keep the formats
                // set above.
                String startTime = dateInButton.getText().toString() + " " + startTimeButton.getText();
                String stopTime = dateOutButton.getText().toString() + " " + endTimeButton.getText();



                // A new formatter per click. Any text that does not fit the pattern makes parse
                // throw, which the catch turns into the error_parse_generic toast without booking.
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                try {
                    Date startDate = format.parse(startTime);
                    Date stopDate = format.parse(stopTime);

                    // Equal start and end fail this test too, so a zero-length period gets the
                    // fine_maggiore_inizio toast rather than a booking.
                    if (startDate.before(stopDate)) {

                        // bookAsset receives the local strings. It converts them to UTC itself and
                        // keeps the local ones for the calendar entry.
                        ELCShowRoomScheduler.this.bookAsset(startTime, stopTime);

                    } else {


                        // The click already runs on the UI thread, where runOnUiThread runs the
                        // task at once.
                        ELCShowRoomScheduler.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.fine_maggiore_inizio), Toast.LENGTH_LONG).show();
                            }
                        });


                    }
                } catch (Exception e) {
                    // Parse failures and any other exception thrown while starting the booking
                    // both end here, and the dialog stays open for another try.
                    Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.error_parse_generic), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        });
        LayoutParams lWindowParams = new LayoutParams();
        lWindowParams.copyFrom(this.dialog.getWindow().getAttributes());
        // MATCH_PARENT makes the dialog span the window width. Copying first
        // keeps the dialog's other window attributes, and they are applied once show() has run.
        lWindowParams.width = LayoutParams.MATCH_PARENT;
        this.dialog.show();
        this.dialog.getWindow().setAttributes(lWindowParams);
    }

    /**
     * The picked contact returns to onActivityResult with request code 345. That code reads its
     * e-mail rows and adds the last address found to emails.
     */
    private void pickContact() {

        // ACTION_PICK on the contacts URI returns the chosen contact's URI in the result intent's
        // data.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 345);
    }

    /**
     * Shows the zone's asset names with the current assetIndex checked. Unlike the site and zone
     * dialogs, a tap applies at once: it sets selectedAsset and assetIndex and refilters, so
     * Cancel does not undo it. OK and Cancel only report to the callback.
     */
    @SuppressLint("SetTextI18n")
    private void showAssetDialog(List<String> assetNames, final ResultCallback callback) {
        CharSequence[] assetNameArray = assetNames.toArray(new CharSequence[assetNames.size()]);
        Builder builder = new Builder(this);
        // Types without a branch here get a dialog with no title.
        if (this.assetType.equals("room")) {
            builder.setTitle(getResources().getString(R.string.select_room));
        } else if (this.assetType.equals("parking")) {
            builder.setTitle(getResources().getString(R.string.select_parking));
        } else if (this.assetType.equals("desk")) {
            builder.setTitle(getResources().getString(R.string.select_desk));
        } else if (this.assetType.equals("locker")) {
            builder.setTitle(getResources().getString(R.string.select_locker));
        } else if (this.assetType.equals("car")) {
            builder.setTitle(getResources().getString(R.string.select_car));
        }

        builder.setSingleChoiceItems(assetNameArray, this.assetIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The row index maps into the zone's children because assetNames was built from
                // them in the same order.
                ELCShowRoomScheduler.this.selectedAsset = ELCShowRoomScheduler.this.selectedZone.getChildren().get(item);
                ELCShowRoomScheduler.this.assetIndex = item;

                ELCShowRoomScheduler.this.filterSchedules();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onSuccess("");
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onError("");
            }
        });
        builder.create().show();
    }

    /**
     * Linear search by id with equals(), returning on the first match. An empty list gives false.
     * bookAsset wraps the selected asset's id and name in a Site so it can be tested against the
     * free list.
     */
    private boolean hasSite(ArrayList<Site> sites, Site selectedSite) {
        for (Site site : sites) {
            if (site.getId().equals(selectedSite.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the local period into UTC, asks the server which assets are free in it, and posts the
     * booking only if the selected asset is among them. On success it writes a calendar entry and
     * moves to the follow-up for the asset type. Every failure is reported by a toast, and the
     * reservation dialog stays open.
     */
    private void bookAsset(final String startTime, final String stopTime) {



        // Both ends use the pattern that Continue already checked, so conversion works on text
        // known to parse.
        final String utcStartTime = DateZoneConverter.localToUtc(startTime, "dd-MM-yyyy HH:mm");

        final String utcStopTime = DateZoneConverter.localToUtc(stopTime, "dd-MM-yyyy HH:mm");

        // The free-assets query is scoped to the selected site and zone and filtered by assetType,
        // user and bookingMode.
        ApiService.getInstance().getBookingsFreeAssets(this.selectedSite.getId(), this.selectedZone.getId(), utcStartTime, utcStopTime, this.assetType, Session.getInstance().getUserId(), this.bookingMode, new ResultCallback() {
            public void onSuccess(String response) {
                // The free assets are parsed as a list of Site, so only their ids matter for the
                // hasSite test below.
                ArrayList<Site> sites = new ResponseParser().parseGates(response);
                // A null or empty list means nothing is free in the period, and the user is told
                // no_free_asset_found.
                if (sites == null || sites.size() <= 0) {
                    ELCShowRoomScheduler.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ELCShowRoomScheduler.this.runOnUiThread(new Runnable() {
                                public void run() {

                                    ELCShowRoomScheduler.this.playWarning(4);
                                }
                            });
                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.no_free_asset_found), Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (ELCShowRoomScheduler.this.hasSite(sites, new Site(ELCShowRoomScheduler.this.selectedAsset.getId(), ELCShowRoomScheduler.this.selectedAsset.getName()))) {
                    // The selected asset is free, so it is posted for the same UTC period. The
                    // booking is posted with the asset id and the site id; the zone is not sent.
                    ApiService.getInstance().postUserBooking(ELCShowRoomScheduler.this.selectedAsset.getId(), ELCShowRoomScheduler.this.selectedSite.getId(), utcStartTime, utcStopTime, ELCShowRoomScheduler.this.assetType, Session.getInstance().getUserId(), ELCShowRoomScheduler.this.bookingMode, new ResultCallback() {
                        public void onSuccess(final String response) {
                            Log.v("de", "de");

                            try {


                                // A successful post answers with the new booking id, which
                                // parseResult extracts. A response that is not a number makes
                                // parseInt throw, and the catch below then reads the response for
                                // a known refusal code.
                                int id = Integer.parseInt(new ResponseParser().parseResult(response));

                                // The booking goes into the phone's calendar with the local times and
                                // the names, not with the UTC strings sent to the server.
                                ELCShowRoomScheduler.this.addReservationToCalendar(ELCShowRoomScheduler.this.selectedAsset.getName(), ELCShowRoomScheduler.this.assetType, ELCShowRoomScheduler.this.selectedSite.getName(), ELCShowRoomScheduler.this.selectedZone.getName(), startTime, stopTime);

                                // The reservation dialog closes first. What follows the booking
                                // depends on the type: a room goes on to the meeting invite flow
                                // and a car to the stops dialog. Every other type closes this
                                // activity at once.
                                ELCShowRoomScheduler.this.dialog.dismiss();
                                // The booking id is handed on, because the meeting and route calls
                                // both attach their data to that booking.
                                if (ELCShowRoomScheduler.this.assetType.equals("room")) {
                                    ELCShowRoomScheduler.this.confirmMeeting(id);
                                } else if (ELCShowRoomScheduler.this.assetType.equals("car")) {
                                    ELCShowRoomScheduler.this.showStopsDialog(id);
                                } else {
                                    // The toast uses the application context, which stays valid
                                    // after finish().
                                    ELCShowRoomScheduler.this.finish();
                                    ELCShowRoomScheduler.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            ELCShowRoomScheduler.this.playWarning(3);
                                        }
                                    });
                                    Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.book_ok), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                ELCShowRoomScheduler.this.runOnUiThread(new Runnable() {
                                    public void run() {


                                        // The codes are tested in this order with contains(), so
                                        // the first one found in the response picks the message. A
                                        // response holding more than one code shows only the
                                        // earliest in this list.
                                        if (response.contains("KO_VISIT")) {
                                            ELCShowRoomScheduler.this.playWarning(4);

                                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.no_visit_found), Toast.LENGTH_LONG).show();
                                        } else if (response.contains("KO_THRESHOLD")) {
                                            ELCShowRoomScheduler.this.playWarning(4);
                                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.ko_threshold), Toast.LENGTH_LONG).show();
                                        } else if (response.contains("KO_SITEGROUP")) {
                                            ELCShowRoomScheduler.this.playWarning(4);
                                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.ko_sitegroup), Toast.LENGTH_LONG).show();
                                        } else if (response.contains("KO_TIMEPROFILE")) {
                                            ELCShowRoomScheduler.this.playWarning(4);

                                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.ko_timeprofile), Toast.LENGTH_LONG).show();
                                        } else if (response.contains("FULL")) {
                                            ELCShowRoomScheduler.this.playWarning(4);


                                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.asset_already_booked), Toast.LENGTH_LONG).show();
                                        } else if (response.contains("KO_USER_DISABLED")) {
                                            ELCShowRoomScheduler.this.playWarning(4);

                                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.user_disable), Toast.LENGTH_LONG).show();
                                        } else if (response.contains("NO_DOUBLE_VERIFICATION")) {
                                            ELCShowRoomScheduler.this.playWarning(4);
                                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.user_not_verified), Toast.LENGTH_LONG).show();
                                        } else if (response.contains("ASSET_TYPE_ERROR")) {
                                            ELCShowRoomScheduler.this.playWarning(4);

                                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.asset_already_booked), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                // The catch also covers addReservationToCalendar and the follow-up
                                // calls, so an exception there is reported through the same
                                // response checks even though the booking was posted.
                                e.printStackTrace();
                            }
                        }

                        // A failed post call leaves the reservation dialog open so the user can
                        // try again.
                        public void onError(String response) {
                            ELCShowRoomScheduler.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    ELCShowRoomScheduler.this.runOnUiThread(new Runnable() {
                                        public void run() {

                                            ELCShowRoomScheduler.this.playWarning(4);
                                        }
                                    });
                                    Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                }
                            });
                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }, ELCShowRoomScheduler.this);
                } else {
                    // Assets are free, but the selected one is not among them, so nothing is
                    // posted.
                    ELCShowRoomScheduler.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ELCShowRoomScheduler.this.runOnUiThread(new Runnable() {
                                public void run() {

                                    ELCShowRoomScheduler.this.playWarning(4);
                                }
                            });
                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.no_free_asset_found), Toast.LENGTH_LONG).show();
                        }
                    });
                    Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.no_free_asset_found), Toast.LENGTH_LONG).show();
                }
            }

            // The free-assets query itself failed, so no booking is attempted.
            public void onError(String response) {
                Log.v("dee", "ded");
                Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }, this);
    }

    /**
     * Shows the site names with siteIndex checked. OK reads the checked row at that moment and
     * reports success even when no row is checked; in that case the previous site stays selected.
     * The caller rebuilds the zones on success.
     */
    private void showSiteDialog(List<String> siteNames, final ResultCallback callback) {
        CharSequence[] siteNameArray = siteNames.toArray(new CharSequence[siteNames.size()]);
        Builder builder = new Builder(this);
        builder.setTitle(getResources().getString(R.string.select_site));


        // A tap only checks the row; OK takes it and lets the caller rebuild the zones, so Cancel
        // keeps the site together with its zone and asset.
        builder.setSingleChoiceItems(siteNameArray, this.siteIndex, null);
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // getCheckedItemPosition gives -1 when no row is checked, which happens when the
                // dialog opened with siteIndex -1 and the user pressed OK without a tap.
                int item = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (item >= 0) {
                    // The row index maps into sites because siteNames is filled from sites in the
                    // same order.
                    ELCShowRoomScheduler.this.selectedSite = ELCShowRoomScheduler.this.sites.get(item);
                    ELCShowRoomScheduler.this.siteIndex = item;
                    // A new site always resets the zone dialog to its first row, matching the
                    // first zone that the caller then selects.
                    ELCShowRoomScheduler.this.zoneIndex = 0;
                }
                callback.onSuccess("");
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onError("");
            }
        });
        builder.create().show();
    }

    /**
     * Shows the current site's zone names with zoneIndex checked. OK applies the checked row and
     * reports success, after which the caller reloads that zone's assets. With no row checked, the
     * previous zone stays.
     */
    private void showZoneDialog(List<String> zoneNames, final ResultCallback callback) {
        CharSequence[] zoneNameArray = zoneNames.toArray(new CharSequence[zoneNames.size()]);
        Builder builder = new Builder(this);
        builder.setTitle(getResources().getString(R.string.select_zone));
        // As for sites, OK takes the checked row, so Cancel keeps the zone together with its asset.
        builder.setSingleChoiceItems(zoneNameArray, this.zoneIndex, null);
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int item = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (item >= 0) {
                    // The index is valid for selectedSite's zones because zoneNames is always
                    // rebuilt from that site in the same order.
                    ELCShowRoomScheduler.this.selectedZone = ELCShowRoomScheduler.this.selectedSite.getZones().get(item);
                    ELCShowRoomScheduler.this.zoneIndex = item;
                }
                callback.onSuccess("");
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onError("");
            }
        });
        builder.create().show();
    }

    /**
     * Collects the start, end and intermediate stops of a car booking. bookingId is the booking id
     * returned by postBooking and is sent as text.
     */
    private void showStopsDialog(final int bookingId) {
        this.dialog = new Dialog(this);
        // Back and outside taps do not close it. In this code it closes only when updateBookingRouteFromSemplify
        // answers with a response containing "OK", which also finishes the activity.
        this.dialog.setCancelable(false);
        this.dialog.setContentView(R.layout.activity_add_stops_booking);

        // Start and end are free text entries. Intermediate stops are added one at a time to the
        // stops list shown below.
        final EditText startText = (EditText) dialog.findViewById(R.id.start_text_view);

        final EditText stopText = (EditText) dialog.findViewById(R.id.stop_text_view);
        final EditText intermediateText = (EditText) dialog.findViewById(R.id.intermediate_text_view);

        intermediateText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key event or the keyboard's Done action adds the typed
                // stop. Returning false lets the editor still run its default handling for that
                // action.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {


                    // Empty text adds nothing, so blank stops never reach the list.
                    if (!intermediateText.getText().toString().isEmpty()) {


                        stops.add(intermediateText.getText().toString());

                        stopsAdapter.setNames(stops);
                        stopsAdapter.notifyDataSetChanged();
                        intermediateText.setText("");


                    }


                }

                return false;
            }
        });

        (dialog.findViewById(R.id.buttonOpenBook)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button does the same as Enter: nonempty text becomes a stop and the
                // field is cleared.
                if (!intermediateText.getText().toString().isEmpty()) {
                    stops.add(intermediateText.getText().toString());

                    stopsAdapter.setNames(stops);
                    stopsAdapter.notifyDataSetChanged();
                    intermediateText.setText("");


                }
            }
        });

        (dialog.findViewById(R.id.buttonStopsContinue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Start and end are both required, while intermediate stops may be left empty.
                // Without both, only the post_stops_info_to_server_alert toast shows and nothing
                // is sent.
                if (!startText.getText().toString().isEmpty() && !stopText.getText().toString().isEmpty()) {
                    // The route is sent as the booking id in text, the start and end strings, and
                    // the current stops list in the order it was entered.
                    ApiService.getInstance().updateBookingRouteFromSemplify(String.valueOf(bookingId), startText.getText().toString(), stopText.getText().toString(), stops, new ResultCallback() {
                        @Override
                        public void onSuccess(String response) {

                            // Any response containing "OK" counts as success. Any other response
                            // keeps the dialog open with the post_stops_ko toast, so the user can
                            // edit and resend.
                            if (response.contains("OK")) {
                                dialog.dismiss();
                                finish();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.post_stops_ok), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.post_stops_ko), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(String response) {

                            // On a call error the dialog also stays open, and since it cannot be
                            // cancelled, sending again is the only way forward.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }, ELCShowRoomScheduler.this);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.post_stops_info_to_server_alert), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The list is bound after the listeners are set up. This works because those listeners
        // read the stops field when they run, not when they are created.
        stopsListView = (ListView) dialog.findViewById(R.id.stopslistview);
        stops = new ArrayList<>();


        stopsAdapter = new StopListAdapter(getApplicationContext(), stops, null);

        stopsListView.setAdapter(stopsAdapter);

        // Tapping a stop asks for confirmation before removing it; Cancel is given a null listener
        // and simply closes.
        stopsListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Builder confirmBuilder = new Builder(ELCShowRoomScheduler.this);
                confirmBuilder.setTitle(getString(R.string.title_attention));
                confirmBuilder.setMessage(getString(R.string.delete_stop));

                confirmBuilder.setNegativeButton(getString(R.string.cancel_button), null);
                confirmBuilder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Removes by the tapped position, which matches the list order the adapter
                        // shows.
                        stops.remove(position);
                        stopsAdapter.notifyDataSetChanged();

                    }
                });


                confirmBuilder.show();


            }
        });


        // Widened to full width after show(), in the same way as the reservation dialog.
        LayoutParams lWindowParams = new LayoutParams();
        lWindowParams.copyFrom(this.dialog.getWindow().getAttributes());
        lWindowParams.width = LayoutParams.MATCH_PARENT;
        this.dialog.show();
        this.dialog.getWindow().setAttributes(lWindowParams);
    }

    /**
     * Asks whether to create a meeting for the room booking just made. Only onChoices opens the
     * e-mail dialog for the booking id. onChoice leaves the flow there, with the booking already
     * posted and the activity still open.
     */
    private void confirmMeeting(final int id) {
        AlertDialogs.showConfirmDialog(new ChoiceCallback() {
            public void onChoice(String choice) {
            }

            public void onChoices(String[] choices) {
                ELCShowRoomScheduler.this.showEmailDialog(id);
            }
        }, this, getResources().getString(R.string.title_attention), getResources().getString(R.string.create_meeting));
    }

    /**
     * Collects the invitee addresses for the meeting of the booking bookingId. emails is a field, so
     * addresses stay across reopenings until a meeting is posted with success. The adapter made
     * here is the one onActivityResult adds to, so a picked contact needs this dialog to have been
     * opened first.
     */
    private void showEmailDialog(final int bookingId) {

        this.dialog = new Dialog(this);
        this.dialog.setContentView(R.layout.activity_add_email_booking);
        // Addresses can come from this field, by Enter or Done or by the add button, or from the
        // contact picker.
        final EditText emailText = (EditText) this.dialog.findViewById(R.id.email_text_view);

        emailText.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the keyboard's Done adds the typed address.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Both an empty field and an address that fails isValidEmail show
                    // no_email_insert and keep the text for correction.
                    if (emailText.getText().toString().isEmpty() || !ELCShowRoomScheduler.isValidEmail(emailText.getText().toString())) {
                        Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getResources().getString(R.string.no_email_insert), Toast.LENGTH_LONG).show();
                    } else {
                        ELCShowRoomScheduler.this.emails.add(emailText.getText().toString());
                        ELCShowRoomScheduler.this.emailAdapter.setContacts(ELCShowRoomScheduler.this.emails);
                        ELCShowRoomScheduler.this.emailAdapter.notifyDataSetChanged();
                        emailText.setText("");
                    }
                }
                return false;
            }
        });
        this.emailListView = this.dialog.findViewById(R.id.emaillistview);
        // The adapter is rebuilt on each opening from the emails field, so earlier entries show
        // again.
        this.emailAdapter = new ContactListAdapter(getApplicationContext(), this.emails);
        this.emailListView.setAdapter(this.emailAdapter);

        this.emailListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Builder confirmBuilder = new Builder(ELCShowRoomScheduler.this);
                confirmBuilder.setTitle(ELCShowRoomScheduler.this.getString(R.string.title_attention));
                confirmBuilder.setMessage(ELCShowRoomScheduler.this.getString(R.string.delete_email));
                confirmBuilder.setNegativeButton(ELCShowRoomScheduler.this.getString(R.string.cancel_button), null);
                confirmBuilder.setPositiveButton(ELCShowRoomScheduler.this.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the tapped address from emails by position and refreshes the
                        // list.
                        ELCShowRoomScheduler.this.emails.remove(position);

                        ELCShowRoomScheduler.this.emailAdapter.notifyDataSetChanged();
                    }
                });
                confirmBuilder.show();
            }
        });
        (this.dialog.findViewById(R.id.buttonOpenBook)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The picker is reached through the permission check, so it may open only after
                // the user grants READ_CONTACTS.
                ELCShowRoomScheduler.this.pickContactWithPermission();
            }
        });

        (this.dialog.findViewById(R.id.buttonAddEmail)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (emailText.getText().toString().isEmpty() || !ELCShowRoomScheduler.isValidEmail(emailText.getText().toString())) {
                    Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getResources().getString(R.string.no_email_insert), Toast.LENGTH_LONG).show();
                } else {
                    ELCShowRoomScheduler.this.emails.add(emailText.getText().toString());
                    ELCShowRoomScheduler.this.emailAdapter.setContacts(ELCShowRoomScheduler.this.emails);
                    ELCShowRoomScheduler.this.emailAdapter.notifyDataSetChanged();
                    emailText.setText("");
                }
            }
        });
        (this.dialog.findViewById(R.id.buttonContinue)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Continue does not require any address, so a meeting can be posted with an empty
                // invitee list.
                ELCShowRoomScheduler.this.dialog.dismiss();
                ELCShowRoomScheduler.this.showTitleDialog(bookingId);
            }
        });
        LayoutParams lWindowParams = new LayoutParams();
        lWindowParams.copyFrom(this.dialog.getWindow().getAttributes());
        lWindowParams.width = LayoutParams.MATCH_PARENT;
        this.dialog.show();
        this.dialog.getWindow().setAttributes(lWindowParams);
    }

    /**
     * Collects the meeting title and description, both required, and posts them with the current
     * emails for the booking. The title dialog replaces the e-mail dialog in the shared dialog
     * field. A successful post clears emails and meeting, but it does not finish the activity.
     */
    private void showTitleDialog(final int bookingId) {
        this.dialog = new Dialog(this);
        this.dialog.setContentView(R.layout.activity_add_title_description_booking);
        final EditText titleText =  this.dialog.findViewById(R.id.title_text_view);
        final EditText descriptionText =  this.dialog.findViewById(R.id.description_text_view);
        ( this.dialog.findViewById(R.id.buttonAddTAD)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An empty title or description shows complete_all_field and sends nothing.
                if (titleText.getText().toString().isEmpty() || descriptionText.getText().toString().isEmpty()) {
                    Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getResources().getString(R.string.complete_all_field), Toast.LENGTH_LONG).show();
                } else {
                    // The booking id is sent as text, together with the emails list as it stands
                    // when OK is pressed.
                    ApiService.getInstance().postBookingMeetingInformations(String.valueOf(bookingId), titleText.getText().toString(), descriptionText.getText().toString(), ELCShowRoomScheduler.this.emails, new ResultCallback() {
                        public void onSuccess(String response) {
                            // On any server answer the dialog closes first. A response without
                            // "OK" is then reported as server_error, and emails is kept.
                            ELCShowRoomScheduler.this.dialog.dismiss();
                            if (response.contains("OK")) {

                                ELCShowRoomScheduler.this.emails = new ArrayList();
                                ELCShowRoomScheduler.this.meeting = null;


                                Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getResources().getString(R.string.meeting_completed), Toast.LENGTH_LONG).show();
                                return;
                            }

                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }

                        // A failed call leaves the dialog open, so the filled fields can be sent
                        // again.
                        public void onError(String response) {
                            Log.v("de", "dee");
                            Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }, ELCShowRoomScheduler.this);
                }
            }
        });
        // Prefills from meeting when one is held, so a reopened dialog shows earlier values.
        if (this.meeting != null) {
            titleText.setText(this.meeting.getTitle());
            descriptionText.setText(this.meeting.getDescription());
        }
        LayoutParams lWindowParams = new LayoutParams();
        lWindowParams.copyFrom(this.dialog.getWindow().getAttributes());
        lWindowParams.width = LayoutParams.MATCH_PARENT;
        this.dialog.show();
        this.dialog.getWindow().setAttributes(lWindowParams);
    }

    /**
     * With Pattern.CASE_INSENSITIVE, [A-Z] also matches lower case. The pattern wants a
     * local part of letters, digits, _, ., + or -, then one or more dot-ended labels, then a last
     * label of at least 2 letters. A host with no dot is rejected.
     */
    public static boolean isValidEmail(String email) {
        // The pattern is compiled on each call, and matches() needs the whole string to fit. \w
        // covers letters, digits and underscore, so the labels before the last dot may hold digits
        // and underscores too.
        return Pattern.compile("^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE).matcher(email).matches();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // 345 is the request code from pickContact; a cancelled pick
        // is ignored.
        if (reqCode == 345 && resultCode == RESULT_OK) {
            String email = "";
            // The returned URI identifies the picked contact, and querying it gives that contact's
            // row.
            Uri contactData = data.getData();
            Cursor c = getContentResolver().query(contactData, null, null, null, null);
            if (c.moveToFirst()) {
                // "_id" is the contact's row id, which the e-mail table refers to in its
                // contact_id column.
                String id = c.getString(c.getColumnIndex("_id"));
                // One row per e-mail address of the contact. "data1" is the column holding the
                // address itself.
                Cursor cursorEmail = getContentResolver().query(Email.CONTENT_URI, null, "contact_id = ?", new String[]{id}, null);
                // the last e-mail address of the contact wins
                while (cursorEmail.moveToNext()) {
                    email = cursorEmail.getString(cursorEmail.getColumnIndex("data1"));
                }
                cursorEmail.close();
                // A contact with no e-mail rows leaves email empty and gets the no_email_found
                // toast. It relies on the adapter that showEmailDialog created.
                if (!email.isEmpty()) {
                    this.emails.add(email);
                    this.emailAdapter.setContacts(this.emails);
                    this.emailAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_found), Toast.LENGTH_LONG).show();
                }
            }
            // The contact cursor is closed whether or not it had a first row; the e-mail cursor is
            // closed inside the branch that opened it.
            c.close();
        }
    }

    /**
     * Reads the asset type and the schedules from the intent, shows all schedules, and sets the
     * title texts for the type. It then wires the site, zone, asset, remove-filter and
     * add-reservation buttons, and starts loading sites. Everything after getSitesZones happens in
     * callbacks, so the buttons must tolerate null lists and selections until data arrives.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elcshow_room_scheduler);


        // "typeAsset" must be present in the extras, since every later branch compares this value.
        this.assetType = getIntent().getExtras().getString("typeAsset");


        // The schedules arrive as a Serializable extra under "scheduleList" and are cast to a list
        // of ProfileInfo.
        this.allSchedules = (ArrayList) getIntent().getSerializableExtra("scheduleList");

        // Both fields point to the same list at first, so the adapter shows every schedule until a
        // filter runs.
        this.filteredSchedules = this.allSchedules;
        this.scheduleListView = findViewById(R.id.schedule_list);
        this.scheduleAdapter = new MeetingListAdapter(getApplicationContext(), this.filteredSchedules, this.assetType);
        this.scheduleListView.setAdapter(this.scheduleAdapter);


        AppInit.init(getApplicationContext());

        this.titleView = findViewById(R.id.titleView);

        this.selectAssetView = findViewById(R.id.select_asset);

        // The title and prompt follow the asset type. A type with no branch keeps the texts from
        // the layout.
        if (this.assetType.equals("room")) {
            this.titleView.setText(getResources().getString(R.string.scheduled_list_room));

            this.selectAssetView.setText(getResources().getString(R.string.select_room));

        } else if (this.assetType.equals("parking")) {
            this.titleView.setText(getResources().getString(R.string.scheduled_list_park));

            this.selectAssetView.setText(getResources().getString(R.string.select_parking));

        } else if (this.assetType.equals("desk")) {
            this.titleView.setText(getResources().getString(R.string.scheduled_list_desk));
            this.selectAssetView.setText(getResources().getString(R.string.select_desk));
        } else if (this.assetType.equals("locker")) {
            this.titleView.setText(getResources().getString(R.string.scheduled_list_locker));

            this.selectAssetView.setText(getResources().getString(R.string.select_locker));
        } else if (this.assetType.equals("car")) {
            this.titleView.setText(getResources().getString(R.string.scheduled_list_car));


            this.selectAssetView.setText(getResources().getString(R.string.select_car));
        } else if (this.assetType.equals("mensa")) {
            this.titleView.setText(getResources().getString(R.string.scheduled_list_canteen));

            this.selectAssetView.setText(getResources().getString(R.string.select_canteen));
        }


        this.siteButton = findViewById(R.id.buttonShowSite);

        this.zoneButton = findViewById(R.id.buttonShowZone);

        this.assetButton = findViewById(R.id.buttonShowAsset);

        // All three buttons show the select_server text until the loads below replace it with real
        // names.
        this.siteButton.setText(getString(R.string.select_server));

        this.zoneButton.setText(getString(R.string.select_server));

        this.assetButton.setText(getString(R.string.select_server));

        this.selectedDate = new Date();
        this.siteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The names exist only once getSites has answered with sites.
                if (ELCShowRoomScheduler.this.siteNames == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_sites_found), Toast.LENGTH_LONG).show();
                    return;
                }
                ELCShowRoomScheduler.this.showSiteDialog(ELCShowRoomScheduler.this.siteNames, new ResultCallback() {
                    public void onSuccess(String response) {


                        // By now showSiteDialog has set selectedSite to the site taken on OK, or
                        // left the previous one in place.
                        ELCShowRoomScheduler.this.siteButton.setText(ELCShowRoomScheduler.this.selectedSite.getName());

                        // The zone names are rebuilt for the new site, in the order of its zones,
                        // so the zone dialog's rows match getZones().
                        ELCShowRoomScheduler.this.zoneNames = new ArrayList();

                        // A new site always starts on its first zone and, after getGateListByZone, on its
                        // first asset. get(0) needs the site to have at least one zone; a zone
                        // without assets leaves no asset selected.
                        ELCShowRoomScheduler.this.selectedZone = ELCShowRoomScheduler.this.selectedSite.getZones().get(0);


                        for (Zone zone : ELCShowRoomScheduler.this.selectedSite.getZones()) {
                            ELCShowRoomScheduler.this.zoneNames.add(zone.getName());
                        }


                        ELCShowRoomScheduler.this.zoneButton.setText(ELCShowRoomScheduler.this.selectedZone.getName());
                        ELCShowRoomScheduler.this.zoneIndex = 0;
                        // The new zone's assets are fetched. Until this answers, assetNames and
                        // selectedAsset still belong to the zone chosen before.
                        ApiService.getInstance().getGateListByZone(ELCShowRoomScheduler.this.selectedSite.getId(), ELCShowRoomScheduler.this.selectedZone.getId(), ELCShowRoomScheduler.this.assetType, new ResultCallback() {
                            public void onSuccess(String response) {

                                ELCShowRoomScheduler.this.assetNames = new ArrayList();
                                // parseCars gives the assets as Zone children of the selected
                                // zone, and assetNames follows their order so the asset dialog's
                                // rows map onto them.
                                ELCShowRoomScheduler.this.selectedZone.setChildren(new ResponseParser().parseCars(response));

                                for (Zone zone : ELCShowRoomScheduler.this.selectedZone.getChildren()) {
                                    ELCShowRoomScheduler.this.assetNames.add(zone.getName());
                                }

                                ELCShowRoomScheduler.this.selectedAsset = ELCShowRoomScheduler.this.selectedZone.getChildren().isEmpty() ? null : ELCShowRoomScheduler.this.selectedZone.getChildren().get(0);

                                ELCShowRoomScheduler.this.assetButton.setText(ELCShowRoomScheduler.this.selectedAsset == null ? getString(R.string.select_server) : ELCShowRoomScheduler.this.selectedAsset.getName());
                                // The asset dialog will open with the first row checked, which
                                // matches the first asset selected just above.
                                ELCShowRoomScheduler.this.assetIndex = 0;
                                // The schedule list is narrowed only once the assets have been
                                // loaded.
                                ELCShowRoomScheduler.this.filterSchedules();

                            }

                            public void onError(String response) {
                                // The old zone's asset is not kept for the new zone.
                                ELCShowRoomScheduler.this.selectedAsset = null;
                                ELCShowRoomScheduler.this.assetButton.setText(getString(R.string.select_server));
                            }
                        }, ELCShowRoomScheduler.this);
                    }

                    // Cancel leaves site, zone and asset as they were.
                    public void onError(String response) {
                    }
                });
            }
        });
        this.zoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // zoneNames is null until getSitesZones has answered with at least one site.
                if (ELCShowRoomScheduler.this.zoneNames == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_sites_found), Toast.LENGTH_LONG).show();
                    return;
                }
                ELCShowRoomScheduler.this.showZoneDialog(ELCShowRoomScheduler.this.zoneNames, new ResultCallback() {
                    public void onSuccess(String response) {


                        // showZoneDialog has already set selectedZone on OK; the button shows its
                        // name before the zone's assets are loaded.
                        ELCShowRoomScheduler.this.zoneButton.setText(ELCShowRoomScheduler.this.selectedZone.getName());


                        ApiService.getInstance().getGateListByZone(ELCShowRoomScheduler.this.selectedSite.getId(), ELCShowRoomScheduler.this.selectedZone.getId(), ELCShowRoomScheduler.this.assetType, new ResultCallback() {
                            public void onSuccess(String response) {
                                ELCShowRoomScheduler.this.assetNames = new ArrayList();
                                ELCShowRoomScheduler.this.selectedZone.setChildren(new ResponseParser().parseCars(response));

                                for (Zone zone : ELCShowRoomScheduler.this.selectedZone.getChildren()) {
                                    ELCShowRoomScheduler.this.assetNames.add(zone.getName());
                                }

                                ELCShowRoomScheduler.this.selectedAsset = ELCShowRoomScheduler.this.selectedZone.getChildren().isEmpty() ? null : ELCShowRoomScheduler.this.selectedZone.getChildren().get(0);

                                ELCShowRoomScheduler.this.assetButton.setText(ELCShowRoomScheduler.this.selectedAsset == null ? getString(R.string.select_server) : ELCShowRoomScheduler.this.selectedAsset.getName());
                                // Resets the asset dialog to its first row, matching the asset
                                // selected for the new zone.
                                ELCShowRoomScheduler.this.assetIndex = 0;
                                ELCShowRoomScheduler.this.filterSchedules();

                            }

                            public void onError(String response) {
                                // The old zone's asset is not kept for the new zone.
                                ELCShowRoomScheduler.this.selectedAsset = null;
                                ELCShowRoomScheduler.this.assetButton.setText(getString(R.string.select_server));
                            }
                        }, ELCShowRoomScheduler.this);
                    }

                    public void onError(String response) {
                    }
                });
            }
        });
        this.assetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // No asset is selected before the zone's assets load, or when the zone has none.
                if (ELCShowRoomScheduler.this.selectedAsset == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_selected), Toast.LENGTH_LONG).show();
                    return;
                }
                ELCShowRoomScheduler.this.showAssetDialog(ELCShowRoomScheduler.this.assetNames, new ResultCallback() {
                    public void onSuccess(String response) {

                        // selectedAsset was already set by the tap inside the dialog, so OK only
                        // updates the label.
                        ELCShowRoomScheduler.this.assetButton.setText(ELCShowRoomScheduler.this.selectedAsset.getName());
                    }

                    // Cancel only logs; an asset tapped before it stays selected.
                    public void onError(String response) {
                        Log.v("dede", "dede");

                    }
                });
            }
        });
        // Loads the sites and zones the user may book for this type. On success it selects the
        // first site and its first zone, then loads that zone's assets.
        ApiService.getInstance().getSitesZones(Session.getInstance().getUserId(), this.assetType, this.bookingMode, new ResultCallback() {
            public void onSuccess(String response) {
                Log.v("ded", "ded");
                ELCShowRoomScheduler.this.sites = new ResponseParser().parseFilteredGates(response);
                // A null or empty result falls through to the no_sites_found toast, and siteNames
                // and zoneNames stay null.
                if (ELCShowRoomScheduler.this.sites != null && ELCShowRoomScheduler.this.sites.size() > 0) {
                    ELCShowRoomScheduler.this.siteNames = new ArrayList();

                    for (Site site : ELCShowRoomScheduler.this.sites) {
                        ELCShowRoomScheduler.this.siteNames.add(site.getName());
                    }

                    // Defaults to the first site and its first zone. get(0) needs that site to
                    // have at least one zone.
                    ELCShowRoomScheduler.this.selectedSite = ELCShowRoomScheduler.this.sites.get(0);

                    ELCShowRoomScheduler.this.zoneNames = new ArrayList();
                    ELCShowRoomScheduler.this.selectedZone = ELCShowRoomScheduler.this.selectedSite.getZones().get(0);

                    for (Zone zone : ELCShowRoomScheduler.this.selectedSite.getZones()) {
                        ELCShowRoomScheduler.this.zoneNames.add(zone.getName());
                    }

                    try {
                        ELCShowRoomScheduler.this.siteButton.setText(ELCShowRoomScheduler.this.sites.get(0).getName());
                        ELCShowRoomScheduler.this.zoneButton.setText(ELCShowRoomScheduler.this.sites.get(0).getZones().get(0).getName());
                        // The zone's children are still unset here, so this read can throw. The
                        // try keeps the site and zone labels already set.
                        ELCShowRoomScheduler.this.assetButton.setText(ELCShowRoomScheduler.this.sites.get(0).getZones().get(0).getChildren().get(0).getName());
                    } catch (Exception e) {
                        // assets are not loaded yet; the buttons keep their current text
                    }


                    // This first load selects the first asset but does not call filterSchedules, so
                    // the list stays unfiltered until the user makes a choice.
                    ApiService.getInstance().getGateListByZone(ELCShowRoomScheduler.this.selectedSite.getId(), ELCShowRoomScheduler.this.selectedZone.getId(), ELCShowRoomScheduler.this.assetType, new ResultCallback() {
                        public void onSuccess(String response) {

                            ELCShowRoomScheduler.this.assetNames = new ArrayList();
                            // The first zone's assets become its children, and the first of them,
                            // if any, is selected.
                            ELCShowRoomScheduler.this.selectedZone.setChildren(new ResponseParser().parseCars(response));

                            for (Zone zone : ELCShowRoomScheduler.this.selectedZone.getChildren()) {
                                ELCShowRoomScheduler.this.assetNames.add(zone.getName());
                            }

                            ELCShowRoomScheduler.this.selectedAsset = ELCShowRoomScheduler.this.selectedZone.getChildren().isEmpty() ? null : ELCShowRoomScheduler.this.selectedZone.getChildren().get(0);
                            ELCShowRoomScheduler.this.assetButton.setText(ELCShowRoomScheduler.this.selectedAsset == null ? getString(R.string.select_server) : ELCShowRoomScheduler.this.selectedAsset.getName());
                            // Only zoneIndex is set here. siteIndex and assetIndex stay -1, so the
                            // site and asset dialogs first open with no row checked.
                            ELCShowRoomScheduler.this.zoneIndex = 0;
                        }

                        public void onError(String response) {
                        }
                    }, ELCShowRoomScheduler.this);
                    // Skips the no-sites toast below once sites were found.
                    return;
                }

                Toast.makeText(ELCShowRoomScheduler.this.getApplicationContext(), ELCShowRoomScheduler.this.getString(R.string.no_sites_found), Toast.LENGTH_LONG).show();
            }

            // On a failed load the lists stay null, so the site and zone buttons show
            // no_sites_found when tapped.
            public void onError(String response) {
            }
        }, this);

        findViewById(R.id.button_remove_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the full list object again, while keeping the current site, zone and asset
                // selections.
                ELCShowRoomScheduler.this.filteredSchedules = ELCShowRoomScheduler.this.allSchedules;
                ELCShowRoomScheduler.this.scheduleAdapter.setMeetings(ELCShowRoomScheduler.this.filteredSchedules);
                ELCShowRoomScheduler.this.scheduleAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.button_add_reservation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All three selections are needed, because the reservation dialog and bookAsset
                // read their names and ids.
                if (ELCShowRoomScheduler.this.selectedSite != null && ELCShowRoomScheduler.this.selectedAsset != null && ELCShowRoomScheduler.this.selectedZone != null) {
                    showReservationDialog();
                }else
                    Toast.makeText(getApplicationContext(), getString(R.string.no_selected), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Handles the READ_CONTACTS request made by pickContactWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 456 is the request code from pickContactWithPermission. Only a grant opens the picker; a refusal
            // does nothing.
            case 456: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The picker opens from here when the user grants the permission at the
                    // prompt.
                    pickContact();

                }
                // Other request codes fall through the switch and are ignored.
                return;
            }
        }
    }
}
