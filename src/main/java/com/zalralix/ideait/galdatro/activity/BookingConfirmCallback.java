/*
 * Handles the answer to the reservation confirm dialog: a single choice opens the zone plant for
 * the booking's time range, while a multi-choice answer books the site and closes the list dialog.
 */
package com.zalralix.ideait.galdatro.activity;

import app.galdatro.model.Site;

import com.zalralix.ideait.galdatro.helper.ChoiceCallback;

class BookingConfirmCallback implements ChoiceCallback {
    final BookingItemClickListener listener;
    final Site site;

    BookingConfirmCallback(BookingItemClickListener listener, Site site) {
        this.listener = listener;
        this.site = site;
    }

    public void onChoice(String str) {
        this.listener.activity.showZonePlant(this.listener.start, this.listener.end);
    }

    public void onChoices(String[] strArr) {
        // The name comes from the tapped site but the id from the activity's selectedSite;
        // pendingNote holds the tapped site's id, stored just before the dialog opened.
        this.listener.activity.postBooking(this.site.getName(), this.listener.activity.selectedSite.getId(), this.listener.activity.pendingNote, this.listener.start, this.listener.end);
        this.listener.dialog.dismiss();
    }
}
