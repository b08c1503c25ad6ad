/*
 * Runs the action chosen in the per-booking dialog that BookingClickListener opens. It reaches the
 * activity through that listener's owner. Delete sends a server request whose outcome
 * DeleteBookingCallback handles. Share hands the booking to the activity's shareBooking.
 */
package com.zalralix.ideait.galdatro.activity;

import android.widget.Toast;

import app.galdatro.model.AssetBooking;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.client.ApiService;

/**
 * Holds the creating listener and the tapped booking, so DeleteBookingCallback can later reach
 * both through this object.
 */
class BookingActionListener implements ChoiceCallback {
  final BookingClickListener clickListener;
  final AssetBooking booking;

  BookingActionListener(BookingClickListener clickListener, AssetBooking booking) {
    this.clickListener = clickListener;
    this.booking = booking;
  }

  /**
   * Dispatches on values[0] by comparing it with the localized Delete and Share labels; any other
   * value, including the empty third button, does nothing.
   */
  @Override
  public void onChoices(String[] values) {
    if (values[0].equals(clickListener.owner.getResources().getString(R.string.delete))) {
      // Deletion is sent only when the owner's isDateNotToday check passes for the booking's start
      // date; otherwise a toast explains it cannot be deleted and no request is made.
      if (clickListener.owner.isDateNotToday(booking.getStartDate())) {
        ApiService.getInstance().deleteUserBooking(booking.getBookingId(), new DeleteBookingCallback(this), clickListener.owner);
      } else {
        Toast.makeText(clickListener.owner.getApplicationContext(), clickListener.owner.getString(R.string.unable_delete_booking), Toast.LENGTH_LONG).show();
      }
    }else if (values[0].equals(clickListener.owner.getResources().getString(R.string.share))) {
      clickListener.owner.shareBooking(booking);
    }
  }

  /**
   * Left empty: only onChoices acts on this dialog's result.
   */
  @Override
  public void onChoice(String value) {

  }

}
