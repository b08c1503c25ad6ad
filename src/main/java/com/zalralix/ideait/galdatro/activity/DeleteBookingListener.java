/*
 * Click handler on one booking row that asks before deleting it. It keeps the booking's id, its
 * start and end text and its calendar event details without using them itself;
 * DeleteConfirmCallback and DeleteResultCallback read them back through this listener once the
 * user answers.
 */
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

    DeleteBookingListener(ELCAssetBookingListActivity activity, String start, int bookingId, String end, String eventTitle, String eventLocation, String eventDescription, String calendarName) {
        this.activity = activity;
        this.start = start;
        this.bookingId = bookingId;
        this.end = end;
        this.eventTitle = eventTitle;
        this.eventLocation = eventLocation;
        this.eventDescription = eventDescription;
        this.calendarName = calendarName;
    }

    public void onClick(View view) {
        DeleteConfirmCallback deleteConfirmCallback = new DeleteConfirmCallback(this);
        // DeleteConfirmCallback compares the chosen text against ok_button, so the label passed
        // here and the one it checks must stay the same resource.
        AlertDialogs.showThreeButtonDialog(deleteConfirmCallback, this.activity, this.activity.getString(R.string.title_attention), this.activity.getString(R.string.dismiss_add_stop_view), this.activity.getString(R.string.ok_button), this.activity.getString(R.string.annulla_alert), "");
    }
}
