/*
 * Finishes a server-side booking deletion: on success it closes the activity's dialog, removes the
 * matching calendar events and reloads the booking list; an error does nothing.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

class DeleteResultCallback implements ResultCallback {
    final DeleteConfirmCallback confirm;

    DeleteResultCallback(DeleteConfirmCallback confirm) {
        this.confirm = confirm;
    }

    public void onError(String str) {
    }

    public void onSuccess(String str) {
        this.confirm.listener.activity.dialog.dismiss();
        // "dd-MM-yyyy HH:mm" becomes "dd-MM-yyyyTHH:mm", the text deleteReservationEvents parses
        String startText = this.confirm.listener.start.replace(" ", "T");
        String endText = this.confirm.listener.end.replace(" ", "T");
        this.confirm.listener.activity.deleteReservationEvents(this.confirm.listener.eventTitle, this.confirm.listener.eventLocation, this.confirm.listener.eventDescription, this.confirm.listener.calendarName, startText, endText);
        // Runs last, so the list is fetched after the server has already dropped the booking.
        this.confirm.listener.activity.loadBookings(null);
    }
}
