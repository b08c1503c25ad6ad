/*
 * Refreshes the booking screen after the site chooser succeeds: the site button shows the
 * activity's selectedSite, and unless assetType is "site" the first zone becomes selected,
 * zoneNames is refilled and the zone button shows that zone.
 */
package com.zalralix.ideait.galdatro.activity;

import app.galdatro.model.Zone;

import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.util.ArrayList;

class SiteLoadCallback implements ResultCallback {
    final SiteLoadListener listener;

    SiteLoadCallback(SiteLoadListener listener) {
        this.listener = listener;
    }

    public void onError(String str) {
    }

    public void onSuccess(String str) {
        this.listener.siteButton.setText(this.listener.activity.selectedSite.getName());
        this.listener.activity.zoneNames = new ArrayList();
        // For "site" assets zoneNames stays the new empty list, so a later zone chooser lists
        // nothing; a site with no zones would throw at get(0).
        if (!this.listener.activity.assetType.equals("site")) {
            this.listener.activity.selectedZone = this.listener.activity.selectedSite.getZones().get(0);
            for (Zone zone : this.listener.activity.selectedSite.getZones()) {
                this.listener.activity.zoneNames.add(zone.getName());
            }
            this.listener.zoneButton.setText(this.listener.activity.selectedZone.getName());
            this.listener.activity.siteIndex = 0;
        }
    }
}
