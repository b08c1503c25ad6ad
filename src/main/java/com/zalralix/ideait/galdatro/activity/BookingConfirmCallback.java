package com.zalralix.ideait.galdatro.activity;

import app.galdatro.model.Site;

import com.zalralix.ideait.galdatro.helper.ChoiceCallback;

class BookingConfirmCallback implements ChoiceCallback {
    final BookingItemClickListener listener;
    final Site site;

    BookingConfirmCallback(BookingItemClickListener bookingItemClickListener, Site site2) {
        this.listener = bookingItemClickListener;
        this.site = site2;
    }

    public void onChoice(String str) {
        this.listener.activity.showZonePlant(this.listener.start, this.listener.end);
    }

    public void onChoices(String[] strArr) {
        ELCAssetBookingListActivity eLCAssetBookingListActivity = this.listener.activity;
        String name = this.site.getName();
        String id = this.listener.activity.selectedSite.getId();
        ELCAssetBookingListActivity eLCAssetBookingListActivity2 = this.listener.activity;
        BookingItemClickListener bookingItemClickListener = this.listener;
        eLCAssetBookingListActivity.postBooking(name, id, eLCAssetBookingListActivity2.pendingNote, bookingItemClickListener.start, bookingItemClickListener.end);
        this.listener.dialog.dismiss();
    }
}
