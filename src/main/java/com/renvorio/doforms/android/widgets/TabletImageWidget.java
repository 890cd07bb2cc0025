/*
 * Tablet variant of the image question widget. setAnswer rebuilds the button row from the prompt's
 * select, sketch and edit permissions and from the stored answer file. When that file exists and
 * decodes, it shows a thumbnail that opens the image on tap, and it relabels capture or select as
 * replace according to the last recorded action. clearAnswer and setAnswer both end in
 * adjustButtonMargins, which sets left margins for the buttons that remain visible. captureBox
 * must be set before setAnswer, and listener gates thumbnail taps the same way the click listeners
 * do.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;

import java.io.File;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;

public final class TabletImageWidget extends org.raltalor.collect.android.widgets.ImageWidget implements AnswerWidget {

    public QuestionView questionView;
    public static final int defaultValue = 0;

    public QuestionView.OnQuestionViewChangeListener listener;
    public Button captureBox;

    public TabletImageWidget(Context paramContext, String paramString)
    {
        super(paramContext, paramString);
    }

    /**
     * Picks one of three layouts. When sketch is the only visible button, it loses its left
     * margin. When select is the first visible button, it loses its left margin. When select
     * follows a visible capture button, it gets the shading padding. Any other combination leaves
     * margins unchanged.
     */
    public final void adjustButtonMargins(){
        View captureButton = findViewById(R.id.capture);
        View chooseButton = findViewById(R.id.select);
        View clearButton = findViewById(R.id.clear);
        View sketchButton = findViewById(R.id.sketch);
        if (captureButton.getVisibility() == View.GONE && clearButton.getVisibility() == View.GONE
                && chooseButton.getVisibility() == View.GONE && sketchButton.getVisibility() == View.VISIBLE){
            ((LinearLayout.LayoutParams)sketchButton.getLayoutParams()).leftMargin = 0;

        } else if (captureButton.getVisibility() == View.GONE && chooseButton.getVisibility() == View.VISIBLE){
            ((LinearLayout.LayoutParams)chooseButton.getLayoutParams()).leftMargin = 0;

        } else if (captureButton.getVisibility() == View.VISIBLE && chooseButton.getVisibility() == View.VISIBLE){
            int leftMargin = (int) getResources().getDimension(R.dimen.shading_padding);
            ((LinearLayout.LayoutParams)chooseButton.getLayoutParams()).leftMargin = leftMargin;
        }
    }

    @Override
    public final void clearAnswer()
    {
        // Forgets the answer name and resets to the empty layout: capture is shown, while image,
        // sketch and clear are hidden. The select button keeps its current visibility.
        binaryName = null;

        ImageView localImageView = (ImageView)findViewById(R.id.img);
        localImageView.setImageBitmap(null);

        TextView sketchButton = (TextView)findViewById(R.id.sketch);

        captureButton.setVisibility(View.VISIBLE);
        localImageView.setVisibility(View.GONE);
        sketchButton.setVisibility(View.GONE);
        findViewById(R.id.clear).setVisibility(View.GONE);

        adjustButtonMargins();
    }

    @Override
    public final void refresh()
    {
        Log.i("TabletImageWidget", "performAction isAllowImgSel: " + prompt.mTreeElement.isAllowImgSel());
        // When picking an existing image is allowed, refresh clicks select; otherwise it clicks
        // capture. The chosen button is clicked only while enabled, and the other button is never
        // tried.
        if (prompt.mTreeElement.isAllowImgSel()) {
            if (findViewById(R.id.select).isEnabled())
                findViewById(R.id.select).performClick();
        } else if (findViewById(R.id.capture).isEnabled())
            findViewById(R.id.capture).performClick();
    }

    @Override
    public final void setHint(String paramString)
    {
        // The hint goes to the superclass first; then capture, select and sketch are hidden if
        // present.
        super.setHint(paramString);
        View localView1 = findViewById(R.id.capture);
        View localView2 = findViewById(R.id.select);
        View localView3 = findViewById(R.id.sketch);
        if (localView1 != null)
            localView1.setVisibility(View.GONE);
        if (localView2 != null)
            localView2.setVisibility(View.GONE);
        if (localView3 != null)
            localView3.setVisibility(View.GONE);
    }

    @Override
    public final void setPrompt(FormEntryPrompt paramPrompt)
    {
        removeAllViews();
        super.setPrompt(paramPrompt);
    }

    /**
     * Same lazy parent lookup as the audio widget: the cast fails if the parent is not a
     * QuestionView, and a missing parent throws NullPointerException.
     */
    @Override
    public QuestionView getQuesionView(){
        QuestionView result = questionView;
        if (result == null) {
            result = questionView = (QuestionView)this.getParent();
        }
        if(result == null){
            throw new NullPointerException("Please attach widget to a viewgroup");
        }
        return result;
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        // The answer name is read from the argument prompt; a null name skips the whole thumbnail
        // block below.
        binaryName = prompt.getAnswerText();
        Log.i("TabletImageWidget", "setAnswer : " + binaryName + " - " + this);
        TextView captureButton = (TextView)findViewById(R.id.capture);
        TextView chooseButton = (TextView)findViewById(R.id.select);
        TextView sketchButton = (TextView)findViewById(R.id.sketch);
        ImageView imageView = (ImageView)findViewById(R.id.img);
        imageView.setImageBitmap(null);
        // Default state: capture box and capture button shown, image and sketch hidden. The file
        // checks below undo this only when an image loads.
        captureBox.setVisibility(View.VISIBLE);

        // Without image selection, the select button goes away and capture's right margin is
        // zeroed.
        if (!prompt.mTreeElement.isAllowImgSel()) {
            chooseButton.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams)captureButton.getLayoutParams()).rightMargin = 0;// keep from capture|choose more right
        } else {
            chooseButton.setVisibility(View.VISIBLE);
            chooseButton.setText(chooseTextId);
        }

        captureButton.setVisibility(View.VISIBLE);
        captureButton.setText(captureTextId);
        imageView.setVisibility(View.GONE);
        sketchButton.setVisibility(View.GONE);
        if (binaryName != null) {
            String imagePath = this.instanceFolder + "/" + binaryName;
            final File imgFile = new File(imagePath);
            if (imgFile.exists()) {

                Bitmap bitmap = null;
                // Release builds try the cached thumbnail first; debug builds, or a null
                // thumbnail, fall back to decoding a scaled bitmap from the file.
                if(AppConstants.isRelease) {
                    bitmap = this.getThumbnail(this.getContext(), imagePath);
                }
                if(bitmap == null) {
                    bitmap = this.loadScaledBitmap(imagePath);
                }
                // Returning here keeps the default layout from above and skips the sketch
                // permission check, the margin adjustment and the bottom-line step.
                if (bitmap == null) {
                    android.device.StringHelpers.logInfo("Bitmap is null! Check for reason before this log! Path: ", imagePath,
                            "TabletImageWidget");
                    return;
                }
                // The last action recorded for this file decides which button reads as replace.
                // CAPTURE or CAPTURE_SKETCH keeps capture and hides select; SELECT or
                // SELECT_SKETCH does the reverse. A null or any other value leaves both as set
                // above.
                String lastAction = getLastAction(imgFile.getName());
                if ("CAPTURE".equals(lastAction) || "CAPTURE_SKETCH".equals(lastAction)) {
                    captureButton.setText(getContext().getString(replaceTextId));
                    captureButton.setVisibility(View.VISIBLE);
                    chooseButton.setVisibility(View.GONE);
                } else if ("SELECT".equals(lastAction) || "SELECT_SKETCH".equals(lastAction)) {
                    chooseButton.setText(getContext().getString(replaceTextId));
                    chooseButton.setVisibility(View.VISIBLE);
                    captureButton.setVisibility(View.GONE);
                }
                sketchButton.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                captureBox.setVisibility(View.GONE);
                findViewById(R.id.clear).setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(questionView == null) {
                            questionView = getQuesionView();
                        }
                        // Skip the action when the current answer is not valid
                        boolean actionPerform = true;
                        if(listener != null && questionView != null ) {
                            actionPerform = listener.onButtonClicked(questionView);
                        }

                        if(actionPerform) {
                            showImage(imgFile);
                        }

                    }
                });
                // Without edit permission, capture, select and clear are hidden. Sketch is hidden
                // too, but only if the last action involved a sketch, so an image never sketched
                // keeps its sketch button.
                if (!prompt.mTreeElement.isAllowEdit()) {
                    findViewById(R.id.capture).setVisibility(View.GONE);
                    findViewById(R.id.select).setVisibility(View.GONE);
                    findViewById(R.id.clear).setVisibility(View.GONE);
                    if ((lastAction != null) && (lastAction.equals("SKETCH") || lastAction.equals("CAPTURE_SKETCH")|| lastAction.equals("SELECT_SKETCH"))) {
                        findViewById(R.id.sketch).setVisibility(View.GONE);
                    }
                }
            }
        }
        // Sketch permission is checked last, so it overrides every branch above, including the
        // missing-file and null-answer cases.
        if (!prompt.mTreeElement.isAllowSketch()) {
            findViewById(R.id.sketch).setVisibility(View.GONE);
        }

        adjustButtonMargins();

        // The bottom line appears only when all four buttons are gone; this method never hides it.
        if (findViewById(R.id.capture).getVisibility() == View.GONE && findViewById(R.id.select).getVisibility() == View.GONE &&
                findViewById(R.id.clear).getVisibility() == View.GONE && findViewById(R.id.sketch).getVisibility() == View.GONE){
            if (findViewById(R.id.bottom_line) != null){
                findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
            }
        }

        invalidate();
    }


    @Override
    public void setReadOnly(boolean b) {

    }
}
