/*
 * Tablet variant of the sketch question. It shows a saved drawing as a scaled, tappable thumbnail
 * with replace and clear buttons, or an empty capture box when no drawing exists. setAnswer reads
 * the file name from the prompt and checks for the file in the instance folder. It then arranges
 * the buttons, margins and bottom line according to which controls ended up visible. Each tap goes
 * through the question view's change listener first, and a refusal only logs. questionView is
 * resolved lazily from the parent, which must be a QuestionView.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;

import java.io.File;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.SketchWidget;
import org.raltalor.collect.android.widgets.AnswerWidget;

public final class TabletSketchWidget extends SketchWidget implements AnswerWidget {
    /**
     * Cached parent view, filled in on the first click through getQuesionView.
     */
    public QuestionView questionView;
    /**
     * When this is set together with questionView, it must return true from onButtonClicked before
     * a click can act.
     */
    public OnQuestionViewChangeListener changeListener;
    public Button captureBox;

    @Override
    public final void clearAnswer() {
        // Clearing binaryName first makes the next sketch click start a new file path instead of
        // reopening the old one.
        this.binaryName = null;
        ImageView imageView = (ImageView) this.findViewById(R.id.img);
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.GONE);
        this.captureBox.setVisibility(View.VISIBLE);
        this.sketchButton.setText(this.getContext().getString(this.sketchTextId));
        this.sketchButton.setVisibility(View.VISIBLE);
        this.findViewById(R.id.clear).setVisibility(View.GONE);
    }

    @Override
    public final void refresh() {
    	// Re-runs the sketch action, as if the user had tapped the button, but only when the
    	// button is enabled.
    	if (sketchButton.isEnabled())
    		sketchButton.performClick();
    }

    @Override
    public final void setPrompt(FormEntryPrompt styledFormEntryPrompt) {
        // Removes the existing child views so the superclass setup does not leave an earlier
        // prompt's children in place.
        removeAllViews();
        super.setPrompt(styledFormEntryPrompt);
    }

    @Override
    public QuestionView getQuesionView() {
        // The parent is cast without a check, so a parent of another type throws
        // ClassCastException, and a missing parent throws NullPointerException.
        if (this.questionView == null) {
            this.questionView = (QuestionView) this.getParent();
        }
        if (this.questionView == null) {
            throw new NullPointerException("Please attach widget to a viewgroup");
        }
        return this.questionView;
    }

    @Override
    public void setReadOnly(boolean bl) {
    }

    @Override
    public void setAnswer(final FormEntryPrompt styledFormEntryPrompt) {
        final String TAG = "TabletSketchWidget";
        Log.d(TAG, "setAnswer");
        ImageView imageView = (ImageView) this.findViewById(R.id.img);
        imageView.setImageBitmap(null);
        // The name comes from the inherited prompt field rather than from the argument; the
        // argument is only used for its flags.
        this.binaryName = this.prompt.getAnswerText();
        // This is built even when binaryName is null, but it is only used inside the non-null
        // branch.
        final File file = new File(this.instanceFolder + "/" + this.binaryName);
        if (this.binaryName != null) {
            this.captureBox.setVisibility(View.GONE);
            this.findViewById(R.id.btnGrp).setVisibility(View.VISIBLE);
            // When a name's file is missing, binaryName is reset below and no image is loaded.
            if (file.exists()) {
                this.sketchButton.setText(this.getContext().getString(this.replaceTextId));
                // Without allow-replace the sketch button is hidden, leaving only the image and
                // possibly the clear button.
                if (!styledFormEntryPrompt.mTreeElement.isAllowReplace()) {
                    this.sketchButton.setVisibility(View.GONE);
                }
                final Bitmap bitmap = this.loadScaledBitmap(file.getPath());
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
                imageView.setTag(bitmap);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (TabletSketchWidget.this.questionView == null) {
                            TabletSketchWidget.this.questionView = TabletSketchWidget.this.getQuesionView();
                        }
                        // This is true when no listener or question view is available; otherwise
                        // it is the listener's verdict.
                        boolean bl2 = TabletSketchWidget.this.changeListener != null && TabletSketchWidget.this.questionView != null ? TabletSketchWidget.this.changeListener.onButtonClicked(TabletSketchWidget.this.questionView) : true;
                        if (bl2) {
                            TabletSketchWidget.this.showImage(file);
                        } else {
                            Log.d(TAG, "onClick not act due to saving current answer not valid!");
                        }
                    }
                });
                // When the bitmap is wider than width, the view height is scaled to keep the
                // aspect ratio. For example, width 400 and an 800x600 bitmap give height 600 * 400
                // / 800 = 300. A narrower bitmap uses -2, which is WRAP_CONTENT.
                if (TabletSketchWidget.this.width != 0 && bitmap != null) {
                    int n = bitmap.getWidth();
                    try {
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        // If the view has another kind of layout params, this cast throws; the
                        // catch only prints the error and leaves the layout unchanged.
                        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) layoutParams;
                        if (layoutParams2 == null) {
                            layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        }
                        if (TabletSketchWidget.this.width >= n) {
                            layoutParams2.height = -2;
                        } else {
                            layoutParams2.height = (int) ((float) bitmap.getHeight() * ((float) TabletSketchWidget.this.width / (float) n));
                        }
                        imageView.setLayoutParams((ViewGroup.LayoutParams) layoutParams2);
                    }
                    catch (ClassCastException classCastException) {
                        classCastException.printStackTrace();
                    }
                }
                if (this.findViewById(R.id.clear) instanceof Button) {
                    final Button button = (Button) this.findViewById(R.id.clear);
                    // Editable prompts show the clear button, but the allow-clear check after this
                    // has the final say.
                    if (!styledFormEntryPrompt.isReadOnly()) {
                        button.setVisibility(View.VISIBLE);
                    }
                    if (!styledFormEntryPrompt.mTreeElement.isAllowClear()) {
                        button.setVisibility(View.GONE);
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i(TAG, "onClick " + view);
                            if (TabletSketchWidget.this.questionView == null) {
                                TabletSketchWidget.this.questionView = TabletSketchWidget.this.getQuesionView();
                            }
                            boolean bl = TabletSketchWidget.this.changeListener != null && TabletSketchWidget.this.questionView != null ? TabletSketchWidget.this.changeListener.onButtonClicked(TabletSketchWidget.this.questionView) : true;
                            if (bl) {
                                // Clearing is handed to the tablet activity; in any other context
                                // an accepted click does nothing.
                                if (TabletSketchWidget.this.getContext() instanceof FormEntryTabletActivity) {
                                    ((FormEntryTabletActivity) TabletSketchWidget.this.getContext()).clearCurrentQuestion(null);
                                }
                            }
                        }
                    });
                }
            } else {
                this.binaryName = null;
            }
        } else {
            this.captureBox.setVisibility(View.VISIBLE);
            this.sketchButton.setText(this.getContext().getString(this.sketchTextId));
            this.findViewById(R.id.clear).setVisibility(View.GONE);
        }
        // The clear button loses its left margin, and it keeps a right margin only when the sketch
        // button is visible beside it.
        View btnClear = findViewById(R.id.clear);
        if (btnClear.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnClear.getLayoutParams();
            layoutParams.leftMargin = 0;
            if (findViewById(R.id.sketch).getVisibility() == View.GONE) {
                layoutParams.rightMargin = 0;
            } else {
                layoutParams.rightMargin = (int) this.getResources()
                        .getDimension(com.renvorio.doforms.android.R.dimen.shading_half_padding);
            }
        }
        // The bottom line appears only when both the clear and sketch buttons are hidden.
        if (this.findViewById(R.id.clear).getVisibility() == View.GONE
                && this.findViewById(R.id.sketch).getVisibility() == View.GONE) {
            if (findViewById(R.id.bottom_line) != null) {
                findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.bottom_line).setVisibility(View.GONE);
        }
        this.invalidate();
    }

    public TabletSketchWidget(Context context, String instancePath) {
        super(context, instancePath);
    }

}
