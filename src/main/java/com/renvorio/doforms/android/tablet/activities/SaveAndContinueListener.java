/*
 * Click handler that calls close(true) only for forms that are not read-only. For read-only forms
 * it only logs that the button is not pressable.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

class SaveAndContinueListener implements OnClickListener {
	private final FormEntryTabletActivity tabletActivity;

	public SaveAndContinueListener(FormEntryTabletActivity context) {
		tabletActivity = context;
	}

	
	@Override
	public void onClick(View v) {
        if (!tabletActivity.isReadOnlyForm()) {
            tabletActivity.close(true);
        } else {
            Log.i("FormEntryTabletActivity", "save_and_continue_in_qv_button click: isPressable=false");
        }
	}
}
