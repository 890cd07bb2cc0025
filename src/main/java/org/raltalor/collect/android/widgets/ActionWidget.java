/*
 * Builds the control for an action question, either a text button or a tappable image, with
 * optional question, help and caption text around it. The five-argument constructor inflates the
 * grid layout, tags both views with the prompt and installs no-op debounced listeners. It then
 * calls setPrompt, which picks the button or image branch from prompt.isUseImage(), sizes the
 * chosen view and takes the hint bitmap from HintImageView's cache or, failing that, loads it
 * asynchronously through a ViewUpdater callback. In setPrompt, every bitmap reaches the screen
 * through applyIcon. setOnClickListener later swaps in the caller's listener except for a few
 * action codes, and performAction replays that stored listener.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.views.HintImageView;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public class ActionWidget extends LinearLayout implements FormWidget, HintSettable, AnswerWidget, MinimumWidthProvider {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Set by the prompt constructors, setPrompt and setFormEntryPrompt. Most methods read
     * prompt.mTreeElement, so they require this to be non-null before they are called.
     */
    public FormEntryPrompt prompt = null;
    public Button actionButton = null;
    public ImageView actionImage = null;

    /**
     * A listener that does nothing. It is installed on both views at construction, and
     * setOnClickListener reinstalls it for action codes 1, 2, 3 and 8, so taps on those actions do
     * nothing here.
     */
    public View.OnClickListener defaultClickListener = null;
    /** The listener setOnClickListener gave the button (its taps reach it through the touch listener). */
    public View.OnClickListener clickListener = null;
    /**
     * Kept so the fit-to-container sizing can cast it to Activity to read the display width, and
     * so applyIcon can read the pressed-state color.
     */
    public final Context context;
    public QuestionView questionView;
    public OnQuestionViewChangeListener changeListener;

    /**
     * Final. When true, setPrompt stretches the button to MATCH_PARENT instead of a third of the
     * screen height, and the constructor leaves the question view's second container and top
     * padding alone.
     */
    public final boolean wideLayout;

    /**
     * The one-argument form inflates action_widget rather than the grid layout. It leaves prompt,
     * questionView and changeListener null, never calls setPrompt, and installs no listener on
     * either view.
     */
    public ActionWidget(Context context) {
        super(context);

        wideLayout = false;
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.action_widget, this, true);
        actionButton = (Button)findViewById(R.id.action_button);
        actionImage = (ImageView)findViewById(R.id.action_image);

        defaultClickListener = new View.OnClickListener() {
            /**
             * This is the default click listener for the action button and image.
             */
            @Override
            public void onClick(View v) {
            }
        };
    }

    /** From a layout file: the same widget as ActionWidget(Context). */
    public ActionWidget(Context context, android.util.AttributeSet attrs) {
        this(context);
    }

    /** The normal (not wide) layout. */
    public ActionWidget(Context context, FormEntryPrompt prompt, QuestionView questionView,
            OnQuestionViewChangeListener changeListener) {
        // Delegates with wideLayout false, which limits the button width and hides the question
        // view's second container.
        this(context, prompt, questionView, changeListener, false);
    }

    /**
     * @param context
     * @param prompt prompt with attached TreeElement to get all
     *               important attributes for correct widget building
     * @param questionView question view which contains this widget
     * @param changeListener listener for changes of the question view
     * @param wideLayout If it is true, the width of actionButton is set to
     *                   match_parent.
     */
    public ActionWidget(Context context, FormEntryPrompt prompt, QuestionView questionView,
            OnQuestionViewChangeListener changeListener, boolean wideLayout) {
        super(context);

        this.context = context;
        this.wideLayout = wideLayout;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The grid layout must provide action_button, action_image, question_text, help_text and
        // image_text. Later lookups cast these ids without checking for null.
        inflater.inflate(R.layout.action_widget_fv_grid, this, true);

        defaultClickListener = new View.OnClickListener() {
            /**
             * This is the default click listener for the action button and image.
             */
            @Override
            public void onClick(View v) {
            }
        };

        // Both views must be found before setPrompt runs below, because it dereferences them
        // directly.
        actionButton = (Button)findViewById(R.id.action_button);
        actionImage = (ImageView)findViewById(R.id.action_image);

        this.prompt = prompt;
        this.questionView = questionView;
        this.changeListener = changeListener;

        // The prompt is stored as each view's tag, so code that is handed only the view can read
        // the prompt back. setFormEntryPrompt keeps both tags in step.
        actionButton.setTag(prompt);
        actionImage.setTag(prompt);

        new DebouncedClickListener(actionButton, defaultClickListener, 1000);
        // An ImageView is not clickable by default, so this is set explicitly before the debounced
        // listener is attached. setOnClickListener does the same.
        actionImage.setClickable(true);
        new DebouncedClickListener(actionImage, defaultClickListener, 1000);

        setPrompt(prompt);

        // Needs questionView to be non-null. When the layout is not wide, the constructor hides
        // the enclosing view's second container and sets only the content box's top padding to 0,
        // keeping its left, right and bottom padding.
        if(!wideLayout){
            this.questionView.findViewById(R.id.question_container2)
                   .setVisibility(View.GONE);
            LinearLayout contentBox = (LinearLayout) this.questionView.findViewById(R.id.question_view_content);
            contentBox.setPadding(
                    contentBox.getPaddingLeft(),
                    0,
                    contentBox.getPaddingRight(),
                    contentBox.getPaddingBottom()
            );
        }

        //get gravity of this widget
        int gravity = Gravity.CENTER;
        // setPrompt has already made the image or the button visible, and that view's layout
        // gravity is copied to the question and help text so they line up with the control.
        // Example: image justification "Right" gives the image Gravity.RIGHT, so both texts become
        // RIGHT. If neither view is visible, CENTER is kept.
        if (actionImage.getVisibility() == View.VISIBLE) {
            gravity = ((LinearLayout.LayoutParams)actionImage.getLayoutParams()).gravity;
        } else if (actionButton.getVisibility() == View.VISIBLE){
            gravity = ((LinearLayout.LayoutParams)actionButton.getLayoutParams()).gravity;
        }
        // set top margin for question_text, help_text
        int padding = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);

        TextView questionTextView = (TextView)findViewById(R.id.question_text);
        // Set question (prompt) text
        String s =  prompt.getLongText();
        // Text made only of whitespace counts as empty, and the view is hidden instead of showing
        // blank space.
        if (!s.trim().equals("")) {
            questionTextView.setText(AppUtils.instance.toDisplayText(s));
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams)questionTextView.getLayoutParams();
            // The params object is changed in place. The margin uses the same half-padding
            // dimension as the help text and the image caption.
            params.topMargin = padding;
            params.gravity = gravity;
        } else {
            questionTextView.setVisibility(GONE);
        }

        // hide prompt text for these actions
        if(this.prompt.mTreeElement.getAction() == 23
            || this.prompt.mTreeElement.getAction() == 29
            || this.prompt.mTreeElement.isRetrieve())
        {
            // This check runs after the text was set, so for action codes 23 and 29, and for
            // retrieve elements, the question text stays hidden even when it is not blank.
            questionTextView.setVisibility(GONE);
        }


        // Set help text
        TextView helpTextView = (TextView)findViewById(R.id.help_text);
        // The same rule as the question text: blank help text hides the view, otherwise it gets
        // the top margin and the control's gravity.
        s = prompt.getHelpText();
        if (!s.trim().equals("")) {
            helpTextView.setText(AppUtils.instance.toDisplayText(s));
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams)helpTextView.getLayoutParams();
            params.topMargin = padding;
            params.gravity = gravity;
        } else {
            helpTextView.setVisibility(GONE);
        }
    }

    /**
     * This method computes height of a text with two lines.
     *
     * @return height of the hypothetical text which has two lines
     */
    public final int calculateButtonIconHeight() {
        // The height is measured on a two-line string "A\nA" at the button's text size, with a 100
        // px layout width, line spacing multiplier 1.0 and no extra spacing. The result is two
        // line heights, which setPrompt uses as the button icon's target height so the icon
        // matches two lines of text.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(actionButton.getTextSize());
        StaticLayout staticLayout = new StaticLayout(
                "A\nA", textPaint, 100, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        int height = staticLayout.getHeight();
        android.device.StringHelpers.logDebugValueFirst(height, "calculateButtonIconHeight: ", "org.raltalor.collect.android.widgets.a");
        return height;
    }

    /**
     * Does nothing: the widget keeps no answer of its own, and getAnswer reads straight from the
     * prompt.
     */
    @Override
    public final void clearAnswer() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public final void cleanUp() {
    }

    @Override
    public final void setHint(String hint) {

        // The hint text is ignored. Only the action button is hidden, and the action image keeps
        // its visibility.
        if (findViewById(R.id.action_button) != null) {
            findViewById(R.id.action_button).setVisibility(GONE);
        }
    }

    public final void setActionButtonDisabled() {
        // Only the listed action codes disable the button and the image. For any other code the
        // method changes nothing, and it never re-enables them.
        if (this.prompt.mTreeElement.getAction() == 15
                || this.prompt.mTreeElement.getAction() == 6
                || this.prompt.mTreeElement.getAction() == 12
                || this.prompt.mTreeElement.getAction() == 21
                || this.prompt.mTreeElement.getAction() == 25
                || this.prompt.mTreeElement.getAction() == 13
                || this.prompt.mTreeElement.getAction() == 9
                || this.prompt.mTreeElement.getAction() == 26
                || this.prompt.mTreeElement.getAction() == 27)
        {
            Log.i("org.raltalor.collect.android.widgets.a", "setActionButtonDisabled" + this.prompt.mTreeElement.getAction());
            if (findViewById(R.id.action_button) != null) {
                findViewById(R.id.action_button).setEnabled(false);
            }

            if (findViewById(R.id.action_image) != null) {
                findViewById(R.id.action_image).setEnabled(false);
            }
        }
    }

    // Loads widget with new prompt and reloads content
    @Override
    public void setPrompt(FormEntryPrompt prompt) {
        // Each call builds fresh WRAP_CONTENT params whose gravity comes from the image
        // justification. The button branch gives the button those params, an optional icon and an
        // optional card image. The image branch shows the image with an optional caption and sizes
        // its bitmap. Calling it again rebuilds the views for the new prompt.
        this.prompt = prompt;

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // The match ignores case, so "LEFT" and "left" both give Gravity.LEFT. Any other value
        // leaves the params' gravity unset and is only logged.
        if(prompt.mTreeElement.getImageJustification().equalsIgnoreCase("left")) {
            layoutParams.gravity = Gravity.LEFT;
        } else
        if(prompt.mTreeElement.getImageJustification().equalsIgnoreCase("right")) {
            layoutParams.gravity = Gravity.RIGHT;
        } else
        if(prompt.mTreeElement.getImageJustification().equalsIgnoreCase("center")) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            Log.d("org.raltalor.collect.android.widgets.a", "buildView:NOT DEFINE");
        }

        Log.d("org.raltalor.collect.android.widgets.a", "buildView: " + this.prompt.getCaptionText()
                + " ; Action:" + this.prompt.mTreeElement.getAction()
                + " ; UseImage = " + this.prompt.isUseImage()
                + " ; ImageJustification: " + this.prompt.mTreeElement.getImageJustification()
        );

        // Action code 14 disables both views. Nothing in setPrompt re-enables them, so they stay
        // disabled until setReadOnly(false) is called.
        if (this.prompt.mTreeElement.getAction() == 14) {
            actionButton.setEnabled(false);
            actionImage.setEnabled(false);
        }

        /**
         * Show image's Button without other if the property "Use Image" is true.
         * The hintlabel feature isn't used then for button.
         */
        if (!prompt.isUseImage()) {
            // The icon is added only when isShowImageIcon is true. Fit-to-container elements read
            // the cached bitmap through getHintImage, others through getOriginalHintImage, with
            // the md5 of the hint link as the file name.
            if (this.prompt.mTreeElement.isShowImageIcon()) {
                String imageFileName = HintImageView.md5Hex(this.prompt.mTreeElement.hintLink);
                Bitmap bmp;
                if (this.prompt.mTreeElement.isFitToContainer()) {
                    bmp = HintImageView.getHintImage(getContext(), imageFileName);
                } else {
                    bmp = HintImageView.getOriginalHintImage(getContext(), imageFileName);
                }
                if (bmp != null) {
                    // resizeBitmap is given the bitmap's own width and the two-line text height
                    // from calculateButtonIconHeight.
                    int buttonIconHeight = calculateButtonIconHeight();
                    Bitmap scaledBmp = AppUtils.instance.resizeBitmap(bmp, bmp.getWidth(), buttonIconHeight);
                    applyIcon(this.prompt, scaledBmp);
                    // The source bitmap is recycled only when resizeBitmap returned a new object.
                    // Recycling the bitmap that applyIcon is now drawing would break its drawing.
                    if (bmp != scaledBmp) {
                        bmp.recycle();
                    }

                    Log.i("org.raltalor.collect.android.widgets.a", "buildView get image file: "
                            + imageFileName + ".jpg");
                } else {
                    // If the bitmap is not cached, it is loaded asynchronously. On failure the
                    // callback only logs, so the button stays without an icon. On success it reads
                    // ActionWidget.this.prompt, which is the prompt current at callback time, not
                    // necessarily the one that started the load.
                    HintImageView.ViewUpdater onTaskCompleted = new HintImageView.ViewUpdater() {
                        @Override
                        public void onViewUpdateFail() {
                            Log.i("ActionWidget", "hint image not loaded");
                        }

                        @Override
                        public void onViewUpdateSuccess(Bitmap bmp) {
                            int buttonIconHeight = calculateButtonIconHeight();
                            bmp = AppUtils.instance.resizeBitmap(bmp, bmp.getWidth(), buttonIconHeight);
                            applyIcon(ActionWidget.this.prompt, bmp);
                        }
                    };
                    HintImageView.loadHintImage(getContext(), prompt, onTaskCompleted);
                }
            }
            // Set button text
            String s = prompt.getActionBtnText();
            actionButton.setText(AppUtils.instance.toDisplayText(s));
            actionButton.setVisibility(View.VISIBLE);
            // The inflated button's width is copied in, so at this point only the gravity changes.
            // layoutParams is the same object the button now holds, so the width assigned a few
            // lines below also changes the button.
            layoutParams.width =
                    ((LinearLayout.LayoutParams)actionButton.getLayoutParams()).width;
            actionButton.setLayoutParams(layoutParams);
            actionImage.setVisibility(View.GONE);

            // Shading is applied only when a change listener exists and the prompt reports a
            // shaded button.
            if (changeListener != null && prompt.isShadedButton(getContext())) {
                actionButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
                actionButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
            }

            // Limit the width of the button unless the wide layout is used.
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            if (this.wideLayout) {
                layoutParams.width = LayoutParams.MATCH_PARENT;
            } else {
                // Example: a display 1920 px high gives a button 640 px wide. The wide layout uses
                // MATCH_PARENT instead.
                layoutParams.width = metrics.heightPixels / 3;
            }

            // The card image is shown as well as the button. measure(0,0) passes UNSPECIFIED for
            // both dimensions, which gives the button's natural size. A drawable larger than the
            // button in either direction is scaled by the smaller ratio. Example: a 300x120 button
            // and a 400x100 drawable give min(1.2, 0.75) = 0.75, so the bounds become 300x75.
            if (this.prompt.mTreeElement.isDisplayCCIcon())
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)actionImage.getLayoutParams();
                actionImage.setVisibility(View.VISIBLE);

                actionButton.measure(0,0);
                float height = actionButton.getMeasuredHeight();
                float width = actionButton.getMeasuredWidth();
                Drawable btnBg = getResources().getDrawable(R.drawable.propay_cards);
                int ivHeight = btnBg.getIntrinsicHeight();
                int ivWidth = btnBg.getIntrinsicWidth();
                boolean needScale = (ivHeight > height || ivWidth > width);
                if (needScale) {
                    float ratio = Math.min(height / ivHeight, width / ivWidth);
                    btnBg.setBounds(0, 0, (int) (ivWidth * ratio), (int) (ivHeight * ratio));
                }
                // The card image takes the button's measured height and the same width and gravity
                // as the button's params.
                lp.height = (int) height;
                lp.width = layoutParams.width;
                lp.gravity = layoutParams.gravity;

                actionImage.setLayoutParams(lp);
                actionImage.setBackgroundDrawable(btnBg);
            }
        } else {
            // In this branch the image replaces the button, and it takes the justification params
            // built above.
            actionButton.setVisibility(View.GONE);
            actionImage.setVisibility(View.VISIBLE);
            actionImage.setLayoutParams(layoutParams);
            // Set image caption text
            String s = prompt.getActionImgText();
            TextView imageTextView = (TextView)findViewById(R.id.image_text);

            // The caption appears only when its text is non-null and not blank and the layout has
            // image_text. When it appears, the question and help text are hidden below.
            if (s != null && !s.trim().equals("") && imageTextView != null ) {
                // top margin for the image caption
                int padding = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);
                imageTextView.setVisibility(View.VISIBLE);

                // for setting image caption justification
                TreeElement treeElement = this.prompt.mTreeElement;
                int gravity = ((LinearLayout.LayoutParams) actionImage.getLayoutParams()).gravity;
                // The gravity starts from the image's gravity. Caption codes 0, 1 and 2 map to
                // LEFT, CENTER and RIGHT. Any other code falls back to the parent's caption
                // justification, but only if the parent is a button grid with justification.
                // Example: code 5 under a grid whose caption justification is 2 gives RIGHT.
                // Otherwise the image's gravity is kept.
                switch (treeElement.getImageCaptionJustification()) {
                    case 1:
                        gravity = Gravity.CENTER;
                        break;

                    case 0:
                        gravity = Gravity.LEFT;
                        break;

                    case 2:
                        gravity = Gravity.RIGHT;
                        break;

                    default:
                        TreeElement parentTreeElement = treeElement.getParent();
                        if(parentTreeElement.isButtonGrid() && parentTreeElement.hasJustification()) {
                            if (parentTreeElement.getCaptionJustification() == 0) {
                                gravity = Gravity.LEFT;
                            } else if (parentTreeElement.getCaptionJustification() == 1) {
                                gravity = Gravity.CENTER;
                            } else if (parentTreeElement.getCaptionJustification() == 2) {
                                gravity = Gravity.RIGHT;
                            }
                        }
                        break;
                }

                imageTextView.setText(AppUtils.instance.toDisplayText(s));
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) imageTextView.getLayoutParams();
                params.topMargin = padding;
                params.gravity = gravity;
                // Set answer text color
                if (changeListener != null && prompt.isShadedButton(getContext())) {
                    imageTextView.setTextColor(prompt.getShadedButtonTextColor(getContext()));
                }

                findViewById(R.id.question_text).setVisibility(GONE);
                findViewById(R.id.help_text).setVisibility(GONE);
            }

            // The md5 hex of the hint link is the cache key for both lookups below, and it is also
            // the name shown in the logs.
            String imageFileName = HintImageView.md5Hex(this.prompt.mTreeElement.hintLink);

            Bitmap bmp;
            if (this.prompt.mTreeElement.isFitToContainer()) {
                bmp = HintImageView.getHintImage(getContext(), imageFileName);
            } else {
                bmp = HintImageView.getOriginalHintImage(getContext(), imageFileName);
            }

            if (bmp != null)
            {
                // For fit-to-container images, the target width is the display width minus the
                // container's left and right padding. A bitmap wider than that is resized with
                // widgetWidth passed as both width and height.
                if (this.prompt.mTreeElement.isFitToContainer()) {
                    int horizontalPadding =
                            (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                            + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                    int widgetWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth()
                            - horizontalPadding;
                    Log.i("org.raltalor.collect.android.widgets.a",
                            android.device.StringHelpers.newBuilderAround(widgetWidth, "buildView widgetWidth: ", " bmp.getWidth():")
                            .append(bmp.getWidth()).toString());

                    if (bmp.getWidth() > widgetWidth) {
                        Bitmap scaledBmp = AppUtils.instance.resizeBitmap(bmp, widgetWidth, widgetWidth);
                        applyIcon(this.prompt, scaledBmp);
                        if (bmp != scaledBmp) {
                            bmp.recycle();
                        }
                    } else {
                        // The minimum height starts at the edit-text dimension and is raised to
                        // the bitmap's height if the bitmap is taller. It is then multiplied by
                        // 1.5 for "medium" and 1.75 for "large", truncated to an int. Example: a
                        // 48 px minimum, a 40 px bitmap and "medium" give 72, so the bitmap is
                        // resized to widgetWidth by 72. With no size and a taller bitmap, the
                        // minimum equals the bitmap height, so the bitmap is applied unchanged.
                        int formview_edit_text_min_height = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
                        String buttonSize = null;
                        Log.d("org.raltalor.collect.android.widgets.a", "isApplyForScreen: " + this.prompt.mTreeElement.isApplyForScreen() + " - screen size: " + this.prompt.mTreeElement.getApplyForScreenScreenSize());

                        if (this.prompt.mTreeElement.isApplyForScreen()) {

                            // When the screen rule is on and the reported screen size is below the
                            // element's threshold, the smaller-screen button size is used.
                            // Otherwise the regular button size is used.
                            if (AppUtils.instance.getScreenSize((Activity) getContext()) < this.prompt.mTreeElement.getApplyForScreenScreenSize()) {
                                buttonSize = this.prompt.mTreeElement.getApplyButtonSizeIfScreenSmaller();
                            } else {
                                buttonSize = this.prompt.mTreeElement.getApplyForScreenButtonSize();
                            }

                        } else {
                            buttonSize = this.prompt.mTreeElement.getApplyForScreenButtonSize();
                        }

                        if(bmp.getHeight() > formview_edit_text_min_height){
                            formview_edit_text_min_height = bmp.getHeight();
                        }

                        if("medium".equals(buttonSize)){
                            formview_edit_text_min_height = (int) (formview_edit_text_min_height * 1.5);
                        } else if("large".equals(buttonSize)){
                            formview_edit_text_min_height = (int) (formview_edit_text_min_height * 1.75);
                        }


                        if(bmp.getHeight() < formview_edit_text_min_height){
                            Bitmap scaledBmp = AppUtils.instance.resizeBitmap(bmp, widgetWidth, formview_edit_text_min_height);
                            applyIcon(this.prompt, scaledBmp);
                            if (bmp != scaledBmp) {
                                bmp.recycle();
                            }
                        }else{
                            applyIcon(this.prompt, bmp);
                        }
                    }
                }else {
                    // Images that are not fit to the container are applied at their loaded size,
                    // with no scaling.
                    Log.i("org.raltalor.collect.android.widgets.a", "buildView image-size bmp.getWidth():" + bmp.getWidth());
                    applyIcon(this.prompt, bmp);
                }
                Log.i("org.raltalor.collect.android.widgets.a", "buildView get image file: "
                        + imageFileName + ".jpg");
            } else {
                // If the image was not cached, the asynchronous callback applies only the square
                // scaling and skips the minimum-height rule used above. On failure it only logs,
                // and the image keeps whatever drawable it had.
                HintImageView.ViewUpdater onTaskCompleted = new HintImageView.ViewUpdater() {
                    @Override
                    public void onViewUpdateFail() {
                        Log.i("ActionWidget", "hint image not loaded");
                    }

                    @Override
                    public void onViewUpdateSuccess(Bitmap bmp) {
                        // The asynchronously loaded image is scaled to a square of side
                        // widgetWidth. In the non-fit case, it is applied at its own size.
                        if (ActionWidget.this.prompt.mTreeElement.isFitToContainer()) {
                            int horizontalPadding =
                                    (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                                    + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                            int widgetWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth()
                                    - horizontalPadding;
                            bmp = AppUtils.instance.resizeBitmap(bmp, widgetWidth, widgetWidth);
                        }
                        applyIcon(ActionWidget.this.prompt, bmp);
                        Log.i("org.raltalor.collect.android.widgets.a", "buildView get image file: "
                                + imageFileName + ".jpg");
                    }
                };

                HintImageView.loadHintImage(getContext(), prompt, onTaskCompleted);
            }

        }
    }

    /**
     * Set icon to button as compound icon or to imageview as background or put it to selector to
     * have different image when button clicked.
     *
     * @param prompt
     * @param bitmap
     */
    public final void applyIcon(FormEntryPrompt prompt, Bitmap bitmap) {
        // SRC_ATOP paints the icon color over the bitmap's opaque pixels and keeps its
        // transparency. The destination depends on isShowImageIcon, not on the branch that called
        // this method: true sets the button's left compound drawable, false sets the image's
        // drawable.
        if (prompt.mTreeElement.hasIconColor()) {

            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            bitmapDrawable.clearColorFilter();
            bitmapDrawable.setColorFilter(prompt.mTreeElement.getIconColor(), PorterDuff.Mode.SRC_ATOP);

            if (prompt.mTreeElement.isShowImageIcon()) {
                actionButton.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
            } else {
                // A second BitmapDrawable wraps the same bitmap so it can carry its own color
                // filter, the pressed color, without changing the normal drawable's tint.
                BitmapDrawable highlightedBitmapDrawable =
                    new BitmapDrawable(getResources(), bitmap);
                highlightedBitmapDrawable.clearColorFilter();
                highlightedBitmapDrawable.setColorFilter(
                        context.getResources().getColor(R.color.new_style_button_pressed_color), PorterDuff.Mode.SRC_ATOP);

                StateListDrawable stateListDrawable = new StateListDrawable();
                // The pressed state must be added first: StateListDrawable uses the first matching
                // entry, and the empty state set added next matches every state.
                stateListDrawable.addState(new int[] {android.R.attr.state_pressed},
                        highlightedBitmapDrawable);
                stateListDrawable.addState(new int[] {},
                        bitmapDrawable);

                actionImage.setImageDrawable(stateListDrawable);
            }
        } else {
            // Without an icon color, the bitmap is used as it is, on the same two destinations.
            if (prompt.mTreeElement.isShowImageIcon()) {
                actionButton.setCompoundDrawablesWithIntrinsicBounds(
                        new BitmapDrawable(getResources(), bitmap), null, null, null);
            } else {
                actionImage.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public IAnswerData getAnswer() {
        // Returns the prompt's own answer value, or null when there is no prompt yet.
        return (prompt != null) ? prompt.getAnswerValue() : null;
    }


    @Override
    public void setAnswer(FormEntryPrompt prompt) {}


    public FormEntryPrompt getFormEntryPrompt() {
        return prompt;
    }

    @Override
    public QuestionView getQuesionView() {
        return this.questionView;
    }


    /**
     * Updates the prompt and both view tags without rebuilding anything. The visible text and
     * images change only through setPrompt or buildView.
     */
    public void setFormEntryPrompt(FormEntryPrompt prompt) {
        this.prompt = prompt;
        actionButton.setTag(prompt);
        actionImage.setTag(prompt);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Needs prompt to be set. For action codes 1, 2, 3 and 8 the given listener is dropped,
        // the no-op listener is reinstalled and clickListener is left as it was. Any other code
        // stores the listener for performAction and wraps it on both views.
        // super.setOnClickListener is never called, so the layout itself gets no listener.
        int action = this.prompt.mTreeElement.getAction();
        switch (action) {
            case 1:
            case 2:
            case 3:
            case 8:
                new DebouncedClickListener(actionButton, defaultClickListener, 1000);
                actionImage.setClickable(true);
                new DebouncedClickListener(actionImage, defaultClickListener, 1000);
                break;
            default:
                clickListener = listener;
                new DebouncedClickListener(actionButton, listener, 1000);
                actionImage.setClickable(true);
                new DebouncedClickListener(actionImage, listener, 1000);
        }
    }

    @Override
    public void setReadOnly(boolean value) {
        // Passing false re-enables both views, which also undoes any disabling done by action code
        // 14 or by setActionButtonDisabled.
        if (value) {
            actionButton.setEnabled(false);
            actionImage.setEnabled(false);
        } else {
            actionButton.setEnabled(true);
            actionImage.setEnabled(true);
        }
    }

    /**
     * Returns the measured width of the image when an image is used which is not fit to
     * its container.
     *
     * @return 0 if such an image isn't used or image width otherwise
     */
    public int getBitmapWidth() {
        int imageWidth = 0;
        // Only a shown image that is not fit to its container is measured. measure(0,0) uses
        // UNSPECIFIED specs, so the result is the image's natural width. In every other case the
        // result is 0.
        if (prompt.isUseImage() && !prompt.mTreeElement.isFitToContainer()) {
            if (actionImage != null) {
                actionImage.measure(0, 0);
                imageWidth = actionImage.getMeasuredWidth();
            }
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(imageWidth, "getBitmapWidth: ", "org.raltalor.collect.android.widgets.a");
        return imageWidth;
    }

    @Override
    public void setFocus(Context context) {
    }

    /**
     * @return minimumWidth which this Widget needs to be displayed right
     */
    @Override
    public int getMinimumWidth() {
        // Returns a fixed dimension whatever the content is. The float pixel value is truncated to
        // an int.
        int textViewMinimumWidthFitToImage =
                (int) getResources().getDimension(R.dimen.image_widget_min_width);
        return textViewMinimumWidthFitToImage;
    }

    /** Stretches the widget and its action button over the whole row (the fit-to-screen setting). */
    public final void fitToScreen() {
        // Only params that already exist are changed. If the widget has no layout params yet, its
        // own width is left unchanged. The action image's width is never changed here.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        if (actionButton != null) {
            ViewGroup.LayoutParams buttonParams = actionButton.getLayoutParams();
            if (buttonParams != null) {
                buttonParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                actionButton.setLayoutParams(buttonParams);
            }
        }
    }

    /** Builds the views for the prompt, as setPrompt does. */
    public void buildView(FormEntryPrompt prompt) {
        // This is a plain alias: every rule of setPrompt applies, including the rebuild and the
        // asynchronous image load.
        setPrompt(prompt);
    }

    /** Runs the widget's action, as a tap on its button does (the button has no click listener, only its touch listener). */
    public void performAction() {
        // Does nothing when no listener was stored, for example before setOnClickListener is
        // called or when only codes 1, 2, 3 or 8 were ever seen. actionButton is passed as the
        // clicked view.
        if (actionButton != null && clickListener != null) {
            clickListener.onClick(actionButton);
        }
    }
}
