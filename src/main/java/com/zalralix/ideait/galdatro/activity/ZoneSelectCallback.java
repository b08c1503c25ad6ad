/*
 * After the zone chooser succeeds, sets the button to the name of whichever zone the activity
 * holds as selectedZone at that moment.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

class ZoneSelectCallback implements ResultCallback {
    final ZoneSelectListener listener;

    ZoneSelectCallback(ZoneSelectListener listener) {
        this.listener = listener;
    }

    public void onError(String str) {
    }

    public void onSuccess(String str) {
        this.listener.button.setText(this.listener.activity.selectedZone.getName());
    }
}
