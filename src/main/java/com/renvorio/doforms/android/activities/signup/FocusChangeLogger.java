/*
 * Logs every global focus change on the signup process screen, for diagnosing keyboard and focus
 * problems. Each message names the old and new focused views through the activity's describeView
 * and records whether the window is in touch mode. When focus lands on an EditText, it adds the
 * field's input type in hex, its text length, the default input method, the keyboard configuration
 * and the enabled accessibility services from secure settings. The message and that extra text go
 * to a shared logging helper under the tag "SignupProcessActivity".
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

public final class FocusChangeLogger implements ViewTreeObserver.OnGlobalFocusChangeListener {
	/**
	 * Activity that supplies describeView, the window, resources and content resolver for each log
	 * line.
	 */
	public final SignupProcessActivity processActivity;

	public FocusChangeLogger(SignupProcessActivity activity) {
		processActivity = activity;
	}
    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        StringBuilder msg = new StringBuilder("focus ").append(processActivity.describeView(oldFocus))
                .append(" -> ").append(processActivity.describeView(newFocus)).append(" touchMode=")
                .append(processActivity.getWindow().getDecorView().isInTouchMode());
        // Stays empty unless the new focus is an EditText, so other focus changes, including focus
        // moving to null, log only the base message.
        String extra = "";
        if (newFocus instanceof EditText) {
            EditText edit = (EditText) newFocus;
            StringBuilder info = new StringBuilder();
            Configuration config = processActivity.getResources()
                    .getConfiguration();
            // The input type is written in hex because it is a bit mask of class and flags.
            info.append("inputType=0x")
                    .append(Integer.toHexString(edit.getInputType()))
                    .append(" len=").append(edit.length()).append(" ime=")
                    .append(Settings.Secure.getString(
                    		processActivity.getContentResolver(),
							Settings.Secure.DEFAULT_INPUT_METHOD))
                    .append(" keyboard=").append(config.keyboard)
                    .append(" hardKeyboardHidden=")
                    .append(config.hardKeyboardHidden)
                    .append(" a11y=")
                    .append(Settings.Secure.getString(
									processActivity
											.getContentResolver(),
									Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
            extra = " " + info.toString();
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(msg, extra, "SignupProcessActivity");
    }
}
