/*
 * Tablet variant of the audio question widget. It caches its parent QuestionView and, before the
 * play and record actions, asks the form's change listener through onButtonClicked whether to
 * proceed. setAnswer chooses between a tappable audio thumbnail and the capture box, depending on
 * whether the play button is enabled. captureBox must be set before setAnswer runs, since
 * setAnswer uses it directly, and imageSize decides the thumbnail size.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.HintSettable;

public final class TabletAudioWidget extends org.raltalor.collect.android.widgets.AudioWidget
    implements HintSettable, AnswerWidget {
    /**
     * Cached parent view, filled lazily by getQuesionView and reused by every click handler.
     */
    public QuestionView questionView;
    /**
     * The thumbnail edge is half of this value; left at 0, it sizes the image to zero.
     */
    public int imageSize;
    public QuestionView.OnQuestionViewChangeListener listener;
    private static final String TAG = "TabletAudioWidget";

    public Button captureBox;

    public TabletAudioWidget(Context paramContext, String paramString)
    {
        super(paramContext, paramString);
    }

    @Override
    public final void cleanUp()
    {
    }

    /**
     * Re-triggers recording by clicking the capture button, but only while that button is enabled.
     */
    @Override
    public final void refresh()
    {
        if (captureButton.isEnabled())
            captureButton.performClick();
    }

    /**
     * The hint text is ignored; the call only hides whichever of the capture, play and sketch
     * views exist, and reveals the bottom line.
     */
    @Override
    public final void setHint(String paramString)
    {
        View localView1 = findViewById(R.id.capture);
        View localView2 = findViewById(R.id.play);
        View localView3 = findViewById(R.id.sketch);
        if (localView1 != null)
            localView1.setVisibility(View.GONE);
        if (localView2 != null)
            localView2.setVisibility(View.GONE);
        if (localView3 != null)
            localView3.setVisibility(View.GONE);
        if (findViewById(R.id.bottom_line)!= null){
            findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void setPrompt(FormEntryPrompt paramPrompt)
    {
        // Old child views are removed before the superclass sets up the new prompt.
        removeAllViews();
        super.setPrompt(paramPrompt);
    }

    /**
     * Gives the listener a chance to react before playback; its answer is ignored, so nothing is
     * blocked here.
     */
    @Override
    public final void prepareForPlayback()
    {
        if (questionView == null) {
            questionView = getQuesionView();
        }
        if(listener != null && questionView != null ) {
            listener.onButtonClicked(questionView);
        }
    }

    @Override
    public QuestionView getQuesionView(){
        QuestionView result = questionView;
        // Caches the parent as the question view. The parent must be a QuestionView, or the
        // cast fails. A detached widget gets a NullPointerException instead of a null return.
        if (result == null) {
            result = questionView = (QuestionView)this.getParent();
        }
        if(result == null){
            throw new NullPointerException("Please attach widget to a viewgroup");
        }
        return result;
    }

    @Override
    public final void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public final void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Relabels both buttons, lets the superclass lay out for the prompt, then shows either the
     * thumbnail or the capture box.
     */
    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        captureButton.setText(captureLabelRes);
        playButton.setText(playLabelRes);

        setupLayoutLogic(prompt);
        ImageView localImageView = (ImageView)findViewById(R.id.img);
        LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)localImageView.getLayoutParams();
        if (localLayoutParams != null) {
            // For example, an imageSize of 240 makes the thumbnail 120 by 120 pixels; integer
            // division drops any odd pixel.
            localLayoutParams.width = imageSize/2;
            localLayoutParams.height = imageSize/2;
        }

        // An enabled play button selects the playback layout: the capture box is hidden, and the
        // thumbnail plays the recording on tap after listener approval.
        if (this.playButton.isEnabled()) {
            this.playButton.setVisibility(View.VISIBLE);
            hideView(captureBox);
            localImageView.setVisibility(View.VISIBLE);
            localImageView.setImageResource(R.drawable.audio_thumbnail);
            localImageView.setOnClickListener(new View.OnClickListener() {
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
                        playRecording();
                    } else {
                        Log.d(TabletAudioWidget.TAG, "onClick not act due to saving current answer not valid!");
                    }
                }
            });
        } else {
            // Otherwise the thumbnail is emptied, made inert and hidden, and the capture box takes
            // its place.
            localImageView.setImageBitmap(null);
            localImageView.setOnClickListener(null);
            localImageView.setVisibility(View.GONE);
            captureBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setReadOnly(boolean b) {

    }

    /** The "select" button picks an existing recording; the result comes back like a new one. */
    public final void initSelectButton(View selectButton) {
        if (selectButton == null) return;
        selectButton.setVisibility(View.VISIBLE);
        // Each tap opens the system content picker for any audio type. getContext() must be an
        // Activity or the cast fails, and the result returns under the superclass's requestCode.
        selectButton.setOnClickListener(v -> {
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            ((android.app.Activity) getContext()).startActivityForResult(intent, requestCode);
        });
    }

    /** Play: plays the recording unless the form's listener vetoes the click. */
    public static final class PlayClickListener implements View.OnClickListener {
        final TabletAudioWidget widget;

        public PlayClickListener(TabletAudioWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            if (widget.questionView == null) {
                widget.questionView = widget.getQuesionView();
            }
            // Short-circuit order means the listener is consulted only when both it and the
            // question view exist; otherwise playback proceeds.
            if (widget.listener == null || widget.questionView == null
                    || widget.listener.onButtonClicked(widget.questionView)) {
                widget.playRecording();
            } else {
                Log.d(TAG, "onClick not act due to saving current answer not valid!");
            }
        }
    }
}
