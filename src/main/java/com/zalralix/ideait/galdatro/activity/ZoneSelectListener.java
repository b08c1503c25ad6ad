package com.zalralix.ideait.galdatro.activity;

import android.view.View;
import android.widget.Button;

import com.zalralix.ideait.galdatro.R;

class ZoneSelectListener implements View.OnClickListener {
    final ELCAssetBookingListActivity activity;
    final Button button;

    ZoneSelectListener(ELCAssetBookingListActivity eLCAssetBookingListActivity, Button button2) {
        this.activity = eLCAssetBookingListActivity;
        this.button = button2;
    }

    public void onClick(View view) {
        ELCAssetBookingListActivity eLCAssetBookingListActivity = this.activity;
        eLCAssetBookingListActivity.showZoneChooser(eLCAssetBookingListActivity.zoneNames, true, this.activity.getResources().getString(R.string.select_zone), new ZoneSelectCallback(this));
    }
}
