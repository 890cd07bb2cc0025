/*
 * Handles clicks on the update result dialog: the positive button closes the owning activity and
 * the negative button starts the update task again.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;

class ResultDialogListener
  implements DialogInterface.OnClickListener
{
  final UpdateGetDataStatusActivity owner;
  
  public ResultDialogListener(UpdateGetDataStatusActivity paramUpdateGetDataStatusActivity)
  {
    this.owner = paramUpdateGetDataStatusActivity;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; any other button only
    // dismisses the dialog.
    switch (which)
    {
    default: 
      return;
    case -1: 
      this.owner.finish();
      return;
    case -2: 
      break;
    }
    owner.startUpdateTask();
  }
}
