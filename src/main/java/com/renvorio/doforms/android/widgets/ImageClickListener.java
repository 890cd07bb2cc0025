/*
 * Dispatches taps on the image widget's buttons by view id: capture (or its box) starts a capture,
 * select starts a selection, clear asks the tablet form activity to clear the question, and sketch
 * opens the sketch editor on the image file. Each action runs only after the form's listener
 * approves the click, using the same cached question view as the other widget listeners.
 */
package com.renvorio.doforms.android.widgets;

import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;

class ImageClickListener implements View.OnClickListener {
    String imgFilePath;
    final TabletImageWidget imageWidget;
    private static final String TAG = "TabletImageWidget";

    public ImageClickListener(TabletImageWidget imageWidget) {
        this.imageWidget = imageWidget;
        // The sketch path is fixed here, from the folder and answer name the widget holds when the
        // listener is created.
        imgFilePath = imageWidget.instanceFolder + "/" + imageWidget.binaryName;
    }

    @Override
    public void onClick(View v) {
        if(imageWidget.questionView == null) {
            imageWidget.questionView = imageWidget.getQuesionView();
        }
        // Skip the action when the current answer is not valid
        boolean actionPerform = true;
        if(imageWidget.listener != null && imageWidget.questionView != null ) {
            actionPerform = imageWidget.listener.onButtonClicked(imageWidget.questionView);
        }

        if(actionPerform) {

            // This runs for every approved click, including ids that no case below matches.
            imageWidget.activity.getIntent().removeExtra("ImageWidgetLastAction");

            switch (v.getId()) {
                case R.id.captureBox:
                case R.id.capture:
                    imageWidget.captureImage();
                    break;
                case R.id.select:
                    imageWidget.selectImage();
                    break;
                case R.id.clear:
                    if (imageWidget.getContext() instanceof FormEntryTabletActivity) {
                        ((FormEntryTabletActivity) imageWidget.getContext()).clearCurrentQuestion(null);
                    }
                    break;
                case R.id.sketch:
                    final View button = v;
                    // The button stays disabled until the posted task has opened the sketch, so
                    // taps that arrive before then are ignored.
                    button.setEnabled(false);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            imageWidget.openSketch(imgFilePath);
                            button.setEnabled(true);
                        }
                    });

                    break;
            }
        } else {
            Log.d(TAG, "onClick not act due to saving current answer not valid!");
        }
    }
}
