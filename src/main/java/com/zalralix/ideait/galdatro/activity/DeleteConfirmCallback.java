/*
 * Acts on the delete dialog's answer: only the OK label leads anywhere, and then the booking is
 * deleted on the server only if its start is not today; otherwise a long toast refuses.
 */
package com.zalralix.ideait.galdatro.activity;

import android.widget.Toast;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.client.ApiService;

class DeleteConfirmCallback implements ChoiceCallback {
    final DeleteBookingListener listener;

    DeleteConfirmCallback(DeleteBookingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChoice(String str) {
    }

    public void onChoices(String[] choices) {
        // Any other first entry, such as the cancel label, does nothing; an empty array would
        // throw here.
        if (choices[0].equals(this.listener.activity.getString(R.string.ok_button))) {
            if (this.listener.activity.isDateNotToday(this.listener.start)) {
                // The id is sent as text; DeleteResultCallback handles the dialog and calendar
                // once the server succeeds.
                ApiService.getInstance().deleteUserBooking(String.valueOf(this.listener.bookingId), new DeleteResultCallback(this), this.listener.activity);
            } else {
                Toast.makeText(this.listener.activity.getApplicationContext(), this.listener.activity.getString(R.string.unable_delete_booking), Toast.LENGTH_LONG).show();
            }
        }
    }
}
