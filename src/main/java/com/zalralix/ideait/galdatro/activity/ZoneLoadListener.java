package com.zalralix.ideait.galdatro.activity;

import android.view.View;
import android.widget.Button;

import java.util.List;

class ZoneLoadListener implements View.OnClickListener {
    final ELCAssetBookingListActivity activity;
    final List sites;
    final Button siteButton;
    final Button zoneButton;

    ZoneLoadListener(ELCAssetBookingListActivity eLCAssetBookingListActivity, List list, Button button, Button button2) {
        this.activity = eLCAssetBookingListActivity;
        this.sites = list;
        this.siteButton = button;
        this.zoneButton = button2;
    }

    public void onClick(View view) {
        ELCAssetBookingListActivity eLCAssetBookingListActivity = this.activity;
        eLCAssetBookingListActivity.showSiteChooser(this.sites, new ZoneLoadCallback(this));
    }
}
