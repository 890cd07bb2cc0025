/*
 * Click handler that starts the ServerPreferences activity with an explicit intent, without
 * finishing the form entry activity.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.content.Intent;
import android.view.View;

import org.raltalor.collect.android.preferences.ServerPreferences;

class ServerPreferencesClickListener implements View.OnClickListener {

	private final FormEntryTabletActivity tabletActivity;

	ServerPreferencesClickListener(FormEntryTabletActivity tabletActivity) {
		this.tabletActivity = tabletActivity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(tabletActivity, ServerPreferences.class);
		tabletActivity.startActivity(i);
	}
}
