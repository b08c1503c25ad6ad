/*
 * Opens a delete/share dialog when a row of the profile's booking list is tapped. Each tap builds
 * a new BookingActionListener for that row's booking, which then carries out the choice.
 */
package com.zalralix.ideait.galdatro.activity;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import app.galdatro.model.AssetBooking;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;

class BookingClickListener implements AdapterView.OnItemClickListener {

  final ELCProfileActivity owner;

  BookingClickListener(ELCProfileActivity owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
Log.v("de","de");
    // The position indexes visibleBookings, the list the adapter currently shows, so rows still
    // map to the right booking after the date filter has replaced that list.
    AssetBooking booking = owner.visibleBookings.get(position);
    ChoiceCallback choiceCallback = new BookingActionListener(this, booking);
    // The third button label is empty, so only Delete and Share lead to an action in
    // BookingActionListener.
    AlertDialogs.showThreeButtonDialog(choiceCallback, owner, owner.getResources().getString(R.string.booking_operation_title), owner.getResources().getString(R.string.book_delete_share), owner.getResources().getString(R.string.delete), owner.getResources().getString(R.string.share),"");
  }
}
