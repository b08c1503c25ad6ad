package com.zalralix.ideait.galdatro.activity;

import android.view.View;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;

class DeleteBookingListener implements View.OnClickListener {
    final ELCAssetBookingListActivity activity;
    final String calendarName;
    final int bookingId;
    final String end;
    final String eventDescription;
    final String eventLocation;
    final String eventTitle;
    final String start;

    DeleteBookingListener(ELCAssetBookingListActivity eLCAssetBookingListActivity, String str, int i, String end2, String eventTitle2, String eventLocation2, String eventDescription2, String calendarName2) {
        this.activity = eLCAssetBookingListActivity;
        this.start = str;
        this.bookingId = i;
        this.end = end2;
        this.eventTitle = eventTitle2;
        this.eventLocation = eventLocation2;
        this.eventDescription = eventDescription2;
        this.calendarName = calendarName2;
    }

    public void onClick(View view) {
        DeleteConfirmCallback deleteConfirmCallback = new DeleteConfirmCallback(this);
        ELCAssetBookingListActivity eLCAssetBookingListActivity = this.activity;
        AlertDialogs.showThreeButtonDialog(deleteConfirmCallback, eLCAssetBookingListActivity, eLCAssetBookingListActivity.getString(R.string.title_attention), this.activity.getString(R.string.dismiss_add_stop_view), this.activity.getString(R.string.ok_button), this.activity.getString(R.string.annulla_alert), "");
    }
}
