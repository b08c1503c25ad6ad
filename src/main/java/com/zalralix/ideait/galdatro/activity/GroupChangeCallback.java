/*
 * Receives the selection dialog's outcome: OK writes the selected group's name on the dialog
 * button, Cancel leaves the label unchanged.
 */
package com.zalralix.ideait.galdatro.activity;

import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

class GroupChangeCallback implements ResultCallback {
  final GroupButtonListener groupButtonListener;

  GroupChangeCallback(GroupButtonListener groupButtonListener) {
    this.groupButtonListener = groupButtonListener;
  }


  @Override
  public void onSuccess(String response) {
    // Reads selectedGroup from the activity, already set when a row was tapped in
    // showSelectionDialog.
    groupButtonListener.button.setText(groupButtonListener.owner.selectedGroup.getItemName());
  }
  @Override
  public void onError(String error) {

  }
}
