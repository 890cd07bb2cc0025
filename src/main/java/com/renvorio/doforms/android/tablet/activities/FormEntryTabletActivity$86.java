package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.SyncCompleteListener;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils$UserVariables;

import java.util.ArrayList;
import java.util.List;

class FormEntryTabletActivity$86 implements SyncCompleteListener {
    final FormEntryTabletActivity activity;

    public FormEntryTabletActivity$86(FormEntryTabletActivity formEntryTabletActivity) {
        this.activity = formEntryTabletActivity;
    }

    @Override
    public void synchronizationComplete(ArrayList<String> arrayList, List<CustomLayoutUtils$UserVariables> list) {
        String str = (arrayList == null || arrayList.isEmpty()) ? "noVariableToSync" : arrayList.get(0);
        if (str.equals("noVariableToSync") || str.equals("syncSuccessfully")) {
            if (list != null && !list.isEmpty()) {
                for (CustomLayoutUtils$UserVariables userVariables : list) {
                    CustomLayoutUtils.setUserVariableValueVersion(this.activity.getApplicationContext(), userVariables.ID, userVariables.Version);
                    CustomLayoutUtils.setUserVariableChangedFlag(this.activity.getApplicationContext(), userVariables.ID, false);
                }
            }
        }
        // The progress dialog is dismissed whatever the sync outcome, including failure.
        if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }
    }
}
