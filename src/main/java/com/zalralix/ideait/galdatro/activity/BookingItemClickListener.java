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

    BookingItemClickListener(ELCAssetBookingListActivity eLCAssetBookingListActivity, GateListAdapter gateListAdapter, String start2, String end2, Dialog dialog2) {
        this.activity = eLCAssetBookingListActivity;
        this.bookingAdapter = gateListAdapter;
        this.start = start2;
        this.end = end2;
        this.dialog = dialog2;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        Site site = this.bookingAdapter.getItem(i);
        this.activity.pendingNote = site.getId();
        BookingConfirmCallback bookingConfirmCallback = new BookingConfirmCallback(this, site);
        ELCAssetBookingListActivity eLCAssetBookingListActivity = this.activity;
        AlertDialogs.showConfirmDialog(bookingConfirmCallback, eLCAssetBookingListActivity, eLCAssetBookingListActivity.getResources().getString(R.string.title_confirm_reservation), this.activity.getResources().getString(R.string.booking_confirmation_subtitle));
    }
}
