/*
 * Same update as SiteLoadCallback but without the assetType check: after the chooser succeeds, the
 * first zone of selectedSite is selected, zoneNames is rebuilt from its zones and siteIndex resets
 * to 0.
 */
package com.zalralix.ideait.galdatro.activity;

import app.galdatro.model.Zone;

import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.util.ArrayList;

class ZoneLoadCallback implements ResultCallback {
    final ZoneLoadListener listener;

    ZoneLoadCallback(ZoneLoadListener listener) {
        this.listener = listener;
    }

    public void onError(String str) {
    }

    public void onSuccess(String str) {
        this.listener.siteButton.setText(this.listener.activity.selectedSite.getName());
        this.listener.activity.zoneNames = new ArrayList();
        // Needs at least one zone; an empty zone list throws here.
        this.listener.activity.selectedZone = this.listener.activity.selectedSite.getZones().get(0);
        for (Zone zone : this.listener.activity.selectedSite.getZones()) {
            this.listener.activity.zoneNames.add(zone.getName());
        }
        this.listener.zoneButton.setText(this.listener.activity.selectedZone.getName());
        this.listener.activity.siteIndex = 0;
    }
}
