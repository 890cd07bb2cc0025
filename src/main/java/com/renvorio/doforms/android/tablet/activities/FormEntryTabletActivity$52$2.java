package com.renvorio.doforms.android.tablet.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.doFormsEditText;
import com.renvorio.doforms.android.views.doFormsLinearLayout;

import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.widgets.LookupWidget$Action;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

/**
 * Editor action listener for question text fields. Returning true consumes the action; returning
 * false lets the default editor handling run.
 */
class FormEntryTabletActivity$52$2 implements TextView.OnEditorActionListener {
    final FormEntryTabletActivity$52 parent;
    final org.raltalor.collect.android.views.b_2 questionView;
    final TextView textView;

    public FormEntryTabletActivity$52$2(FormEntryTabletActivity$52 parent, org.raltalor.collect.android.views.b_2 questionView, TextView textView) {
        this.parent = parent;
        this.questionView = questionView;
        this.textView = textView;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = true;
        boolean keyboardFirst = false;
        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("OnQuestionViewChangeListener onEditorAction view:").append(v).append(": actionId:").append(actionId).append(" : event:").append(event).append(", bIsFlipping: ").append(this.parent.activity.hasError).append(", mbSingleWidget: "), this.parent.activity.a0, "FormEntryTabletActivity");
        if (v instanceof doFormsAutoCompleteTextView) {
            boolean isLandscape = false;
            Configuration config = this.parent.activity.getResources().getConfiguration();
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE.
            if (config.orientation == 2) {
                isLandscape = true;
            }
            // Action 0 is ACTION_DOWN and key code 66 is KEYCODE_ENTER. In landscape, Enter on a
            // lookup field whose widget reports o() is handled like a Next action.
            if (event != null && event.getAction() == 0 && event.getKeyCode() == 66 && ((doFormsAutoCompleteTextView) v).getLookupWidget() != null && ((doFormsAutoCompleteTextView) v).getLookupWidget().o() && isLandscape) {
                keyboardFirst = true;
            }
            android.device.a.x("OnQuestionViewChangeListener onEditorAction keyboard first: ", "FormEntryTabletActivity", keyboardFirst);
        }
        // actionId 5 is EditorInfo.IME_ACTION_NEXT.
        if (actionId == 5 || keyboardFirst) {
            // When a0 is set, the keyboard stays up and the action is not consumed.
            boolean bIsHideKeyboard = !this.parent.activity.a0;
            if (bIsHideKeyboard) {
                if (this.questionView != null) {
                    Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditorAction , questionView.getFormIndex():" + this.questionView.getFormIndex() + ", questionView.getWidgetClass():" + this.questionView.getWidgetClass());
                    FormIndex qIndex = this.questionView.getFormIndex();
                } else if (this.textView != null) {
                    Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditorAction , view:" + this.textView);
                    FormIndex qIndex2 = ((doFormsEditText) this.textView).getFormIndex();
                }
                Log.d("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditorAction hide keyboard ");
                ((InputMethodManager) this.parent.activity.getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
                this.parent.hideMenuPopup();
                View mWidgetCon = this.parent.activity.findViewById(R.id.inside_widget_container);
                doFormsLinearLayout mLayoutWidgetCon = (doFormsLinearLayout) mWidgetCon;
                View currFocus = mLayoutWidgetCon.getCurrentFocus();
                Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditorAction currFocus:" + currFocus);
                // After the keyboard is hidden, a focused lookup field has its dropdown resized
                // and is sent KEYBOARD_DONE.
                if (currFocus instanceof doFormsAutoCompleteTextView) {
                    doFormsAutoCompleteTextView currFocuAuto = (doFormsAutoCompleteTextView) currFocus;
                    this.parent.resizeDropDownHeight(currFocuAuto);
                    if (currFocuAuto.getLookupWidget() != null) {
                        currFocuAuto.getLookupWidget().u(LookupWidget$Action.KEYBOARD_DONE);
                    }
                }
            } else {
                ret = false;
            }
        } else {
            // Hardware scanners deliver the scanned data followed by an Enter key
            if (event != null && event.getAction() == 0 && event.getKeyCode() == 66) {
                String sBarCodeDeviceName = Build.BRAND;
                // KEYENCE is compared in upper case, and the other brands are compared with exact
                // case. XT30 is matched on the model, not the brand.
                if ("Honeywell".equals(sBarCodeDeviceName) || "XT30".equals(Build.MODEL) || "AML".equals(sBarCodeDeviceName) || "KEYENCE".equals(sBarCodeDeviceName.toUpperCase()) || "Datalogic".equals(sBarCodeDeviceName) || "AMobile".equals(sBarCodeDeviceName)) {
                    String strRFIDTag = this.textView.getText().toString();
                    android.device.a.v("OnQuestionViewChangeListener onEditorAction RFID reader: ", strRFIDTag, "FormEntryTabletActivity");
                    // If W0 accepts the text, it is delivered as a SCAN_RESULT through
                    // onActivityResult with request code 2 and result -1 (RESULT_OK). The field is
                    // cleared before delivery so the raw text does not remain. Rejected text is
                    // simply cleared.
                    if (this.parent.activity.W0(strRFIDTag)) {
                        Intent intent = com.obvovan.ptouch.sdk.printdemo.a.d("SCAN_RESULT", strRFIDTag);
                        this.parent.activity.setResult(-1, intent);
                        this.textView.setText("");
                        this.parent.activity.onActivityResult(2, -1, intent);
                        org.elrovex.form.api.c_2 m = this.parent.activity.x;
                        FormIndex index = m.b;
                        // The keyboard stays open unless the current question has isHideKeyboard
                        // set.
                        boolean isNoHideKeyboard = !m.l(index).e.isHideKeyboard();
                        this.parent.activity.jumpToIndexWithFlag(index, 10, isNoHideKeyboard);
                    } else {
                        Log.e("FormEntryTabletActivity", "onEditorAction Honeywell failed data str:" + strRFIDTag + " --> replace with empty");
                        this.textView.setText("");
                    }
                }
            }
            // Enter keys from other devices, and all other actions, are never consumed.
            ret = false;
        }
        android.device.a.x("OnQuestionViewChangeListener onEditorAction END ret:", "FormEntryTabletActivity", ret);
        return ret;
    }
}
