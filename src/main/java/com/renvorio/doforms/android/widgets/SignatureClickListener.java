/*
 * Handles taps on the signature widget. Once the form's listener approves the click, it works out
 * the image file to sketch into and opens the sketch editor on it; otherwise it logs the refusal.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.utilities.AppUtils;

class SignatureClickListener implements View.OnClickListener {

    final TabletSignatureWidget signatureWidget;
    public SignatureClickListener(TabletSignatureWidget signatureWidget) {
        this.signatureWidget = signatureWidget;
    }

    @Override
    public void onClick(View paramView) {
        if(signatureWidget.questionView == null) {
            signatureWidget.questionView = signatureWidget.getQuesionView();
        }
        // Skip the action when the current answer is not valid
        boolean actionPerform = true;
        // The click can be refused only when both the listener and the question view are present.
        if(signatureWidget.listener != null && signatureWidget.questionView != null ) {
            actionPerform = signatureWidget.listener.onButtonClicked(signatureWidget.questionView);
        }

        if(actionPerform) {
            String dstImageFile = signatureWidget.instanceFolder + "/" + signatureWidget.binaryName;
            // With no answer name yet, the folder-plus-name path is replaced by a new media path
            // from AppUtils, built from the instance path and a placeholder file in the instance
            // folder.
            if (signatureWidget.binaryName == null) {
                Context localContext = signatureWidget.getContext();
                String instancePath = signatureWidget.instancePath;
                String tempFile = signatureWidget.instanceFolder + "/no_name.jpg";
                dstImageFile = AppUtils.getNewMediaFilePathForRecord(localContext, "S", instancePath, tempFile, "UNKNOWN_FORM_ID", false);
            }
            signatureWidget.openSketch(dstImageFile);
        } else {
            Log.d("TabletSignatureWidget", "onClick not act due to saving current answer not valid!");
        }
    }
}
