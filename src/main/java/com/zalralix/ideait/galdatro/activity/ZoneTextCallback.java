/*
 * Relabels the listener's button with selectedZone's name once the zone chooser reports success;
 * errors leave it unchanged.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

class ZoneTextCallback implements ResultCallback {
    final ZoneTextListener listener;

    ZoneTextCallback(ZoneTextListener listener) {
        this.listener = listener;
    }

    public void onError(String str) {
    }

    public void onSuccess(String str) {
        this.listener.button.setText(this.listener.activity.selectedZone.getName());
    }
}
