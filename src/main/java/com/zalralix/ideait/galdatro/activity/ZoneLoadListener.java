/*
 * Opens the site chooser like SiteLoadListener, but its ZoneLoadCallback reloads zones on success
 * whatever the activity's assetType.
 */
package com.zalralix.ideait.galdatro.activity;

import android.view.View;
import android.widget.Button;

import java.util.List;

class ZoneLoadListener implements View.OnClickListener {
    final ELCAssetBookingListActivity activity;
    final List sites;
    final Button siteButton;
    final Button zoneButton;

    ZoneLoadListener(ELCAssetBookingListActivity activity, List sites, Button siteButton, Button zoneButton) {
        this.activity = activity;
        this.sites = sites;
        this.siteButton = siteButton;
        this.zoneButton = zoneButton;
    }

    public void onClick(View view) {
        this.activity.showSiteChooser(this.sites, new ZoneLoadCallback(this));
    }
}
