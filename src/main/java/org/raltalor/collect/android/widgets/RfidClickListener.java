/*
 * Handles taps on an RFID widget's action button and drives tag reading through the hosting
 * FormEntryActivity. The question's tree element chooses the mode. In single-scan mode every
 * accepted tap requests one inventory read. In continuous mode the same button toggles: a tap
 * while the activity's isRfidRunning flag is set stops the scan and restores the scan label.
 * Otherwise a tap starts a timed inventory and relabels the button to stop. Before any read
 * starts, the widget's change listener may veto it. The activity's rfidWidget and isRfidRunning
 * fields are the state shared between taps.
 */
package org.raltalor.collect.android.widgets;

import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.TextUtils2;
import com.obrovik.usdk.RFIDSDKManager;

import org.raltalor.collect.android.activities.FormEntryActivity;

class RfidClickListener implements View.OnClickListener {
    /**
     * The widget whose question, button and listener this click acts on. Its context must be a
     * FormEntryActivity, because it is cast to one.
     */
    final RfidWidget widget;

    public RfidClickListener(RfidWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onClick(View view) {
        // Read on every click, so the mode follows the current question's tree element.
        boolean bSingleScan = widget.questionView.getFormEntryPrompt().mTreeElement.isRfidSingleScan();
        if (!bSingleScan) {
            FormEntryActivity activity = (FormEntryActivity) widget.getContext();
            Log.d("FormEntryActivity", "isRfidRunning " + activity.isRfidRunning);
            if (activity.isRfidRunning) {
                // A continuous scan is running: this click stops it
                ((FormEntryActivity) widget.getContext()).stopRfidScan();
                widget.actionButton.setText(widget.getContext().getString(R.string.rfid_scan));
                return;
            }
        }
        // With no enabled listener the read goes ahead. A listener returning false cancels it, and
        // the log treats that as the current answer failing to save.
        boolean ok = true;
        if (widget.listenerEnabled && widget.changeListener != null) {
            ok = widget.changeListener.onButtonClicked(widget.questionView);
        }
        if (ok) {
            // In continuous mode the label flips to stop, so the next tap takes the stop branch
            // above.
            if (!bSingleScan)
                widget.actionButton.setText(widget.getContext().getString(R.string.rfid_stop));
            FormEntryActivity activity = (FormEntryActivity) widget.getContext();
            // Records which widget started the read and marks scanning as running. The
            // isRfidRunning check above reads this on the next tap.
            activity.rfidWidget = widget;
            activity.isRfidRunning = true;
            Log.d("FormEntryActivity",
                    TextUtils2.buildStringWithFlag("readTag bSingleScan:", ", mRFIDWidget:", bSingleScan)
                    .append(activity.rfidWidget).toString());
            if (bSingleScan) {
                Log.d("FormEntryActivity", "readTag inventorySingle");
                RFIDSDKManager.getInstance().getRfidManager().inventorySingle();
            } else {
                Log.d("FormEntryActivity", "readTag startInventoryWithTimeout");
                // The call's return value is only logged.
                android.device.StringHelpers.logDebugValueFirst(RFIDSDKManager.getInstance().getRfidManager().startInventoryWithTimeout(300),
                        "readTag startInventoryWithTimeout result:", "FormEntryActivity");
            }
        } else {
            Log.d("H", "onClick not act due to saving current answer not valid!");
        }
    }
}
