/*
 * Applies a successful stop update locally: it stores the km and coordinates in the Stop,
 * refreshes that stop's list label, closes the dialog, and opens the QR screen for the first or
 * last stop.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

class UpdateStopCallback implements ResultCallback {

     final StopClickListener listener;
     final double latitude;
     final double longitude;

    UpdateStopCallback(StopClickListener listener,
        double latitude,
        double longitude) {

        this.listener = listener;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void onSuccess(String info) {
        if (info.contains("OK")) {
            listener.stop.setStopKm(listener.text.getText().toString());
            listener.stop.setLatitude(latitude);
            listener.stop.setLongitude(longitude);
            listener.activity.booking.getStops().set(listener.stopIndex, listener.stop);
            listener.activity.stopLabels.set(listener.stopIndex, listener.stop.getStopName() + "\n" + listener.stop.getStopKm());

            listener.activity.stopsAdapter.setNames(listener.activity.stopLabels);
            listener.activity.stopsAdapter.notifyDataSetChanged();
            listener.dialog.dismiss();

            // With five stops, indices 0 and 4 open the QR screen; with one stop, index 0 is both
            // first and last.
            if (listener.stopIndex == 0 ||
                listener.stopIndex == listener.activity.booking.getStops().size() - 1) {

                listener.activity.openQrCodeScreen();
            }
        }
    }

    /**
     * A failure leaves the dialog open and the stop unchanged.
     */
    @Override
    public void onError(String error) {
    }
}
