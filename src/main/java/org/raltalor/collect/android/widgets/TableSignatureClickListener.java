/*
 * Handles taps on a signature table cell by opening the sketch screen on its signature file. It
 * reads and updates the widget's question view, change listener, binary name, edit flag and
 * instance paths directly. A tap first passes the same change-listener check as the other table
 * widgets.
 */
package org.raltalor.collect.android.widgets;

import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.utilities.AppUtils;

class TableSignatureClickListener implements View.OnClickListener {

	final TableSignatureWidget signatureWidget;

	public TableSignatureClickListener(TableSignatureWidget signatureWidgetContext) {
		signatureWidget = signatureWidgetContext;
	}

	@Override
	public void onClick(View v) {
		if (signatureWidget.questionView == null) {
			signatureWidget.questionView = signatureWidget.getQuesionView();
		}
		// the change listener may block the click while the current answer is not valid
		boolean proceed = true;
		if (signatureWidget.changeListener != null && signatureWidget.questionView != null) {
			proceed = signatureWidget.changeListener.onButtonClicked(signatureWidget.questionView);
		}
		if (!proceed) {
			Log.d("TableSignatureWidget", "onClick not act due to saving current answer not valid!");
			return;
		}

		// The button is disabled for the duration of openSketch and then enabled again.
		v.setEnabled(false);
		String imgFilePath = signatureWidget.instanceFolder + "/" + signatureWidget.binaryName;
		// With no answer, a new media file path with the "S" prefix is requested for this record.
		if (signatureWidget.binaryName == null) {
			imgFilePath = AppUtils.instance.getNewMediaFilePathForRecord(signatureWidget.getContext(), "S", signatureWidget.instancePath, signatureWidget.instanceFolder + "/no_name.jpg", "UNKNOWN_FORM_ID",
			        false);
		}
		// A blank signature always opens for drawing; an existing one reopens only when edit
		// controls are shown.
		if (signatureWidget.showEditControls || signatureWidget.binaryName == null) {
			signatureWidget.openSketch(imgFilePath);
		}
		v.setEnabled(true);
	}

}
