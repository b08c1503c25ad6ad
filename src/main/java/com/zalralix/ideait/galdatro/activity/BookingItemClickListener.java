/*
 * Turns a tap on a site row of the booking list dialog into a reservation request: it records the
 * site's id on the activity, then opens a confirm dialog whose BookingConfirmCallback reads this
 * listener's start, end and dialog when the user answers.
 */
package com.zalralix.ideait.galdatro.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import app.ui.adapter.GateListAdapter;
import app.galdatro.model.Site;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;

class BookingItemClickListener implements AdapterView.OnItemClickListener {
    final ELCAssetBookingListActivity activity;
    final GateListAdapter bookingAdapter;
    final String end;
    final Dialog dialog;
    final String start;

    BookingItemClickListener(ELCAssetBookingListActivity activity, GateListAdapter bookingAdapter, String start, String end, Dialog dialog) {
        this.activity = activity;
        this.bookingAdapter = bookingAdapter;
        this.start = start;
        this.end = end;
        this.dialog = dialog;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Site site = this.bookingAdapter.getItem(position);
        // Stored before the dialog opens, because BookingConfirmCallback reads pendingNote from
        // the activity only once the user confirms.
        this.activity.pendingNote = site.getId();
        BookingConfirmCallback bookingConfirmCallback = new BookingConfirmCallback(this, site);
        // Title and subtitle come from string resources; the outcome arrives later through the
        // callback, not as a return value.
        AlertDialogs.showConfirmDialog(bookingConfirmCallback, this.activity, this.activity.getResources().getString(R.string.title_confirm_reservation), this.activity.getResources().getString(R.string.booking_confirmation_subtitle));
    }
}
