/*
 * Shows one car booking, fetched by the "bookingId" extra, and lets the driver record the km at
 * each stop, refuels, and notifications, faults or services, each through its own dialog that
 * posts to ApiService. The activity registers itself for location updates and keeps the newest fix
 * in lastLocation. StopClickListener attaches that fix to a stop's km entry, and
 * UpdateStopCallback writes the saved result back into booking, stopLabels and stopsAdapter. Those
 * three are only filled once the detail request succeeds, so stop dialogs depend on that load. A
 * receiver registered in onCreate and removed in onDestroy restarts updates or prompts for GPS
 * whenever location providers change.
 */
package com.zalralix.ideait.galdatro.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.adapter.StopListAdapter;
import app.galdatro.model.Stop;
import app.galdatro.model.TransportBooking;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.NonScrollListView;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.util.ArrayList;

/**
 * Implements LocationListener so this same object can be passed to every requestLocationUpdates
 * and removeUpdates call in the class.
 */
public class ELCCarBookingDetailActivity extends ELCBaseActivity
        implements LocationListener {

    /**
     * Read from the launching intent in onCreate and sent with every ApiService request, including
     * the one made by StopClickListener.
     */
    String bookingId;
    /**
     * Null until the detail response is parsed; showStopDialog and UpdateStopCallback index into
     * its stop list.
     */
    TransportBooking booking;
    /**
     * Created only after a successful load; UpdateStopCallback pushes edited labels into it with
     * setNames.
     */
    StopListAdapter stopsAdapter;
    NonScrollListView stopsListView;
    /**
     * One label per stop, built as name, newline, km, at the same index as booking.getStops();
     * UpdateStopCallback replaces entries by index, so both lists must keep the same order.
     */
    ArrayList<String> stopLabels = new ArrayList<String>();
    /**
     * Assigned in onCreate and again in startLocationUpdates; onDestroy removes this listener
     * through it.
     */
    protected LocationManager locationManager;
    /**
     * Latest fix from whichever provider reported last; null until the first fix arrives, and read
     * directly by StopClickListener.
     */
    Location lastLocation = null;

    /**
     * Registers this activity with both the GPS and the network provider at zero minimum time and
     * distance, so every fix overwrites lastLocation. Any exception, such as a missing location
     * permission, is printed and swallowed. Not private, so StopClickListener and providerReceiver
     * can call it.
     */
    final void startLocationUpdates() {
        try {
            locationManager = (LocationManager) getSystemService(getApplicationContext().LOCATION_SERVICE);
            // Both providers report to the same listener, so lastLocation holds whichever one
            // answered last, not the more accurate one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ELCCarBookingDetailActivity.this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0, 0,ELCCarBookingDetailActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the camera permission through Dexter. Nothing in this class reacts to a grant or a
     * denial, and when a rationale is due the request simply continues without showing one.
     */
    private void requestCameraPermission() {
      Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response)
                    { }
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response)
                    { }
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                        Log.v("de", "dde");
                    }
                }).check();
    }

    /**
     * Prompts the user to turn GPS on. Only the onChoices callback acts, and it opens the system
     * location settings screen; onChoice does nothing.
     */
    private void showGpsDialog() {
        AlertDialogs.showConfirmDialog(new ChoiceCallback() {
            @Override
            public void onChoice(String choice) { }

            @Override
            public void onChoices(String[] choices) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }, this, getString(R.string.title_attention), getString(R.string.enable_gps));
    }

    /**
     * The position from the list click is used directly as the index into booking.getStops(),
     * which relies on the adapter rows following that order. The dialog shows the stop name and a
     * km field, and StopClickListener sends the entry.
     */
    private void showStopDialog(int position) {
        final Stop stop = booking.getStops().get(position);

        final Dialog dialog = new Dialog(ELCCarBookingDetailActivity.this);
        dialog.setContentView(R.layout.activity_add_km_stop);
        final EditText text = (EditText) dialog.findViewById(R.id.start_text_view);
        final TextView info = (TextView) dialog.findViewById(R.id.stop_name_tv);
        info.setText(stop.getStopName());
        View dialogButton = dialog.findViewById(R.id.buttonStopsContinue);

        // The listener gets the dialog and the position so that UpdateStopCallback can later
        // dismiss the dialog and replace the matching label.
        dialogButton.setOnClickListener(new StopClickListener(this, text, stop, position, dialog));

        // The layout params are copied from the dialog window so that only the width changes; they
        // are applied after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * One layout serves all three kinds of entry and is relabelled by typeOfAlert. That value is
     * compared with the localised notification and faults strings, and any other text is treated
     * as a service. For example, picking the faults label sets the add_faults title, makes the
     * note editable and puts send_fault on the button.
     */
    private void showUtilityDialog(final String typeOfAlert) {
        final Dialog dialog = new Dialog(ELCCarBookingDetailActivity.this);
        dialog.setContentView(R.layout.activity_add_utiltiy);
        final TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
        final EditText liter = (EditText) dialog.findViewById(R.id.utilityET1);
        final TextView tvLiter = (TextView) dialog.findViewById(R.id.utilityTv1);
        final EditText km = (EditText) dialog.findViewById(R.id.utilityET2);
        final TextView tvkm = (TextView) dialog.findViewById(R.id.utilityTv2);
        final EditText note = (EditText) dialog.findViewById(R.id.utilityET3);
        final TextView tvNote = (TextView) dialog.findViewById(R.id.utilityTv3);
        final Button dialogButton = (Button) dialog.findViewById(R.id.buttonStopsContinue);
        int textButton;

        if (typeOfAlert.equals(getResources().getString(R.string.notification))) {
            titleTv.setText(getString(R.string.add_notifications));
            tvLiter.setText(getResources().getString(R.string.notification));
            tvkm.setText(getString(R.string.add_km_liter_km));
            // For notifications the note row is shown as "---" and the field cannot take focus,
            // because createNotificationCar receives no note.
            tvNote.setText("---");
            note.setFocusable(false);
            note.setClickable(false);
            textButton = R.string.send_notification;
        }
        else if (typeOfAlert.equals(getResources().getString(R.string.faults))){
            titleTv.setText(getString(R.string.add_faults));
            tvLiter.setText(getString(R.string.faults));
            tvkm.setText(getString(R.string.add_km_liter_km));
            tvNote.setText(getString(R.string.note));
            note.setFocusable(true);
            note.setClickable(true);
            textButton = R.string.send_fault;
        }
        else {
            titleTv.setText(getString(R.string.add_services));
            tvLiter.setText(getString(R.string.service_type));
            tvkm.setText(getString(R.string.add_km_liter_km));
            tvNote.setText(getString(R.string.note));
            note.setFocusable(true);
            note.setClickable(true);
            textButton = R.string.send_service;
        }
        dialogButton.setText(getText(textButton));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first field and the km field must both be filled in; the note is optional
                // for faults and services.
                if (!liter.getText().toString().isEmpty() && !km.getText().toString().isEmpty()){
                    if (typeOfAlert.equals(getResources().getString(R.string.notification))) {
                        // The km text comes before the first field's text in this call, the same
                        // order the fault and service calls use below.
                        ApiService.getInstance().createNotificationCar(bookingId, km.getText().toString(), liter.getText().toString(),
                                new ResultCallback() {
                                    @Override
                                    public void onSuccess(String info) {
                                        // A refusal keeps the dialog open with the entered text.
                                        if (info.contains("OK")) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.data_ok) , Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                        else
                                            Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                    }
                                    @Override
                                    public void onError(String error) {
                                        // A transport error closes the dialog, so the entered text
                                        // is lost, unlike a refusal returned through onSuccess.
                                        Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                                , ELCCarBookingDetailActivity.this);
                    }
                    else if (typeOfAlert.equals(getResources().getString(R.string.faults))) {
                        ApiService.getInstance().createFaultCar(bookingId, km.getText().toString(), liter.getText().toString(), note.getText().toString(),
                                new ResultCallback() {
                                    @Override
                                    public void onSuccess(String info) {
                                        // A refusal keeps the dialog open with the entered text.
                                        if (info.contains("OK")) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.data_ok) , Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                        else
                                            Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                    }
                                    @Override
                                    public void onError(String error) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                        , ELCCarBookingDetailActivity.this );
                    }
                    else {
                        ApiService.getInstance().createServiceCar(bookingId, km.getText().toString(), liter.getText().toString(), note.getText().toString(),
                                new ResultCallback() {
                                    @Override
                                    public void onSuccess(String info) {
                                        // A refusal keeps the dialog open with the entered text.
                                        if (info.contains("OK")) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.data_ok) , Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                        else
                                            Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                    }
                                    @Override
                                    public void onError(String error) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.server_error) , Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                        , ELCCarBookingDetailActivity.this );
                    }
                }
                else {
                    // The empty-field message is picked with the same typeOfAlert checks as the
                    // labels above.
                    if (typeOfAlert.equals(getResources().getString(R.string.notification)))
                        Toast.makeText(getApplicationContext(), getString(R.string.field_km_notification), Toast.LENGTH_LONG).show();
                    else if (typeOfAlert.equals(getResources().getString(R.string.faults)))
                        Toast.makeText(getApplicationContext(), getString(R.string.field_km_faults), Toast.LENGTH_LONG).show();
                    else Toast.makeText(getApplicationContext(), getString(R.string.field_km_manutenzioni), Toast.LENGTH_LONG).show();
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Called by UpdateStopCallback after the first or the last stop has been saved.
     */
    public void openQrCodeScreen() {
        Intent qrCode = new Intent(this, ELCQrcodeActivity.class);
        startActivity(qrCode);
    }

    /**
     * Sets up the stop list, starts the detail request, checks GPS and permission, starts GPS
     * updates and registers providerReceiver. The detail request runs asynchronously, so the list
     * stays empty until its callback fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elccar_booking_detail);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Requires the launching intent to carry a "bookingId" extra, since every request below
        // uses it.
        bookingId = bundle.getString("bookingId");
        ((Button) findViewById(R.id.utilityButton)).setText(getResources().getString(R.string.utility));
        stopsListView = (NonScrollListView) findViewById(R.id.stopsIdListView);

       // Until the detail request succeeds there is no adapter and so no rows to click.
       stopsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showStopDialog(position);
            }
        });

       requestCameraPermission();
       ApiService.getInstance().getGaldatroCarBookingDetail(bookingId, new ResultCallback() {
            @Override
            public void onSuccess(String info) {
                Log.v("de", "de");
                ResponseParser p = new ResponseParser();
                // ResponseParser turns the raw response into the booking that the stop dialogs and
                // UpdateStopCallback work on.
                booking = p.parseDetail(info);
                TextView plate = findViewById(R.id.plateAndModelLabel);
                plate.setText(booking.getDescription() + "\n" + booking.getCarPlate());
                TextView stops = findViewById(R.id.startAndStopLabel);
                // Shows the first and the last stop names, which needs at least one stop; with a
                // single stop both lines show the same name.
                stops.setText(booking.getStops().get(0).getStopName() + "\n" + booking.getStops().get(booking.getStops().size() - 1).getStopName());
                TextView dateLabel = findViewById(R.id.dateLabel);
                dateLabel.setText(booking.getStartDate() + "\n" + booking.getEndDate());
                // Each label is the stop name and km on two lines, so a stop named Depot at km
                // 1200 shows as "Depot\n1200".
                for (int i = 0; i < booking.getStops().size(); i++)
                    stopLabels.add(booking.getStops().get(i).getStopName() + "\n" + booking.getStops().get(i).getStopKm());

                // The adapter receives the labels and the stop objects together.
                stopsAdapter = new StopListAdapter(getApplicationContext(),
                        stopLabels, booking.getStops());
                stopsListView.setAdapter(stopsAdapter);
                stopsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                Log.v("de", "de");
                Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }, this);

        // If GPS is switched off the user is asked to enable it; the check runs once here and
        // again on each provider change.
        locationManager = (LocationManager) getSystemService(getApplicationContext().LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            showGpsDialog();

        // Request code 888 is the one matched in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 888);
        }
        // Only the GPS provider is registered here. If the permission has not been granted yet,
        // the exception is printed and onRequestPermissionsResult registers again after the grant.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ELCCarBookingDetailActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // providerReceiver acts only on PROVIDERS_CHANGED_ACTION, even though a second action is
        // added to the filter.
        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction("android.intent.action.PROVIDER_CHANGED");
        registerReceiver(providerReceiver, intentFilter);
    }

    /**
     * On every provider change, restarts updates on both providers if GPS is now on, or shows the
     * GPS prompt again if it is off, so each toggle of GPS can raise a new dialog.
     */
    private BroadcastReceiver providerReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                        LocationManager locationManager = null;
                        try {
                            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                startLocationUpdates();
                            }
                            else {
                              showGpsDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

    /**
     * Removes the receiver registered in onCreate and stops location callbacks so they no longer
     * reach this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(providerReceiver);
        locationManager.removeUpdates(this);
    }

    /**
     * Only stores the fix; StopClickListener reads it when a stop's km is saved.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("Latitude", "status");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("Latitude", "enable");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("Latitude", "disable");
    }

    /**
     * Handles only request code 888. On a grant it registers GPS updates again, because the
     * attempt in onCreate may have failed before permission existed. Any other request code is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 888: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ELCCarBookingDetailActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        }
    }

    /**
     * Opens the refuel dialog, where liters and km are both required and sent as numbers rather
     * than as text.
     */
    public void openRefuelAlertView(View view) {
        final Dialog dialog = new Dialog(ELCCarBookingDetailActivity.this);
        dialog.setContentView(R.layout.activity_add_refuel);
        final EditText liter = (EditText) dialog.findViewById(R.id.liter_text_view);
        final EditText km = (EditText) dialog.findViewById(R.id.km_text_view);
        View dialogButton = dialog.findViewById(R.id.buttonStopsContinue);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!liter.getText().toString().isEmpty() && !km.getText().toString().isEmpty()){
                    // A decimal comma is read as a point. Text that Double.valueOf still cannot
                    // parse sends nothing and says so.
                    double literV, kmV;
                    try {
                        // For example, "12,5" becomes "12.5" and then 12.5; a value such as
                        // "12,5,0" still fails to parse and sends nothing.
                        literV = Double.valueOf(liter.getText().toString().replace(',', '.'));
                        kmV = Double.valueOf(km.getText().toString().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.refuel_sent_ko), Toast.LENGTH_LONG).show();
                        return;
                    }
                    ApiService.getInstance().createRefuelInfo(bookingId, literV, kmV, new ResultCallback() {
                        @Override
                        public void onSuccess(String info) {
                            if (info.contains("OK")) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.refuel_sent_ok), Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            }
                            else
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.refuel_sent_ko), Toast.LENGTH_LONG).show();
                        }
                        @Override
                        public void onError(String error) {
                            // Unlike the utility dialogs, a transport error here leaves the dialog
                            // open with its values.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error) , Toast.LENGTH_LONG).show();
                        }
                    }, ELCCarBookingDetailActivity.this );

                }
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.insert_all_field), Toast.LENGTH_LONG).show();
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Offers notification, faults and service as choices. The first element handed to onChoices is
     * passed on as typeOfAlert, and showUtilityDialog compares it with the same three string
     * resources, so these labels and those checks must stay in step.
     */
    public void openUtilityView(View view) {
        AlertDialogs.showThreeButtonChoiceDialog(new ChoiceCallback()
        {
            @Override
            public void onChoice(String choice) { }
            @Override
            public void onChoices(final String[] choices) {
                final String typeOfAlert = choices[0];
                showUtilityDialog(typeOfAlert);
            }
        }, ELCCarBookingDetailActivity.this, getResources().getString(R.string.utility), "", getString(R.string.notification), getString(R.string.faults), getString(R.string.service));
    }

}
