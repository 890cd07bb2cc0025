/*
 * Tablet variant of the signature widget. setAnswer loads the stored signature file into the image
 * view. When editable is true, it exposes the replace and clear buttons and attaches
 * clickListener2 to both the image and the widget itself; otherwise it shows the image with no
 * actions. clearAnswer returns to the empty state with the capture box and sketch button. Clear
 * taps go through the form's listener, then ask the tablet form activity to clear the current
 * question.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;

import java.io.File;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;

public final class TabletSignatureWidget extends org.raltalor.collect.android.widgets.SignatureWidget implements AnswerWidget {
    private static final String loggingTag = "TabletSignatureWidget";

    public TabletSignatureWidget(Context paramContext, String paramString)
    {
        super(paramContext, paramString);
    }
    /**
     * Attached in setAnswer to the image and to the widget itself, but only while editable is
     * true; a null value leaves both without a click action.
     */
    public OnClickListener clickListener2;
    /**
     * Read only by setAnswer, so a change takes effect at the next setAnswer call.
     */
    public boolean editable;
    public int lastIndex;
    public Button captureBox;

	public QuestionView questionView;
	public QuestionView.OnQuestionViewChangeListener listener;

    @Override
    public final void clearAnswer()
    {
        // Resets to the empty layout: no answer name and no image, the capture box and sketch
        // button shown with the sketch label, and bottom line and clear hidden.
        binaryName = null;
        ImageView localImageView = (ImageView)findViewById(R.id.img);
        localImageView.setImageBitmap(null);
        localImageView.setVisibility(View.GONE);
        captureBox.setVisibility(View.VISIBLE);
        sketchButton.setText(getContext().getString(sketchTextId));
        sketchButton.setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_line).setVisibility(View.GONE);
        findViewById(R.id.clear).setVisibility(View.GONE);
    }

    @Override
    public final void refresh()
    {
        // Re-triggers the sketch button, but only while it is enabled.
        if (sketchButton.isEnabled())
            sketchButton.performClick();
    }

    @Override
    public final void setPrompt(FormEntryPrompt paramPrompt)
    {
        removeAllViews();
        super.setPrompt(paramPrompt);
    }

    @Override
    public QuestionView getQuesionView(){
        QuestionView ret = questionView;
        if(ret == null){
            ret = questionView = (QuestionView)this.getParent();
        }
        if(ret == null){
            throw new NullPointerException("Please attach widget to a viewgroup");
        }
        return ret;
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        ImageView localImageView = (ImageView)findViewById(R.id.img);
        localImageView.setImageBitmap(null);
        // The answer name comes from the widget's own prompt field, not the prompt argument. The
        // File below is built before the null check and is used only when a name exists.
        binaryName = this.prompt.getAnswerText();
        File localFile = new File(instanceFolder + "/" + binaryName);

        if (binaryName != null) {
            // Any answer name hides the capture box, even one whose file turns out to be missing.
            captureBox.setVisibility(View.GONE);
            if (localFile.exists()) {
                sketchButton.setText(getContext().getString(replaceTextId));
                if(editable) {
                    sketchButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.bottom_line).setVisibility(View.GONE);
                    // The clear handler is attached only when the clear view is a Button;
                    // otherwise that view is left as it is.
                    if (findViewById(R.id.clear) instanceof Button) {
                        Button localButton2 = (Button)findViewById(R.id.clear);
                        localButton2.setVisibility(View.VISIBLE);
                        localButton2.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View paramAnonymousView) {
                                Log.i(TabletSignatureWidget.loggingTag, "onClick " + paramAnonymousView);
                                if(questionView == null) {
                                    questionView = getQuesionView();
                                }
                                // Skip the action when the current answer is not valid
                                boolean actionPerform = true;
                                if(listener != null && questionView != null ) {
                                    actionPerform = listener.onButtonClicked(questionView);
                                }

                                if(actionPerform) {
                                    if (TabletSignatureWidget.this.getContext() instanceof FormEntryTabletActivity) {
                                        ((FormEntryTabletActivity)TabletSignatureWidget.this.getContext()).clearCurrentQuestion(null);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // When not editable, there is no sketch button and the bottom line takes its
                    // place.
                    sketchButton.setVisibility(View.GONE);
                    findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                }

                // The image is shown regardless of the editable flag; only its click action
                // depends on it.
                Bitmap bitmap = loadScaledBitmap(localFile.getPath());
                localImageView.setVisibility(View.VISIBLE);
                localImageView.setImageBitmap(bitmap);
                if(editable) {
                    localImageView.setOnClickListener(clickListener2);
                    setOnClickListener(clickListener2);
                } else {
                    localImageView.setOnClickListener(null);
                    setOnClickListener(null);
                }
            } else {
                // A name whose file is missing is dropped, and the image stays empty.
                binaryName = null;
            }
        } else {
            sketchButton.setText(getContext().getString(sketchTextId));
            captureBox.setVisibility(View.VISIBLE);
            findViewById(R.id.clear).setVisibility(View.GONE);
        }

        View clear = findViewById(R.id.clear);
        // A visible clear button gets no left margin and half the shading padding on its right,
        // truncated to whole pixels.
        if (clear.getVisibility() == View.VISIBLE){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) clear.getLayoutParams();
            params.leftMargin = 0;
            int rightMargin = (int) getResources().getDimension(R.dimen.shading_half_padding);
            params.rightMargin = rightMargin;
        }

        // The bottom line is shown exactly when clear and sketch are both hidden and hidden
        // otherwise, overriding the earlier settings.
        if (findViewById(R.id.clear).getVisibility() == View.GONE && findViewById(R.id.sketch).getVisibility() == View.GONE){
            if (findViewById(R.id.bottom_line) != null){
                findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.bottom_line).setVisibility(View.GONE);
        }

        invalidate();
    }

    @Override
    public void setReadOnly(boolean b) {

    }
}
