/*
 * Handles the save button of a stop dialog: it requires km text, takes coordinates from the
 * activity's stored fix, and posts the route step, with UpdateStopCallback applying the result.
 */
package com.zalralix.ideait.galdatro.activity;

import android.app.Dialog;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.galdatro.model.Stop;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.client.ApiService;

/**
 * Holds the activity, dialog, field, stop and index that UpdateStopCallback needs after the reply.
 */
class StopClickListener implements View.OnClickListener {

    final ELCCarBookingDetailActivity activity;
    final EditText text;
    final Stop stop;
    final int stopIndex;
    final Dialog dialog;

    StopClickListener(ELCCarBookingDetailActivity activity,
        EditText text,
        Stop stop,
        int stopIndex,
        Dialog dialog) {

        this.activity = activity;
        this.text = text;
        this.stop = stop;
        this.stopIndex = stopIndex;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        double latitude;
        double longitude;
        // -1, -1 is what gets sent when no fix is available.
        latitude = -1;
        longitude = -1;

        if (!text.getText().toString().isEmpty()) {
            Location loc = activity.lastLocation;
            if (loc == null) {
                // With no stored fix, calls startLocationUpdates up to ten times, stopping early
                // if lastLocation becomes set; on this path the coordinates sent stay -1, -1.
                for(int i=0; activity.lastLocation == null && i<10; i++) {
                    activity.startLocationUpdates();
                }
            }
            else {
                latitude = loc.getLatitude();
                longitude = activity.lastLocation.getLongitude();
            }
            ApiService.getInstance().updateBookingRouteStep(stop.getStopId(), activity.bookingId, stop.getStopName(), latitude, longitude, text.getText().toString(),
                new UpdateStopCallback(this, latitude, longitude), activity);
        } else {
            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.post_km_stop_server_error), Toast.LENGTH_LONG).show();
        }
    }
}
