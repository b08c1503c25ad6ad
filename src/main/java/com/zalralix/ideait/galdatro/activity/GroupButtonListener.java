/*
 * Opens the group selection list from the change-group dialog and keeps the pressed button so
 * GroupChangeCallback can relabel it with the chosen group.
 */
package com.zalralix.ideait.galdatro.activity;

import android.view.View;
import android.widget.Button;

class GroupButtonListener implements View.OnClickListener {

  final ELCProfileActivity owner;
  final Button button;

  GroupButtonListener(ELCProfileActivity owner, Button button) {
    this.owner = owner;
    this.button = button;
  }

  @Override
  public void onClick(View v) {
    // Uses groupNames filled by openChangeGroup before this dialog opened.
    owner.showSelectionDialog(owner.groupNames, new GroupChangeCallback(this));
  }
}
