/*
 * Completes a booking deletion started by BookingActionListener. It reads the booking and the
 * activity through that listener and its BookingClickListener.
 */
package com.zalralix.ideait.galdatro.activity;

import android.util.Log;
import android.widget.Toast;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

/**
 * After a delete, removes the matching calendar events and reloads the profile. On error nothing
 * changes and a server error is shown.
 */
class DeleteBookingCallback implements ResultCallback {
  /**
   * The only link to the booking and to the activity; both are reached through this listener's
   * fields.
   */
  final BookingActionListener actionListener;

  DeleteBookingCallback(BookingActionListener actionListener) {
    this.actionListener = actionListener;
  }

  @Override
  public void onSuccess(String response) {
    // The gate, asset type, site, zone and start and end dates are passed to the activity, which
    // uses them to find the calendar events to remove.
    actionListener.clickListener.owner.deleteReservationEvents(actionListener.booking.getGateDescription(), actionListener.booking.getAssetType(), actionListener.booking.getSite(), actionListener.booking.getZone(), actionListener.booking.getStartDate(), actionListener.booking.getEndDate());
    // Reloading rebuilds bookings and visibleBookings and sets a new adapter, so the deleted row
    // disappears and any date filter is cleared.
    actionListener.clickListener.owner.loadProfile();
  }
  @Override
  public void onError(String error) {
    // The response text is not inspected here; every error path gives the same generic toast.
    Log.v("dede","dede");
    Toast.makeText(actionListener.clickListener.owner.getApplicationContext(), actionListener.clickListener.owner.getString(R.string.server_error), Toast.LENGTH_LONG).show();
  }
}
