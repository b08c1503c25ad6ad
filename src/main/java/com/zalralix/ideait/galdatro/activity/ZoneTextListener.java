/*
 * Click handler that opens the zone chooser over the activity's current zoneNames, titled
 * select_zone, with ZoneTextCallback relabelling this button after a choice.
 */
package com.zalralix.ideait.galdatro.activity;

import android.view.View;
import android.widget.Button;

import com.zalralix.ideait.galdatro.R;

class ZoneTextListener implements View.OnClickListener {
    final ELCAssetBookingListActivity activity;
    final Button button;

    ZoneTextListener(ELCAssetBookingListActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    public void onClick(View view) {
        this.activity.showZoneChooser(this.activity.zoneNames, true, this.activity.getResources().getString(R.string.select_zone), new ZoneTextCallback(this));
    }
}
