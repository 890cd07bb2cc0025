package com.renvorio.doforms.android.tablet.activities;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class FormEntryTabletActivity$84$1 implements AdapterView.OnItemClickListener
{
    final FormEntryTabletActivity$84 outer;
    final Dialog menuDialog;
    final TextView[] items;

    public FormEntryTabletActivity$84$1(FormEntryTabletActivity$84 outer, Dialog menuDialog, TextView[] items) {
        this.outer = outer;
        this.menuDialog = menuDialog;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {       
        // The menu dialog is dismissed before the TextView at the same position is passed to
        // owner.clickListener. An out-of-range position or any handler exception is logged, not
        // rethrown.
        try {
            menuDialog.dismiss();
            outer.owner.clickListener.onClick(items[position]);
        }
        catch(Exception e) {
            Log.e("FormEntryTabletActivity",e.toString());
        }
    }
}
