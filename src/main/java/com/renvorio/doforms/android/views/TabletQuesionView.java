/*
 * Builds and lays out one form question for the tablet screen: a caption, a hint, an optional hint
 * image and an input widget made by TabletWidgetFactory, sized to the screen width minus padding
 * and any group-offset width. The constructors either inflate a layout and call buildView, which
 * keeps its widget in mTabletQuestionWidget, or, for prompts the superclass accepts through
 * isSupportedDirectView, call newBuildView, which keeps its widget in mIFormViewQuestionWidget and
 * also draws heading shading and answer borders. Every build path stores formEntryPrompt and
 * mFormIndex first, and the selection, click, border and width methods read them later. The
 * IRemoveSpace methods let a container ask for border widths and turn the top or bottom border of
 * a question on or off. The bBorderAboveDrawn and bBorderBelowDrawn flags track the last border
 * state so that repeated requests cost nothing.
 */
package com.renvorio.doforms.android.views;

import static com.renvorio.doforms.android.drawable.ShadingShape.FillStyle.BORDER_ALL;
import static com.renvorio.doforms.android.drawable.ShadingShape.FillStyle.BORDER_BOTTOM;
import static com.renvorio.doforms.android.drawable.ShadingShape.FillStyle.BORDER_LEFT;
import static com.renvorio.doforms.android.drawable.ShadingShape.FillStyle.BORDER_RIGHT;
import static com.renvorio.doforms.android.drawable.ShadingShape.FillStyle.BORDER_TOP;
import static com.renvorio.doforms.android.drawable.ShadingShape.FillStyle.FILL;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.listeners.FormEntryCallback;
import com.renvorio.doforms.android.tablet.utilities.TabletCommonUtils;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;
import com.renvorio.doforms.android.widgets.TabletAudioWidget;
import com.renvorio.doforms.android.widgets.TabletImageWidget;
import com.renvorio.doforms.android.widgets.TabletSaveAndSendWidget;
import com.renvorio.doforms.android.widgets.TabletSignatureWidget;
import com.renvorio.doforms.android.widgets.TabletSketchWidget;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import com.renvorio.doforms.android.widgets.TabletVideoWidget;
import com.renvorio.doforms.android.widgets.TabletWidgetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.AttachmentWidget;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.FormWidget;
import org.raltalor.collect.android.widgets.MinimumWidthProvider;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.NfcWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;

/**
 * Custom question view for the Tablet. It contains the bounding box for the
 * question (and grid inside if applicable). It also contains the widget for
 * real input.
 */
public class TabletQuesionView extends QuestionView implements IRemoveSpace{

    private static final String TAG = "TabletQuesionView";

    /**
     * Container that gets focus and the click listener. It is question_intact_for_action for
     * action and data-type-16 prompts, and question_intact for the others. It stays null on the
     * newBuildView, printing and dummy paths, which never assign it.
     */
    LinearLayout mQuestionIntact = null;

    /**
     * Widget created by buildView through createWidgetFromPromptForTablet. The newBuildView path
     * leaves it null and uses mIFormViewQuestionWidget instead.
     */
    ITabletQuestionWidget mTabletQuestionWidget = null;
    /**
     * Hint image that AddHintImage adds to hint_image_container. It is null until a hint image is
     * actually added.
     */
    HintImageView hintImgV = null;
    
    /**
     * Data-type codes whose answers get shading and borders; isSupportShadingAndBorder checks them
     * through supportedShadingDataType.
     */
    protected Integer[] arrShadingDataType = {1, 3, 2, 21, 4, 5, 6, 13, 22};
    /**
     * Control-type codes that also turn on shading and borders, checked through
     * supportedShadingControlType.
     */
    protected Integer[] arrShadingControlType = {2, 3, 10, 14, 15, 12, 13, 16, 17};
    
    /**
     * Wrapped in lists so that contains() can be used. The int from getDataType() is boxed to
     * Integer, and Integer.equals then compares by value.
     */
    protected List<Integer> supportedShadingDataType = new ArrayList<Integer>(Arrays.asList(arrShadingDataType));
    /**
     * Checked with contains() on the boxed result of getControlType(), the same way as the
     * data-type list.
     */
    protected List<Integer> supportedShadingControlType = new ArrayList<Integer>(Arrays.asList(arrShadingControlType));

    // width taken by the offset (group) views
    int mOffsetCntWidth = 0;

    /**
     * True only for views made by the on-demand constructor, which inflates no layout.
     */
    boolean bDummy = false;

    /**
     * Position of the prompt in the form. getFormIndex returns it, and getName turns it into text;
     * it is null until a constructor or a build method sets it.
     */
    private FormIndex mFormIndex = null;
    /**
     * Last top-border state applied by redrawBorderAbove. It starts true, so a first request to
     * draw the border changes nothing.
     */
    boolean bBorderAboveDrawn = true;
    /**
     * Last bottom-border state applied by redrawBorderBelow. It starts true, like the top flag.
     */
    boolean bBorderBelowDrawn = true;
    /**
     * Prompt used by the selection, click, border and shading methods. It is set by the build
     * methods and by the five-argument constructor, and is null in views made by the text-only or
     * dummy constructors.
     */
    FormEntryPrompt formEntryPrompt;

    /**
     * Default constructor
     * 
     * @param questionText
     * @param context
     * @param instancePath
     */
    public TabletQuesionView(String questionText, Context context, String instancePath) {

        // Text-only variant with no prompt. It inflates the tablet layout into this view, so the
        // layout's children become direct lookups through findViewById, and then sets the caption.
        super(context, instancePath);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.tablet_question_view, this, true);
        // This container must exist in tablet_question_view, because setFocusable is called on it
        // straight away.
        mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);

        // for Tablet so that the focus can be highlighted
        mQuestionIntact.setFocusable(true);
        // Sets the caption as plain text, with no HTML handling or required-field marker.
        TextView qText = (TextView) findViewById(R.id.question_text);
        qText.setText(questionText);
    }

    /**
     * Default constructor
     * 
     * @param questionText
     * @param context
     * @param instancePath
     * @param offset
     */
    public TabletQuesionView(String questionText, Context context, String instancePath, int offset) {

        // Same as the text-only constructor, but it also fills offset_container with group views.
        // Their returned width is dropped here, so mOffsetCntWidth stays 0.
        super(context, instancePath);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.tablet_question_view, this, true);
        mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);

        // for Tablet so that the focus can be highlighted
        mQuestionIntact.setFocusable(true);
        // The constant 2 and the offset are passed unchanged to addGroupView.
        LinearLayout offsetContainer = (LinearLayout) findViewById(R.id.offset_container);
        // add the offset views
        TabletCommonUtils.getInstance().addGroupView(getContext(), offsetContainer, 2, offset);

        TextView qText = (TextView) findViewById(R.id.question_text);
        qText.setText(questionText);
    }

    /**
     * @param prompt
     * @param context
     * @param instancePath
     */
    public TabletQuesionView(FormEntryPrompt prompt, Context context, String instancePath) {

        // Prompt variant without an offset. It picks the intact container from the prompt's action
        // and data type and then builds the view with buildView.
        super(context, instancePath);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pv = null;
        // question_intact_for_action is used for action and save-and-send prompts
        if (prompt.getAction() >= 0 || prompt.getDataType() == 16) {
            // Both branches inflate the same layout. They differ only in which container becomes
            // mQuestionIntact and which one is hidden.
            pv = li.inflate(R.layout.tablet_question_view, this, true);
            mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact_for_action);
            mQuestionIntact.setVisibility(View.VISIBLE);

            // The regular container is hidden so that only the action container shows for these
            // prompts.
            pv = findViewById(R.id.question_intact);
            pv.setVisibility(View.GONE);
        } else {
            pv = li.inflate(R.layout.tablet_question_view, this, true);
            mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);
        }

        // for Tablet so that the focus can be highlighted
        mQuestionIntact.setFocusable(true);
        // Must run after inflation and after mQuestionIntact is assigned: buildView looks its
        // views up by id, and on old SDKs it posts layout updates to mQuestionIntact.
        buildView(prompt, context);
    }

    /**
     * @param prompt
     * @param context
     * @param instancePath
     * @param offset
     */
    public TabletQuesionView(FormEntryPrompt prompt, Context context, String instancePath, int offset) {

        // Prompt variant with an offset. It matches the three-argument prompt constructor, but
        // also adds the group views and records their width for buildView's frame sizing.
        super(context, instancePath);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pv = null;
        // question_intact_for_action is used for action and save-and-send prompts
        if (prompt.getAction() >= 0 || prompt.getDataType() == 16) {
            pv = li.inflate(R.layout.tablet_question_view, this, true);
            mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact_for_action);
            mQuestionIntact.setVisibility(View.VISIBLE);

            pv = findViewById(R.id.question_intact);
            pv.setVisibility(View.GONE);
        } else {
            pv = li.inflate(R.layout.tablet_question_view, this, true);
            mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);
        }

        // for Tablet so that the focus can be highlighted
        mQuestionIntact.setFocusable(true);
        LinearLayout offsetContainer = (LinearLayout) findViewById(R.id.offset_container);
        // add the offset views and return the total width they use
        mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(), offsetContainer, 2, offset);
        // The width returned by addGroupView is kept only when offset is 0 or less. With offset 3,
        // for example, mOffsetCntWidth ends up 0 and setLayoutParamforViewFrame subtracts nothing.
        if (offset > 0)
            mOffsetCntWidth = 0;

        // getContext() returns the context passed to super, so this is the same context the other
        // constructors pass directly.
        buildView(prompt, getContext());
    }
    
    public TabletQuesionView(FormEntryPrompt formEntryPrompt, Context context
            , String instancePath, int offset, OnQuestionViewChangeListener listener) {
        // Main constructor, which takes a change listener. Prompts that pass isSupportedDirectView
        // get the newer layout, or a single printing line; all others take the same path as the
        // four-argument prompt constructor.
        super(context, instancePath);
        
        if (isSupportedDirectView(formEntryPrompt)) {
            // Stored before any branch so that later calls such as setSelected find the prompt
            // even on the printing path.
            this.formEntryPrompt = formEntryPrompt;
            mFormIndex = formEntryPrompt.getIndex();

            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Printing mode collapses the question into one text line, "caption: answer". The
            // answer part is dropped when the answer text is null or empty.
            boolean bIsZebraPrinting = AppUtils.getInstance().isZebraPrinting(getContext());
            if (bIsZebraPrinting) {
                String strTxt = formEntryPrompt.getLongText();
                // toSpanned(...).toString() removes HTML markup, so the printed line holds only
                // plain text.
                strTxt = AppUtils.getInstance().toSpanned(strTxt).toString();
                String strAnswer = formEntryPrompt.getAnswerText();
                if (!StringUtils.isNullOrEmpty(strAnswer)) {
                    strTxt += ": " + strAnswer;
                }
                // When both caption and answer are empty, nothing is inflated and the view stays
                // empty.
                if (!StringUtils.isNullOrEmpty(strTxt)) {
                    li.inflate(R.layout.question_view_printing, this, true);
                    TextView textPrinting = (TextView)findViewById(R.id.question_text_printing);
                    textPrinting.setVisibility(View.VISIBLE);
                    textPrinting.setText(strTxt);
                    
                    LinearLayout questionContainer = (LinearLayout) findViewById(R.id.question_container);
                    // Uses the print width instead of the screen width, so the line wraps to the
                    // printed page.
                    int newWidth = AppUtils.getInstance().getPrintWidth(context);
                    Log.i(TAG, "TabletQuesionView newWidth:" + newWidth);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(newWidth, LayoutParams.WRAP_CONTENT);
                    questionContainer.setLayoutParams(lp);
                    
                    // for print pdf
                    if (formEntryPrompt.isScoreSummaryControl()) {
                        // For a score-summary control the printed caption ends with a colon and
                        // has no answer text. The summary widget is placed below it instead.
                        strTxt = formEntryPrompt.getLongText();
                        strTxt = AppUtils.getInstance().toSpanned(strTxt).toString();
                        strTxt += ":";
                        textPrinting.setText(strTxt);
                        mIFormViewQuestionWidget = TabletWidgetFactory.createWidgetFromPromptForFormView(formEntryPrompt, context, mInstancePath, this, listener);
                        // Vertical orientation puts the summary widget under the caption instead
                        // of beside it.
                        questionContainer.setOrientation(LinearLayout.VERTICAL);
                        lp = new LinearLayout.LayoutParams(newWidth, LayoutParams.WRAP_CONTENT);
                        questionContainer.setLayoutParams(lp);
                        questionContainer.addView((View) mIFormViewQuestionWidget);
                    }
                }
                // On the printing path the widget field ends up holding a StringWidget for the
                // prompt, so setAnswer, getAnswer and cleanUp go through it.
                mIFormViewQuestionWidget = new StringWidget(context, formEntryPrompt, this, listener, instancePath);
            } 
            else {
                // Direct-view layout. This branch only ever sets mOffsetCntWidth to 0, so
                // newBuildView's width formula subtracts no group offset here.
                li.inflate(R.layout.new_tablet_question_view, this, true);
                LinearLayout offsetContainer = (LinearLayout) findViewById(R.id.offset_container);

                if (offset > 0)
                    mOffsetCntWidth = 0;

                // newBuildView uses views from new_tablet_question_view, so it must run after this
                // inflate.
                newBuildView(formEntryPrompt, getContext(), listener, offset);
            }
        } else {
            // Fallback for prompts not handled directly. It repeats the four-argument prompt
            // constructor, including its offset handling.
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View pv = null;
            // question_intact_for_action is used for action and save-and-send prompts
            if (formEntryPrompt.getAction() >= 0 || formEntryPrompt.getDataType() == 16) {
                // Action and data-type-16 prompts use the separate action container; all other
                // prompts keep question_intact.
                pv = li.inflate(R.layout.tablet_question_view, this, true);
                mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact_for_action);
                mQuestionIntact.setVisibility(View.VISIBLE);

                pv = findViewById(R.id.question_intact);
                pv.setVisibility(View.GONE);
            } else {
                pv = li.inflate(R.layout.tablet_question_view, this, true);
                mQuestionIntact = (LinearLayout) findViewById(R.id.question_intact);
            }

            // for Tablet so that the focus can be highlighted
            mQuestionIntact.setFocusable(true);
            LinearLayout offsetContainer = (LinearLayout) findViewById(R.id.offset_container);
            // add the offset views and return the total width they use
            mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(), offsetContainer, 2, offset);
            // As in the four-argument constructor, a positive offset clears the recorded offset
            // width.
            if (offset > 0)
                mOffsetCntWidth = 0;

            // Builds with buildView, so the widget lands in mTabletQuestionWidget and
            // mIFormViewQuestionWidget keeps whatever value the superclass gave it.
            buildView(formEntryPrompt, getContext());
        }
    }
    
    /**
     * Create a TabletQuestionView object for On-demand loading
     * 
     * @param prompt
     * @param context
     */
    public TabletQuesionView(FormEntryPrompt prompt, Context context, String instancePath, int offset, boolean bDummy) {
        // Placeholder for on-demand loading. It inflates nothing and stores only the index and the
        // dummy flag, so getFormIndex, getName and isDummy work, while methods that look up views
        // find none.
        super(context, instancePath);
        mFormIndex = prompt.getIndex();
        this.bDummy = bDummy;

    }

    /**
     * Direct-view build. It sets caption and hint text and their visibility, adds a hint image,
     * creates the form-view widget, sizes question_container, and applies padding, shading,
     * borders and caption or hint justification, in that order. Later steps read the visibility
     * set by earlier ones.
     */
    public void newBuildView(FormEntryPrompt formEntryPrompt, Context context, OnQuestionViewChangeListener listener, int offset) {

        this.formEntryPrompt = formEntryPrompt;
        // Stored again here because newBuildView can also be called on its own, outside the
        // constructor.
        mFormIndex = formEntryPrompt.getIndex();

        // One params object is shared by caption and hint, so both follow the image justification.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Matching ignores case: "Left", "RIGHT" and "center" all work. Any other value leaves the
        // params' default gravity and only logs. getImageJustification must not return null,
        // because equalsIgnoreCase is called on its result.
        if ((formEntryPrompt.getImageJustification()).equalsIgnoreCase("left")) {
            lp2.gravity = Gravity.LEFT;
        } else if ((formEntryPrompt.getImageJustification()).equalsIgnoreCase("right")) {
            lp2.gravity = Gravity.RIGHT;
        } else if ((formEntryPrompt.getImageJustification()).equalsIgnoreCase("center")) {
            lp2.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            Log.d(TAG, "buildView:NOT DEFINE");
        }

        TextView qText = (TextView) findViewById(R.id.question_text);
        qText.setLayoutParams(lp2);

        TextView hintText = (TextView) findViewById(R.id.help_text);
        hintText.setLayoutParams(lp2);
        
        // For data type 17, both texts are hidden and question_intact loses its background, so
        // only the widget shows.
        if (formEntryPrompt.getDataType() == 17) {
            findViewById(R.id.question_text).setVisibility(View.GONE);
            findViewById(R.id.help_text).setVisibility(View.GONE);
            LinearLayout quesIntact = (LinearLayout) findViewById(R.id.question_intact);
            quesIntact.setBackgroundDrawable(null);
        } else {
            OnClickListener clickListener = new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick v:" + v + ", listener!=null: " + (listener!=null));
                    if (listener!=null)
                        listener.onFocusChanged(TabletQuesionView.this, true, true);
                }
            };
            
            // set the relevant views
            TextView questionText = (TextView) findViewById(R.id.question_text);
            // Lets the caption wrap to several lines instead of scrolling sideways.
            questionText.setHorizontallyScrolling(false); // text can be bigger than screen
            // human text
            String sHtmlStyledQuestionText = formEntryPrompt.getLongText();
            // Special characters are processed before the HTML marker is added, so the marker's
            // own tags pass through untouched.
            sHtmlStyledQuestionText = AppUtils.getInstance().processSpecialChars(sHtmlStyledQuestionText);
            // Required questions get a red asterisk in HTML. Other questions get a trailing space,
            // and both results are rendered through toSpanned.
            if (formEntryPrompt.isRequired()) {
                sHtmlStyledQuestionText = sHtmlStyledQuestionText + " <font color=\"red\">*</font>";
                questionText.setText(AppUtils.getInstance().toSpanned(sHtmlStyledQuestionText));
            } else {
                questionText.setText(AppUtils.getInstance().toSpanned(sHtmlStyledQuestionText + " "));
            }
            // The check uses the rendered text, so a caption that becomes empty after HTML
            // handling is hidden as well.
            String strTxt = questionText.getText().toString();
            
            if (strTxt.equals("")) {
                questionText.setVisibility(View.GONE);
            }

            // For data type 16 the shared params become horizontally centred. This changes the
            // params that caption and hint already hold.
            if (formEntryPrompt.getDataType() == 16) {
                lp2.gravity = Gravity.CENTER_HORIZONTAL;
            }

            TextView hText = (TextView) findViewById(R.id.help_text);
            hText.setHorizontallyScrolling(false); // text can be bigger than
                                                   // screen

            String sHintText = formEntryPrompt.getHelpText();

            // A hint that is blank after trimming hides the help view. getHelpText must not return
            // null, because trim is called on it.
            if (!sHintText.trim().equals("")) {
                sHintText = sHintText + " ";
                hText.setText(AppUtils.getInstance().toSpanned(sHintText));
            } else {
                hText.setVisibility(View.GONE);
            }
            if (formEntryPrompt.isDisplayMobile()) {
                // The && binds tighter than ||. A hint image is added for any type except 19 and
                // 23, and also for 19 or 23 when the prompt is a retrieve.
                if (formEntryPrompt.getDataType() != 19 && formEntryPrompt.getDataType() != 23
                        || formEntryPrompt.isRetrieve()) {
                    AddHintImage(formEntryPrompt);
                }
            }
        }

        // Precedence again: the texts are hidden for type 20 or 11 that uses an action button, and
        // for any retrieve prompt whatever its type.
        if ((formEntryPrompt.getDataType() == 20 || formEntryPrompt.getDataType() == 11)
                && formEntryPrompt.isUseActionButton() || formEntryPrompt.isRetrieve()) {
            findViewById(R.id.question_text).setVisibility(View.GONE);
            findViewById(R.id.help_text).setVisibility(View.GONE);
        }
        // Type 1 prompts with isLEBluetooth also show no caption or hint.
        if (formEntryPrompt.getDataType() == 1 && formEntryPrompt.isLEBluetooth()) {
            findViewById(R.id.question_text).setVisibility(View.GONE);
            findViewById(R.id.help_text).setVisibility(View.GONE);
        }

        // Data type 15 is the label case. The widget goes into question_container,
        // question_view_content is hidden, and the label gets its own shading and padding.
        if (formEntryPrompt.getDataType() == 15) {
            TextView questionText = (TextView) findViewById(R.id.question_text);
            TextView hText = (TextView) findViewById(R.id.help_text);
            LinearLayout labelContainer = (LinearLayout) findViewById(R.id.question_container2);
            // Precedence: the label keeps a row-height minimum when it has caption text or a
            // non-blank hint.
            if (formEntryPrompt.getLongText() != null && !formEntryPrompt.getLongText().equals("")
                    || !formEntryPrompt.getHelpText().trim().equals("")) {
                // A label with only a hint image collapses fully when read-only. The final branch
                // covers every other label, for example one with no texts and no hint link.
                labelContainer.setGravity(Gravity.CENTER_VERTICAL);
                labelContainer.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.table_row_min_height));
            } else if (formEntryPrompt.getHintLink() != null && formEntryPrompt.isReadOnly()) {
                // label with only a hint image
                findViewById(R.id.question_text).setVisibility(View.GONE);
                findViewById(R.id.help_text).setVisibility(View.GONE);
                labelContainer.setVisibility(View.GONE);
            } else {
                labelContainer.setGravity(Gravity.CENTER_VERTICAL);
                labelContainer.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.table_row_min_height));
            }
            // Must run before the tag check further down, because setLabelShading stores the
            // heading colour as the container's tag.
            setLabelShading(formEntryPrompt);

            // Full-width caption so its gravity can place the text inside the label area.
            questionText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            questionText.setGravity(lp2.gravity);
            // paddingLarge leaves room for the label's top and bottom lines. For example, a small
            // padding of 4 and a line width of 2 give 4*2+2 = 10.
            int paddingSmall = (int) getResources().getDimension(R.dimen.label_top_bottom_padding_question_text);
            int paddingLarge = paddingSmall * 2 + (int) getResources().getDimension(R.dimen.label_top_bottom_line_width);
            // With both texts visible, the outer edges get the large padding and the edges facing
            // each other get the small one.
            if (questionText.getVisibility() == View.VISIBLE && hText.getVisibility() == View.VISIBLE) {
                questionText.setPadding(10, paddingLarge, 10, paddingSmall);
                hText.setPadding(10, paddingSmall, 10, paddingLarge);
            }
            // A lone caption gets the large padding on both edges. The same holds for a lone hint
            // in the next check.
            if (hText.getVisibility() == View.GONE) {
                questionText.setPadding(10, paddingLarge, 10, paddingLarge);
            }
            if (questionText.getVisibility() == View.GONE) {
                hText.setPadding(10, paddingLarge, 10, paddingLarge);
            }
            // no left padding when the label has no heading color
            if (labelContainer.getTag() instanceof Integer) {
                // The tag holds the heading colour that setLabelShading stored as an Integer. The
                // instanceof check skips labels whose tag was never set.
                int headingColor = (Integer) labelContainer.getTag();
                if (headingColor == -1 || headingColor == 0) {
                    questionText.setPadding(0, questionText.getPaddingTop(), questionText.getPaddingRight(), questionText.getPaddingBottom());
                    hText.setPadding(0, hText.getPaddingTop(), hText.getPaddingRight(), hText.getPaddingBottom());
                }
            }
            // With centred justification, the hint text is centred inside its own view too.
            if (lp2.gravity == Gravity.CENTER_HORIZONTAL) {
                hText.setGravity(Gravity.CENTER);
            }
            LinearLayout lNSQuestionContainerLayout = (LinearLayout) findViewById(R.id.question_container);
            // The label widget is added to question_container with WRAP_CONTENT width and a fixed
            // height of 1 pixel, and question_view_content is hidden.
            mIFormViewQuestionWidget = TabletWidgetFactory.createWidgetFromPromptForFormView(formEntryPrompt, context, mInstancePath, this, listener);
            lNSQuestionContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1));
            lNSQuestionContainerLayout.addView((View) mIFormViewQuestionWidget);
            findViewById(R.id.question_view_content).setVisibility(View.GONE);
        } else {
            // add the widget for real data entry
            LinearLayout lNSFieldLayout = (LinearLayout) findViewById(R.id.question_view_content);
            // Every other type puts its widget in question_view_content. Type 16 gets a centred,
            // wrap-content container.
            mIFormViewQuestionWidget = TabletWidgetFactory.createWidgetFromPromptForFormView(formEntryPrompt, context, mInstancePath, this, listener);
            if (formEntryPrompt.getDataType() == 16) {
                LinearLayout.LayoutParams lstst = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lstst.gravity = Gravity.CENTER_HORIZONTAL;
                lNSFieldLayout.setLayoutParams(lstst);
                lNSFieldLayout.addView((View) mIFormViewQuestionWidget);
            } else {
                lNSFieldLayout.addView((View) mIFormViewQuestionWidget);
            }
        }

        // Precedence: show-as-text calculations, and control type 16 added as space, both hide the
        // texts and lose the content's top padding.
        if (formEntryPrompt.isCalculate() && formEntryPrompt.isShowAsTextMobile() || formEntryPrompt.getControlType() == 16 && formEntryPrompt.isAddAsSpace()) {
        	findViewById(R.id.question_text).setVisibility(View.GONE);
        	findViewById(R.id.help_text).setVisibility(View.GONE);
        	LinearLayout lay = (LinearLayout)findViewById(R.id.question_view_content);
        	lay.setPadding(lay.getPaddingLeft(), 0, lay.getPaddingRight(), lay.getPaddingBottom());
        }
        
        // Re-checks visibility after all earlier branches. With no caption and no hint, the
        // content loses its top padding, so nothing leaves an empty band above the widget.
        if (findViewById(R.id.question_text).getVisibility() == View.GONE && findViewById(R.id.help_text).getVisibility() == View.GONE ){
        
        	LinearLayout lNSQuestionContainer = (LinearLayout) findViewById(R.id.question_view_content);
        	lNSQuestionContainer.setPadding(lNSQuestionContainer.getPaddingLeft(), 0, lNSQuestionContainer.getPaddingRight(), lNSQuestionContainer.getPaddingBottom());
        
        }
        // The context must be an Activity; the cast fails for any other context.
        Activity activity = (Activity) context;
        LinearLayout questionContainer = (LinearLayout) findViewById(R.id.question_container);
        LinearLayout.LayoutParams lp;
        // Width of the question box is the screen width minus the left and right inside padding
        // and any group-offset width. For example, 1280 - (16+16) - 0 = 1248.
        int paddingWidth = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
        int newWidth = activity.getWindowManager()
                .getDefaultDisplay()
                .getWidth() - paddingWidth - mOffsetCntWidth;
        // Widgets that report a minimum width widen the box only when the prompt already has an
        // answer. For example, a minimum of 1500 replaces 1248.
        if (mIFormViewQuestionWidget instanceof MinimumWidthProvider) {
            if (formEntryPrompt.getAnswerValue() != null) {
                int minWidth = ((MinimumWidthProvider) mIFormViewQuestionWidget).getMinimumWidth();
                if (minWidth > newWidth) {
                    newWidth = minWidth;
                }
            }
        }

        // The cast relies on RetrieveWidget being an ActionWidget. The button bitmap width can
        // only widen the box, never narrow it.
        if (mIFormViewQuestionWidget instanceof ActionWidget || mIFormViewQuestionWidget instanceof RetrieveWidget) {
            ActionWidget w = (ActionWidget) mIFormViewQuestionWidget;
            int actionWidth = w.getBitmapWidth();
            if (actionWidth > newWidth) {
                newWidth = actionWidth;
            }
            
            // A read-only retrieve keeps its button but disables it.
            if (isRetrieveReadOnly())
            	w.setActionButtonDisabled();
        } else if (mIFormViewQuestionWidget instanceof GeoPointWidget) {
            // Geo-point widgets widen the box to their bitmap width in the same way.
            GeoPointWidget w = (GeoPointWidget) mIFormViewQuestionWidget;
            int geoPointWidth = w.getBitmapWidth();
            if (geoPointWidth > newWidth) {
                newWidth = geoPointWidth;
            }
        }
        // In print mode the print width replaces every width worked out above, including any
        // widening.
        if (AppUtils.getInstance().isPrinting(getContext())) {
            int oldW = newWidth;
            newWidth = AppUtils.getInstance().getPrintWidth(context);
            Log.i(TAG, "newBuildView oldW:" + oldW + ", newWidth:" + newWidth);
        }
        // Passes the final width to select widgets so their option bitmaps match the box.
        refreshChooseOneSelectMultiBitmapWidth(newWidth);
        Log.i(TAG, "newBuildView newWidth: " + newWidth + ", mOffsetCntWidth:" + mOffsetCntWidth + ", screenW:" + activity.getWindowManager().getDefaultDisplay().getWidth() + ", paddingLR: " + paddingWidth+", isRemovingSpaveBelow:"+formEntryPrompt.isRemovingSpaveBelow()
        		+", isRemovingSpaveAbove:"+formEntryPrompt.isRemovingSpaveAbove());
        // New params replace any earlier ones, so this width is what getAboveBorderWidth and
        // getBelowBorderWidth read later.
        lp = new LinearLayout.LayoutParams(newWidth, LayoutParams.WRAP_CONTENT);
        questionContainer.setLayoutParams(lp);
        // The remove-space flags zero the top or bottom padding of the box, so neighbouring
        // questions can touch.
        if (formEntryPrompt.isRemovingSpaveAbove()) {
            questionContainer.setPadding(questionContainer.getPaddingLeft(), 0, questionContainer.getPaddingRight(), questionContainer.getPaddingBottom());
        }
        if (formEntryPrompt.isRemovingSpaveBelow()) {
            questionContainer.setPadding(questionContainer.getPaddingLeft(), questionContainer.getPaddingTop(), questionContainer.getPaddingRight(), 0);
        }
        // Must run after all visibility changes, because setShadingAndBorder shades the heading
        // only when a caption or hint is visible.
        setShadingAndBorder(formEntryPrompt);
        
        // Caption and hint justification codes 0, 1 and 2 mean left, centre and right; other codes
        // keep the default gravity. New params objects replace the earlier ones, which also drops
        // the CENTER_VERTICAL gravity that setShadingAndBorder set on the old params.
        if(formEntryPrompt.hasJustification()){
        	
        	//CAPTION
      		LinearLayout.LayoutParams captionL = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  	  		if(formEntryPrompt.getCaptionJustification()==0)
  	  			captionL.gravity = Gravity.LEFT;
  	  		else if(formEntryPrompt.getCaptionJustification()==1)
  	  			captionL.gravity = Gravity.CENTER_HORIZONTAL;
  	  		else if(formEntryPrompt.getCaptionJustification()==2)
  	  			captionL.gravity = Gravity.RIGHT;
  	  		
  	  		TextView mQuestionText = (TextView)findViewById(R.id.question_text);
  	  		mQuestionText.setLayoutParams(captionL);	
  	  		
  	  		//HINT
  	  		LinearLayout.LayoutParams hintL = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  	  		if(formEntryPrompt.getHintJustification()==0)
  	  			hintL.gravity = Gravity.LEFT;
  	  		else if(formEntryPrompt.getHintJustification()==1)
  	  			hintL.gravity = Gravity.CENTER_HORIZONTAL;
  	  		else if(formEntryPrompt.getHintJustification()==2)
  	  			hintL.gravity = Gravity.RIGHT;
  	  		
  	  		TextView mHelpText = (TextView)findViewById(R.id.help_text);
  	  		mHelpText.setLayoutParams(hintL);

        }
    }

    /**
     * 
     * @param newWidth: the widget's width which will be set for Option, SelectOne, SelectMulti etc
     */
    public void refreshChooseOneSelectMultiBitmapWidth(int newWidth) {
        // Only select-one and select-multi widgets take the width; any other widget, including
        // null, is ignored.
        Log.i(TAG, "refreshChooseOneSelectMultiBitmapWidth width: " + newWidth);
        if (mIFormViewQuestionWidget instanceof SelectOneWidget) {
            ((SelectOneWidget) mIFormViewQuestionWidget).setRadioBitmapWidth(newWidth);
        } else if (mIFormViewQuestionWidget instanceof SelectMultiWidget) {
            ((SelectMultiWidget) mIFormViewQuestionWidget).setCheckboxBitmapWidth(newWidth);
        }
    }

    /**
     * Decides whether a prompt gets heading shading and an answer border, from the type lists and
     * some type-specific flags. isRemovingSpaceAbove and isRemovingSpaceBelow use the same check.
     */
    public boolean isSupportShadingAndBorder(FormEntryPrompt formEntryPrompt){
    	// The && terms bind tighter than ||. For example, type 10 qualifies only without advanced
    	// geo, type 1 only with lookup available, and types 20 and 11 only without an action
    	// button.
    	boolean b = supportedShadingDataType.contains(formEntryPrompt.getDataType())
        		|| supportedShadingControlType.contains(formEntryPrompt.getControlType())
        		|| formEntryPrompt.isScoreSummaryControl()
        		|| formEntryPrompt.getDataType() == 10
    					&& !formEntryPrompt.isGeoAdvanced()
            	    || formEntryPrompt.getDataType() == 1
            	        && formEntryPrompt.isLookupAvailable()
            	    || formEntryPrompt.getDataType() == 20
            	        && !formEntryPrompt.isUseActionButton()
            	    || formEntryPrompt.getDataType() == 19
            	        && formEntryPrompt.getAction() == 43
            	    || formEntryPrompt.getDataType() == 11
            	        && !formEntryPrompt.isUseActionButton();
        // A retrieve prompt never gets shading, whatever the checks above returned.
        b = !formEntryPrompt.isRetrieve() ? b : false;
        return b;
    }
    
    /**
     * Shades the heading area and then borders the answer area, for supported prompts only.
     * Unsupported prompts keep their layout backgrounds and only log.
     */
    void setShadingAndBorder(FormEntryPrompt prompt) {
    	boolean bShadeAndBorder = isSupportShadingAndBorder(prompt);
    	float fBorderWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
    	int padding = (int)getContext().getResources().getDimension(R.dimen.shading_padding);
    	
        if (bShadeAndBorder) {
        	// With no caption or hint visible, the heading background is skipped, but the answer
        	// border below is still applied.
        	if (findViewById(R.id.question_text).getVisibility() == View.VISIBLE 
                	|| findViewById(R.id.help_text).getVisibility() == View.VISIBLE) {
        		LinearLayout labelContainer = (LinearLayout) findViewById(R.id.question_container2);
                TextView questionText = (TextView) findViewById(R.id.question_text);
                TextView helpText = (TextView) findViewById(R.id.help_text);
                
                ((LinearLayout.LayoutParams)questionText.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
                // Caption and hint share the prompt's text colour. setSelected later replaces it
                // with the active colour while the question is selected.
                questionText.setTextColor(prompt.getTextColor(getContext()));                
                ((LinearLayout.LayoutParams)helpText.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
                helpText.setTextColor(prompt.getTextColor(getContext()));
            
                int fillColor = prompt.getHeadingColor(getContext());
                // The border takes the fill colour by default, so it blends with the fill. Only a
                // border around the heading switches it to the grid-line colour.
                int borderColor = fillColor;
                // Reads the field formEntryPrompt rather than the parameter. newBuildView stores
                // the same prompt in the field before it calls this method.
                if(formEntryPrompt.isBorderAroundHeading(getContext()))
                	borderColor = getContext().getResources().getColor(R.color.table_grid_line_color);
        		EnumSet<ShadingShape.FillStyle> style = EnumSet.of(FILL, BORDER_LEFT, BORDER_RIGHT, BORDER_TOP);
        		// The heading draws its own bottom edge only when the answer has no border.
        		// Otherwise the answer border's top edge sits there.
        		if(!formEntryPrompt.isBorderAroundAnswer(getContext()))
        			style.add(ShadingShape.FillStyle.BORDER_BOTTOM);        		
        		ShapeDrawable d = new ShapeDrawable(new ShadingShape(getContext(), fillColor, borderColor, fBorderWidth, style));
            	labelContainer.setBackgroundDrawable(d);
            	Log.i(TAG, "setShadingAndBorder border:" + formEntryPrompt.isBorderAroundHeading(getContext()) + ", fill-color:" + fillColor);
            	// Extra padding and a minimum height apply only when there is a visible heading,
            	// meaning a heading border or a fill colour other than white or transparent.
            	if(formEntryPrompt.isBorderAroundHeading(getContext()) 
            			|| (fillColor != Color.WHITE && fillColor != Color.TRANSPARENT)){// heading
                	int padding_small = (int)getContext().getResources().getDimension(R.dimen.label_top_bottom_padding_question_text);
                	int min_height = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
                    labelContainer.setGravity(Gravity.CENTER_VERTICAL);
                    labelContainer.setMinimumHeight(min_height);
        			labelContainer.setPadding(
        				padding, padding_small*2, 
        				padding, padding_small*2);
                	// The gap between caption and hint is split so it equals padding_small
                	// whichever text carries it; a lone text gets no inner padding.
                	if(helpText.getVisibility() == View.VISIBLE){
                		questionText.setPadding(0,0,0, padding_small);
            		}else{
            			questionText.setPadding(0,0,0, 0);
            		}
            		
            		if(questionText.getVisibility() == View.VISIBLE){
            			helpText.setPadding(0,padding_small,0, 0);
            		}else{
            			helpText.setPadding(0,0,0, 0);
            		}
            	}
            }
        	// Borders the answer area for every supported prompt, whether or not a heading was
        	// shaded.
        	setBorderForQuestionViewContent(prompt);
        }     
        else {
        	Log.i(TAG, "setShadingAndBorder NOT support shaded headings: " + prompt.getDataName());
        }
    }
    
    /**
     * Builds the answer area's background as a state list: a thicker selected-state outline for
     * some widget types, plus a plain border when the prompt asks for one. Padding is chosen by
     * widget type.
     */
    private void setBorderForQuestionViewContent(FormEntryPrompt formEntryPrompt){
    	
    	float fBorderWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
    	int padding = (int)getContext().getResources().getDimension(R.dimen.shading_padding);
    	LinearLayout questionViewContent = (LinearLayout) findViewById(R.id.question_view_content);
    	StateListDrawable s1 = new StateListDrawable();
		// Starts with a full box. The branches below may remove the bottom edge or replace the
		// whole style.
		EnumSet<ShadingShape.FillStyle> style = EnumSet.of(FILL, BORDER_LEFT, BORDER_RIGHT, BORDER_TOP, BORDER_BOTTOM);
        // Order matters. Dropdown select-one widgets and lookups without NFC or mobile display are
        // caught here, before the later branch that handles the remaining select-one widgets and
        // lookups.
        if (mIFormViewQuestionWidget instanceof TextView 
        		|| mIFormViewQuestionWidget instanceof EmailReportWidget
        		|| (mIFormViewQuestionWidget instanceof LookupWidget
        				&& !formEntryPrompt.isDispNFCBtn()
        				&& !formEntryPrompt.isDisplayMobile())
        		|| (mIFormViewQuestionWidget instanceof SelectOneWidget
        				&& formEntryPrompt.isShowAsDropdown())) { 
			 questionViewContent.setPadding(questionViewContent.getPaddingLeft(), 0, questionViewContent.getPaddingRight(), questionViewContent.getPaddingBottom());
        }        
        else if (mIFormViewQuestionWidget instanceof NfcWidget
            	|| mIFormViewQuestionWidget instanceof BarcodeWidget
        		|| mIFormViewQuestionWidget instanceof CounterWidget
        		|| mIFormViewQuestionWidget instanceof TableDateTimeWidget
        		|| mIFormViewQuestionWidget instanceof SelectOneWidget
        		|| mIFormViewQuestionWidget instanceof SelectMultiWidget
        		|| (mIFormViewQuestionWidget instanceof LookupWidget
        				&& (formEntryPrompt.isDispNFCBtn()
        				|| formEntryPrompt.isDisplayMobile()))) {
        	
        	// Integer division halves the padding; for example, 9 gives 4 at the top and bottom.
        	questionViewContent.setPadding(0,(int)(padding/2),padding,(int)(padding/2));
        	// The selected-state outline is twice the normal width and uses the prompt's answer
        	// border colour. Read-only prompts and prompts with the outline turned off get none.
        	if (!formEntryPrompt.isReadOnly() && !formEntryPrompt.isTurnOffOutline()){
        		ShapeDrawable d3 = new ShapeDrawable(new ShadingShape(getContext(), 
            			getContext().getResources().getColor(R.color.transparent), 
            			formEntryPrompt.getBorderAnswerColor(getContext()), fBorderWidth*2, EnumSet.of(FILL, BORDER_ALL)));
	    		// Added before the default state. A state list uses the first entry that matches,
	    		// so a selected view shows this outline instead of the plain border.
	    		s1.addState(new int[]{android.R.attr.state_selected}, d3);
        	}
        	// Select widgets then replace the padding just set with their own button padding.
        	if(mIFormViewQuestionWidget instanceof SelectOneWidget
        			|| mIFormViewQuestionWidget instanceof SelectMultiWidget) {
        		questionViewContent.setPadding(padding, (int)getContext().getResources().getDimension(R.dimen.select_button_padding_top), padding, (int)getContext().getResources().getDimension(R.dimen.select_button_padding_bottom));
        	}
        }
        else if (mIFormViewQuestionWidget instanceof ScoreSummaryWidget 
				&& !((ScoreSummaryWidget)mIFormViewQuestionWidget).hasScoreSummary()) {//only padding on top for the heading
        	// A score summary with no data gets only a top padding equal to the border width.
        	questionViewContent.setPadding(0, (int)fBorderWidth, 0, 0);
        } 
        else if (mIFormViewQuestionWidget instanceof TabletAudioWidget
        		|| mIFormViewQuestionWidget instanceof TabletVideoWidget 
				|| mIFormViewQuestionWidget instanceof TabletSignatureWidget 
				|| mIFormViewQuestionWidget instanceof TabletSketchWidget 
				|| mIFormViewQuestionWidget instanceof TabletImageWidget 
				|| mIFormViewQuestionWidget instanceof TabletTrendWidget
				|| mIFormViewQuestionWidget instanceof AttachFormWidget
				|| mIFormViewQuestionWidget instanceof AttachmentWidget
				|| mIFormViewQuestionWidget instanceof GeoPointWidget) { // no border at the bottom
        	// Media, attachment and geo-point widgets lose the bottom edge of the answer box.
        	style.remove(ShadingShape.FillStyle.BORDER_BOTTOM);
        }
        else{
        	questionViewContent.setPadding(padding, padding, padding, padding);        	
        }
        // Show-as-text calculations and LE Bluetooth prompts use NONE, so the default-state shape
        // draws no fill and no edges.
        if (formEntryPrompt.isCalculate() && formEntryPrompt.isShowAsTextMobile()){
        	style = EnumSet.of(ShadingShape.FillStyle.NONE);
        }
        if(formEntryPrompt.isLEBluetooth()){
        	style = EnumSet.of(ShadingShape.FillStyle.NONE);
        }
        // The empty state set matches any state, so this border is the fallback. Without it, and
        // without a selected entry, the state list draws nothing.
        if(formEntryPrompt.isBorderAroundAnswer(getContext())){
    		ShapeDrawable d1 = new ShapeDrawable(
    				new ShadingShape(getContext(), 
    							getContext().getResources().getColor(R.color.transparent), 
    							getContext().getResources().getColor(R.color.table_grid_line_color), fBorderWidth, style));
    		s1.addState(new int[]{}, d1);
    	}
       	int qcl = questionViewContent.getPaddingLeft();
    	int qct = questionViewContent.getPaddingTop();
    	int qcr = questionViewContent.getPaddingRight();
    	int qcb = questionViewContent.getPaddingBottom();
    	questionViewContent.setBackgroundDrawable(s1);
    	// setting the background resets the padding, so restore it
    	questionViewContent.setPadding(qcl, qct, qcr, qcb);
    	// Arrow-style counters get a fixed-width button holder. The question box's current width
    	// is reduced by the same amount, so getBelowBorderWidth reports the narrower box.
    	if (mIFormViewQuestionWidget instanceof CounterWidget
    			&& ((CounterWidget)mIFormViewQuestionWidget).isArrowsType()) {
    		int holderWidth = (int)getContext().getResources().getDimension(R.dimen.shading_counter_button_holder_width);
        	LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(holderWidth, LayoutParams.MATCH_PARENT);
    		findViewById(R.id.counter_button_holder).setLayoutParams(buttonParams);
    		((LinearLayout)findViewById(R.id.question_container)).getLayoutParams().width -= holderWidth;
    	}
    	
    }
    
    /**
     * The empty body stops the framework from restoring saved state into this view and its
     * children. Widget contents come from the prompt, not from saved view state.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
       
    }
    
    @Override
    public FormWidget getWidgetClass(){
    	// Cast of the form-view widget. It returns null when only the buildView widget exists.
    	return (FormWidget) mIFormViewQuestionWidget;
    }
    
	@Override
	public IAnswerData getAnswer() {
		// buildView puts its widget in mTabletQuestionWidget and leaves the form-view widget null.
		if (mIFormViewQuestionWidget == null && mTabletQuestionWidget instanceof FormWidget)
			return ((FormWidget) mTabletQuestionWidget).getAnswer();
		// Any other case needs mIFormViewQuestionWidget to be a FormWidget.
		return ((FormWidget) mIFormViewQuestionWidget).getAnswer();
	}
    
    public boolean isDummy() {
        return bDummy;
    }

    /**
     * Checks identity, not equality: true only for the exact container object this view uses for
     * focus and clicks.
     */
    public boolean containsQuestionIntact(View viewInput) {
        return mQuestionIntact == viewInput;
    }

    @Override
    public FormIndex getFormIndex() {
        return mFormIndex;
    }

    /**
     * Older build path. It sets the texts and hint image much like newBuildView and creates the
     * widget with createWidgetFromPromptForTablet, but draws no shading or borders and sizes
     * question_view_frame instead of question_container.
     */
    public void buildView(FormEntryPrompt formEntryPrompt, Context context) {
        
        this.formEntryPrompt = formEntryPrompt;

        mFormIndex = formEntryPrompt.getIndex();

        // Same image-justification rule as newBuildView. It is applied to caption and hint through
        // one shared params object.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if ((formEntryPrompt.getImageJustification()).equalsIgnoreCase("left")) {
            lp.gravity = Gravity.LEFT;
        } else if ((formEntryPrompt.getImageJustification()).equalsIgnoreCase("right")) {
            lp.gravity = Gravity.RIGHT;
        } else if ((formEntryPrompt.getImageJustification()).equalsIgnoreCase("center")) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            Log.d(TAG, "buildView:NOT DEFINE");
        }

        TextView qText = (TextView) findViewById(R.id.question_text);
        qText.setLayoutParams(lp);

        TextView hintText = (TextView) findViewById(R.id.help_text);
        hintText.setLayoutParams(lp);

        // Type 17 hides both texts and removes question_intact's background, as in newBuildView.
        if (formEntryPrompt.getDataType() == 17) {
        	findViewById(R.id.question_text).setVisibility(View.GONE);
        	findViewById(R.id.help_text).setVisibility(View.GONE);
        	LinearLayout quesIntact = (LinearLayout) findViewById(R.id.question_intact);
            quesIntact.setBackgroundDrawable(null);
        } else {
            // set the relevant views
        	TextView questionText = (TextView) findViewById(R.id.question_text);
        	questionText.setHorizontallyScrolling(false); // text can be bigger
                                                         // than screen
            // human text
            String sHtmlStyledQuestionText = formEntryPrompt.getLongText();
            // reformatString comes from the superclass and runs before special-character
            // processing, for both caption and hint.
            sHtmlStyledQuestionText = reformatString(sHtmlStyledQuestionText); 
            sHtmlStyledQuestionText = AppUtils.getInstance().processSpecialChars(sHtmlStyledQuestionText);
            if (formEntryPrompt.isRequired()) {
                sHtmlStyledQuestionText = sHtmlStyledQuestionText + " <font color=\"red\">*</font>";
                questionText.setText(AppUtils.getInstance().toSpanned(sHtmlStyledQuestionText));

            } else {
                questionText.setText(AppUtils.getInstance().toSpanned(sHtmlStyledQuestionText + " "));
            }

            // An empty rendered caption hides the caption view.
            if (questionText.getText().toString().equals("")) {
                questionText.setVisibility(View.GONE);
            }
            if (formEntryPrompt.getDataType() == 16) {
            	lp.gravity = Gravity.CENTER_HORIZONTAL;
            }
            // set the relevant views
            TextView hText = (TextView) findViewById(R.id.help_text);
            hText.setHorizontallyScrolling(false); // text can be bigger than
                                                   // screen

            String sHintText = formEntryPrompt.getHelpText();
            sHintText = reformatString(sHintText);

            // A blank hint hides the help view. Unlike newBuildView, this path adds a hint image
            // for every type shown on mobile.
            if (!sHintText.trim().equals("")) {
                sHintText = sHintText + " ";
                hText.setText(AppUtils.getInstance().toSpanned(sHintText));
            } else {
                hText.setVisibility(View.GONE);
            }

            // adding image
            if (formEntryPrompt.isDisplayMobile()) {
                AddHintImage(formEntryPrompt);
            }
        }
       
        // Labels here get a grey caption background when they have caption text, and fixed padding
        // of 10 and 5 pixels on caption and hint. They get no widget.
        if (formEntryPrompt.getDataType() == 15) {
            TextView questionText = (TextView) findViewById(R.id.question_text);
            if (formEntryPrompt.getLongText() != null && !formEntryPrompt.getLongText().equals("")) {
                questionText.setBackgroundColor(getResources().getColor(R.color.solid_grey));
            }
            questionText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            questionText.setGravity(lp.gravity);
            // Set the padding
            questionText.setPadding(10, 5, 10, 5);
            // Copy the exact same padding to the hint
            TextView hText = (TextView) findViewById(R.id.help_text);
            hText.setPadding(10, 5, 10, 5);
            LinearLayout lnsQuestionContainer = (LinearLayout) findViewById(R.id.question_container);
            lnsQuestionContainer.setPadding(2, 2, 2, 2);
        } else {

            // The widget is always created, and added in one of three ways depending on the data
            // type.
            LinearLayout lNSQuestionContentLayout = (LinearLayout) findViewById(R.id.question_view_content);
            // For widgets that need to be edited in posted mode
            mTabletQuestionWidget = TabletWidgetFactory.createWidgetFromPromptForTablet(formEntryPrompt, context, mInstancePath);            
            if (formEntryPrompt.getDataType() == 16) {
            	LinearLayout.LayoutParams lstst = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	lstst.gravity = Gravity.CENTER_HORIZONTAL;
            	lNSQuestionContentLayout.setLayoutParams(lstst);
            	lNSQuestionContentLayout.addView((View) mTabletQuestionWidget);
           }
            else if (formEntryPrompt.getDataType() != 19 && formEntryPrompt.getDataType() != 23) {
                // Types 19 and 23 are aligned by the image justification instead. Here "center"
                // uses Gravity.CENTER rather than CENTER_HORIZONTAL.
                lNSQuestionContentLayout.addView((View) mTabletQuestionWidget);
            }
            else {
                // show the widget aligned according to the image justification
                LinearLayout.LayoutParams lNSQuestionIntactLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                
                if ((formEntryPrompt.getImageJustification()).equalsIgnoreCase("left")) {
                    lNSQuestionIntactLayout.gravity = Gravity.LEFT;
                } else if ((formEntryPrompt.getImageJustification()).equalsIgnoreCase("right")) {
                    lNSQuestionIntactLayout.gravity = Gravity.RIGHT;
                } else if ((formEntryPrompt.getImageJustification()).equalsIgnoreCase("center")) {
                    lNSQuestionIntactLayout.gravity = Gravity.CENTER;
                }
                
                lNSQuestionContentLayout.setLayoutParams(lNSQuestionIntactLayout);
                lNSQuestionContentLayout.addView((View) mTabletQuestionWidget);
            }
        }

        // The context must be an Activity, as in newBuildView.
        Activity act = (Activity) context;
        FrameLayout fqnvFrame = (FrameLayout) findViewById(R.id.question_view_frame);
        int paddingWidth = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
        int screenW = act.getWindowManager()
                .getDefaultDisplay()
                .getWidth();
        
		int newWidth = screenW - TabletCommonUtils.getInstance().toPixelUnits(act, paddingWidth);
        lp = new LinearLayout.LayoutParams(newWidth - mOffsetCntWidth, LayoutParams.WRAP_CONTENT);

        // The frame, or question_container when there is no frame, is sized by
        // setLayoutParamforViewFrame. invalidate calls the same method again.
        setLayoutParamforViewFrame();

        // to force re layout in the container
        Log.i(TAG, "buildView OS version: " + Integer.valueOf(Build.VERSION.SDK));

        // Build.VERSION.SDK is a string, so it is parsed before comparing. The listener below is
        // set only before API level 11, and only when question_container is a doFormsLinearLayout.
        if (Integer.valueOf(Build.VERSION.SDK) < 11) {

            if (findViewById(R.id.question_container) instanceof doFormsLinearLayout) {
                ((doFormsLinearLayout) findViewById(R.id.question_container)).setOnLayoutListener(new FormEntryCallback() {

                    @Override
                    public void onScrollChanged(int l, int t, int oldl, int oldt) {

                    }

                    @Override
                    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
                        // The container's laid-out size becomes the size of the intact container.
                        // For example, left 20 and right 1260 give a width of 1240.
                        int newWidth = right - left;
                        int newHeight = bottom - top;

                        Log.i(TAG, "buildView question_container left:" + left + ", right:" + right + ",bottom-top: " + newHeight);
                        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);

                        if (changed) {
                            // Posted rather than applied at once, so the new params take effect
                            // after the current layout pass instead of during it. Unchanged
                            // layouts post nothing.
                            mQuestionIntact.post(new Runnable() {

                                @Override
                                public void run() {
                                    mQuestionIntact.setLayoutParams(params);

                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds a hint image to hint_image_container, placed by the image justification. Only two cases
     * add one; any other prompt leaves the container as it was.
     */
    private void AddHintImage(FormEntryPrompt fep) {
    	Log.d(TAG, "AddHintImage: " + fep.getDefaultText() + " ; Action:" + fep.getAction() + " ; UseImage = " + fep.isUseImage() + " ; ImageJustification: " + fep.getImageJustification() );
    	LinearLayout.LayoutParams lppp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if ((fep.getImageJustification()).equalsIgnoreCase("left")) {
            lppp.gravity = Gravity.LEFT;
        } else if ((fep.getImageJustification()).equalsIgnoreCase("right")) {
            lppp.gravity = Gravity.RIGHT;
        } else if ((fep.getImageJustification()).equalsIgnoreCase("center")) {
            lppp.gravity = Gravity.CENTER_HORIZONTAL;
        }

    	LinearLayout lt = (LinearLayout) findViewById(R.id.hint_image_container);
    	// First case: a type-19 action that does not use an image gets an image with fixed padding
    	// of 10 and 5 pixels.
    	if(fep.getAction() >= 0 && !fep.isUseImage() && fep.getDataType() == 19){
    	      
    		lt.setLayoutParams(lppp);
    		hintImgV = new HintImageView(getContext(), fep, true);
            
    		mLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                  LayoutParams.WRAP_CONTENT);
    		lt.setPadding(10, 5, 10, 5);
    		lt.addView(hintImgV, mLayout);
    	}
        else if (fep.getHintLink() != null && (fep.isReadOnly() || fep.getDataType() == 15)) {
    		lt.setLayoutParams(lppp);
       	 	
       	 	hintImgV = new HintImageView(getContext(), fep, true);
       	 	
       	 	// A positive bitmap width fixes the image's width; zero or less falls back to
       	 	// WRAP_CONTENT.
       	 	int iw = hintImgV.getHintBitmapWidth();
       	 	
       	 	int lp_w;
       	 	if(iw > 0)
       	 	 lp_w = hintImgV.getHintBitmapWidth();
       	 	else
       	 		lp_w = LayoutParams.WRAP_CONTENT;
       	 	
        	int top_bottom_padding = (int)getResources().getDimension(R.dimen.label_inside_top_bottom_padding);        	
        	mLayout = new LinearLayout.LayoutParams(lp_w, 
              LayoutParams.WRAP_CONTENT);
        	// Only top padding, twice the label padding; the other sides are 0.
        	lt.setPadding(0,  top_bottom_padding*2,0,0);
        	lt.addView(hintImgV, mLayout);        
    	}
    }
    
    /**
     * The listener goes to the intact container, to the hint image for action prompts, and to the
     * save-and-send widget. It never reaches this view itself, because super is not called.
     * formEntryPrompt must be set first.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {

        if (formEntryPrompt.getAction() >= 0) {
            if (hintImgV != null)
            {
                hintImgV.setOnClickListener(listener);
            }
        }
        // The cast needs the buildView widget for type 16 to be a TabletSaveAndSendWidget. On the
        // newBuildView path mTabletQuestionWidget is null, so this step is skipped.
        if (formEntryPrompt.getDataType() == 16) {
            if (mTabletQuestionWidget != null)
                ((TabletSaveAndSendWidget) mTabletQuestionWidget).setOnClickListener(listener);
        }
        if (mQuestionIntact != null) {
            mQuestionIntact.setOnClickListener(listener);
        }
    }

    public View getIntactView() {
        return mQuestionIntact;
    }

    /**
     * Pushes the new prompt's answer into whichever widgets exist, then hands the prompt to the
     * superclass through setFormEntryPrompt.
     */
    public void setAnswer(FormEntryPrompt formEntryPrompt) {
        if (mTabletQuestionWidget != null) {
            mTabletQuestionWidget.setAnswer(formEntryPrompt);
        }

        if (mIFormViewQuestionWidget != null) {
            mIFormViewQuestionWidget.setAnswer(formEntryPrompt);
        } 

        setFormEntryPrompt(formEntryPrompt);
    }

    /**
     * Lets each existing widget release its own resources. In improved speed mode the prompt is
     * also cleared through setFormEntryPrompt.
     */
    public void cleanUp() {
        if (mTabletQuestionWidget != null) {
            mTabletQuestionWidget.cleanUp();
        }
        if (mIFormViewQuestionWidget != null) {
            mIFormViewQuestionWidget.cleanUp();
        }
        
        // nullify the formentryprompt in improved speed mode
        if (AppConstants.IMPROVED_SPEED_MODE_FLAG)
        	setFormEntryPrompt(null);
    }

    /**
     * Every invalidation also re-sizes the frame or container, so width changes such as a new
     * display width take effect on the next redraw.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        setLayoutParamforViewFrame();
    }

    /**
     * Views with question_view_frame size that frame. Other layouts size question_container with
     * the same widening rules and print width as newBuildView.
     */
    private void setLayoutParamforViewFrame() {
        // The context must be an Activity. Layouts with question_view_frame get screen width minus
        // padding and offset; otherwise question_container is sized by the same widening and print
        // rules as newBuildView.
        Activity act = (Activity) getContext();
        FrameLayout fqnvFrame = (FrameLayout) findViewById(R.id.question_view_frame);
        if (fqnvFrame != null) {
            int paddingWidth = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                    + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
            int screenW = act.getWindowManager()
                    .getDefaultDisplay()
                    .getWidth();
            // The frame width here ignores widget minimums and print width; only screen, padding
            // and offset count.
            int newWidth = screenW - paddingWidth;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(newWidth - mOffsetCntWidth, LayoutParams.WRAP_CONTENT);
            Log.i(TAG, "setLayoutParamforViewFrame newWidth: " + newWidth + ", mOffsetCntWidth:" + mOffsetCntWidth + ", screenW:" + screenW + ", paddingLR: " + paddingWidth);
            fqnvFrame.setLayoutParams(lp);
        
        }
        else {
        	LinearLayout questionContainer = (LinearLayout) findViewById(R.id.question_container);
        	if (questionContainer != null) {
	            int paddingWidth = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
	                    + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
	            int screenW = act.getWindowManager()
	                    .getDefaultDisplay()
	                    .getWidth();
	            // For example, 1280 - 32 - 0 = 1248, then raised to a minimum width when an answer
	            // exists.
	            int newWidth = screenW - paddingWidth - mOffsetCntWidth;
	            
	            if (mIFormViewQuestionWidget instanceof MinimumWidthProvider){
	                if (formEntryPrompt.getAnswerValue() != null) {
	                	int minWidth = ((MinimumWidthProvider)mIFormViewQuestionWidget).getMinimumWidth();
	                
	                	if(minWidth > newWidth){
	                    	newWidth = minWidth;
	                    }
	                }
                }
            	
            	// When the layout has a counter button holder, the holder fills the row's height
            	// and its width comes off the box. For example, 1248 - 60 = 1188. This happens
            	// before action and geo widening, and before the print override.
            	if(findViewById(R.id.counter_button_holder) != null){
            		((LinearLayout.LayoutParams)findViewById(R.id.counter_button_holder).getLayoutParams()).height = LayoutParams.MATCH_PARENT;
            		newWidth -= (int)getContext().getResources().getDimension(R.dimen.shading_counter_button_holder_width);
            	}
	            // Action and retrieve widgets both use ActionWidget's bitmap width, and it can
	            // only widen the box.
	            if(mIFormViewQuestionWidget instanceof ActionWidget) {
	                ActionWidget w = (ActionWidget) mIFormViewQuestionWidget;
	                int actionWidth = w.getBitmapWidth();
	                
	                if(actionWidth > newWidth){
	                	newWidth = actionWidth;
	            	}
	                
	            } else if(mIFormViewQuestionWidget instanceof RetrieveWidget) {
	            	ActionWidget w = (ActionWidget) mIFormViewQuestionWidget;
	                
	                int actionWidth = w.getBitmapWidth();
	                
	                if(actionWidth > newWidth){
	                	newWidth = actionWidth;
	            	}
	                
	            } else if(mIFormViewQuestionWidget instanceof GeoPointWidget) {
	            GeoPointWidget w = (GeoPointWidget) mIFormViewQuestionWidget;
	            int geoPointWidth = w.getBitmapWidth();
	            
	            if(geoPointWidth > newWidth){
	            	newWidth = geoPointWidth;
	        	}
	            
	        } 
	        
	            // The print width replaces everything above, including the counter subtraction.
	            if (AppUtils.getInstance().isPrinting(getContext())) {
	                newWidth = AppUtils.getInstance().getPrintWidth(getContext());
	            }
	            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(newWidth, LayoutParams.WRAP_CONTENT);
	            Log.i(TAG, "setLayoutParamforViewFrame question_container newWidth: " + newWidth + ", mOffsetCntWidth:" + mOffsetCntWidth + ", screenW:" + screenW + ", paddingLR: " + paddingWidth);
	            questionContainer.setLayoutParams(lp);
	            
	            // Passes the same final width to select widgets, as newBuildView does.
	            refreshChooseOneSelectMultiBitmapWidth(newWidth);
	            
        	}
        }
    }

    /**
     * After a configuration change, such as rotation, a fit-to-screen label image is built again
     * so it can take the new width.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // a label with a fit-to-screen hint image adds the image again
        if (formEntryPrompt!=null &&  formEntryPrompt.getDataType() == 15 
                && formEntryPrompt.isImgFitToScreen() 
                && hintImgV!=null) {
            LinearLayout lt = (LinearLayout) findViewById(R.id.hint_image_container);
            if (lt != null) {
                // The old image is removed first; otherwise AddHintImage would add a second one
                // next to it.
                lt.removeView(hintImgV);
            }
            AddHintImage(formEntryPrompt);
        }
    }

    /**
     * Not selected: the prompt's text colour. Selected: the active colour, unless the outline is
     * turned off. formEntryPrompt must be set.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        TextView questionText = (TextView) findViewById(R.id.question_text);
        
        if (!selected) {
        	questionText.setTextColor(formEntryPrompt.getTextColor(getContext()));
        }
        else {
        	if (formEntryPrompt.isTurnOffOutline())
        		questionText.setTextColor(formEntryPrompt.getTextColor(getContext()));
        	else
        		questionText.setTextColor(formEntryPrompt.getActiveTextColor(getContext(), getContext().getResources().getColor(R.color.cell_border_selected_color)));
        }
    }
    /**
     * The two-flag version. When the question is not selected, labels get their label colours back
     * through setLabelShading. When selected, selected2 chooses between a focus-dependent caption
     * colour and a type-dependent one.
     */
    public void setSelected(boolean selected,boolean selected2) {
        super.setSelected(selected);

        TextView questionText = (TextView) findViewById(R.id.question_text);
        if (!selected) {
        	// The null check covers only the label test. The else branch reads formEntryPrompt
        	// directly, so a null prompt still fails there.
        	if(formEntryPrompt!=null && formEntryPrompt.getDataType() == 15)
        		setLabelShading(formEntryPrompt);
        	else
        		questionText.setTextColor(formEntryPrompt.getTextColor(getContext()));
        }
        else
        {
        	if(selected2){
        		// findFocus is non-null when this view or one of its children holds focus. Select,
        		// date-time and counter widgets and read-only non-label prompts get the colour
        		// even without focus.
        		View curr = findFocus();
        		boolean bIsReadOnlyAndNotLabel = (formEntryPrompt!=null && formEntryPrompt.getDataType() != 15 && formEntryPrompt.isReadOnly());
				Log.i(TAG,"setSelected findFocus:"+curr+", bIsReadOnlyAndNotLabel: "+bIsReadOnlyAndNotLabel);
				if (curr != null 
						|| mIFormViewQuestionWidget instanceof SelectOneWidget 
						|| mIFormViewQuestionWidget instanceof SelectMultiWidget 
						|| mIFormViewQuestionWidget instanceof TableDateTimeWidget 
						|| mIFormViewQuestionWidget instanceof SelectOneWidget 
						|| mIFormViewQuestionWidget instanceof CounterWidget 
						|| bIsReadOnlyAndNotLabel 
							) {
					// This selected colour is replaced on the next line, so the final colour is
					// the prompt's text colour when the outline is off and the active colour
					// otherwise.
					questionText.setTextColor(getContext().getResources().getColor(R.color.cell_border_selected_color));
					if (formEntryPrompt.isTurnOffOutline())
		        		questionText.setTextColor(formEntryPrompt.getTextColor(getContext()));
		        	else
		        		questionText.setTextColor(formEntryPrompt.getActiveTextColor(getContext(), getContext().getResources().getColor(R.color.cell_border_selected_color)));
	        	} 
        	}else if(formEntryPrompt.getDataType() != 15){ //Textcolor          		
        		// Without selected2, non-label prompts get the active colour. The select,
        		// date-time and counter widgets listed here keep the normal colour when their
        		// outline is off; labels are left unchanged.
        		if(mIFormViewQuestionWidget instanceof SelectOneWidget
        				|| mIFormViewQuestionWidget instanceof SelectMultiWidget
        				|| mIFormViewQuestionWidget instanceof TableDateTimeWidget
        				|| mIFormViewQuestionWidget instanceof SelectOneWidget
        				|| mIFormViewQuestionWidget instanceof CounterWidget){
        			if (formEntryPrompt.isTurnOffOutline())
    	        		questionText.setTextColor(formEntryPrompt.getTextColor(getContext()));
    	        	else
    	        		questionText.setTextColor(formEntryPrompt.getActiveTextColor(getContext(), getContext().getResources().getColor(R.color.cell_border_selected_color)));
        		}
        		else
        			questionText.setTextColor(formEntryPrompt.getActiveTextColor(getContext(), getContext().getResources().getColor(R.color.cell_border_selected_color)));
        	}
        }
    }

    /**
     * Always reports a caption, whether or not the caption view is visible.
     */
    @Override
    public boolean hasCaptionText() {
        return true;
    }
    
    /**
     * Only FormWidget widgets can be cleared; a buildView-only view does nothing.
     */
    @Override
    public void clearAnswer() {
        if (mIFormViewQuestionWidget instanceof FormWidget)
            ((FormWidget) mIFormViewQuestionWidget).clearAnswer();
    }

    /**
     * Removes the label container's top margin. When neither text is shown and a hint image
     * exists, it also drops the image container's top padding.
     */
    public void clearPaddingTop() {
    	//IF NO QUESTION TEXT AND HELP TEXT SHOWN
    	LinearLayout labelContainer = (LinearLayout) findViewById(R.id.question_container2);
    	if(labelContainer!=null){
    		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)labelContainer.getLayoutParams();
    		layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
    	}
    	
    	TextView questionText = (TextView)findViewById(R.id.question_text);
    	TextView helpText = (TextView)findViewById(R.id.help_text);
    	
    	// isShown is also false when an ancestor is hidden or the view is not attached to a
    	// window, so an unattached view also loses the image padding.
    	if(questionText!=null && !questionText.isShown() && helpText!=null && !helpText.isShown() && hintImgV!=null){
    		LinearLayout lt = (LinearLayout) findViewById(R.id.hint_image_container);
    		lt.setPadding(lt.getPaddingLeft(), 0, lt.getPaddingRight(), lt.getPaddingBottom());
    	}
    }
    
	@Override
	public String getName() {
		// Returns the form reference as text, or the literal "null" when there is no index, as in
		// a dummy built without one.
		return mFormIndex!=null?mFormIndex.getReference().toString():"null";
	}
	/**
	 * Width over which a container draws the shared line below this question. It is 0 for media,
	 * attachment, geo-point and show-as-text widgets, and otherwise the width of
	 * question_container.
	 */
	@Override
	public int getBelowBorderWidth() {
		/*
		 * If the widget has media, then the above/below border is not drawn so zero can be returned
		 * For most of the widgets, the width of the question container is same as question view content.
		 */				
		LinearLayout questionContainer = (LinearLayout)findViewById(R.id.question_container);
		if (mIFormViewQuestionWidget instanceof TabletAudioWidget
        		|| mIFormViewQuestionWidget instanceof TabletVideoWidget 
				|| mIFormViewQuestionWidget instanceof TabletSignatureWidget 
				|| mIFormViewQuestionWidget instanceof TabletSketchWidget 
				|| mIFormViewQuestionWidget instanceof TabletImageWidget 
				|| mIFormViewQuestionWidget instanceof TabletTrendWidget
				|| mIFormViewQuestionWidget instanceof AttachFormWidget
				|| mIFormViewQuestionWidget instanceof AttachmentWidget
				|| (formEntryPrompt.isCalculate() && formEntryPrompt.isShowAsTextMobile())
				|| mIFormViewQuestionWidget instanceof GeoPointWidget) {
			Log.i(TAG, "getBelowBorderWidth return 0 due to media widget or showastext");
			return 0;
		}
		else if(mIFormViewQuestionWidget instanceof CounterWidget && ((CounterWidget)mIFormViewQuestionWidget).isArrowsType())
		{
			Log.i(TAG, "getBelowBorderWidth counter "+ questionContainer.getLayoutParams().width);
			// For arrow counters this is already the reduced width left after
			// setBorderForQuestionViewContent subtracted the button holder.
			return questionContainer.getLayoutParams().width;
		}
		
		else
			return  questionContainer.getLayoutParams().width;
	}
	/**
	 * Width of the line above this question: question_container's width, or 0 for a score summary
	 * with no data and no heading border.
	 */
	@Override
	public int getAboveBorderWidth() {
		LinearLayout questionContainer = (LinearLayout)findViewById(R.id.question_container);
		if (mIFormViewQuestionWidget instanceof ScoreSummaryWidget 
			&& !((ScoreSummaryWidget)mIFormViewQuestionWidget).hasScoreSummary() && !isBorderAroundHeading()) {
			Log.i(TAG, "getAboveBorderWidth return 0 due to summary has no data");
			return 0;
		}
		return questionContainer.getLayoutParams().width;
	}
	
	@Override
	public boolean isRemovingSpaceAbove(){
		// Remove-space flags count only for prompts that get shading and borders; otherwise, or
		// with no prompt, they report false.
		return formEntryPrompt!=null && isSupportShadingAndBorder(formEntryPrompt)? formEntryPrompt.isRemovingSpaveAbove():false;
	}
	@Override
	public boolean isRemovingSpaceBelow(){
		return formEntryPrompt!=null && isSupportShadingAndBorder(formEntryPrompt)? formEntryPrompt.isRemovingSpaveBelow():false;
	}
	/**
	 * Rebuilds the heading background with or without its top edge. The same fill and border
	 * colours as setShadingAndBorder are used, and the existing padding is kept.
	 */
	@Override
	public void redrawBorderAbove(boolean bValue) {
		// Show-as-text calculations are never redrawn, and the stored flag is left unchanged.
		if (formEntryPrompt.isCalculate() && formEntryPrompt.isShowAsTextMobile()){
			Log.i(TAG, "redrawBorderAbove return due to isShowAsTextMobile:"+bBorderAboveDrawn);
			return;
		}
		// An unchanged request returns early. Because the flag starts true, the first call with
		// true does nothing.
		if (bBorderAboveDrawn == bValue){
			Log.i(TAG, "redrawBorderAbove return due to no change:"+bBorderAboveDrawn);
			return;
		}
		bBorderAboveDrawn = bValue;
		
		int fillColor = formEntryPrompt.getHeadingColor(getContext());
        int borderColor = fillColor;
        if(formEntryPrompt.isBorderAroundHeading(getContext()))
        	borderColor = getContext().getResources().getColor(R.color.table_grid_line_color);
		float fBorderWidth =  getContext().getResources().getDimension(R.dimen.shading_border_width);
       
        LinearLayout labelContainer = (LinearLayout) findViewById(R.id.question_container2);
        
		// The top edge appears only when bValue is true. The bottom edge follows the same
		// answer-border rule as setShadingAndBorder.
		EnumSet<ShadingShape.FillStyle> style = EnumSet.of(FILL, BORDER_LEFT, BORDER_RIGHT);
		if (bValue)
			style.add(ShadingShape.FillStyle.BORDER_TOP);
    	if(!formEntryPrompt.isBorderAroundAnswer(getContext()))
    			style.add(ShadingShape.FillStyle.BORDER_BOTTOM);        		
    	
    	// Padding is read before the new background is set and restored afterwards, because
    	// setBackgroundDrawable can reset it.
    	int paddingLeft = labelContainer.getPaddingLeft();
    	int paddingTop = labelContainer.getPaddingTop();
    	int paddingRight = labelContainer.getPaddingRight();
    	int paddingBottom = labelContainer.getPaddingBottom();
    	
    	ShapeDrawable d = new ShapeDrawable(
    			new ShadingShape(getContext(), 
    							fillColor, 
    							borderColor, 
    							fBorderWidth, style));
    	
    	labelContainer.setBackgroundDrawable(d);
    	labelContainer.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	/**
	 * Rebuilds the answer background with or without its bottom edge. The selected-state outline
	 * here uses the fixed selected colour, and is built for NFC, barcode, counter, date-time and
	 * lookup widgets.
	 */
	@Override
	public void redrawBorderBelow(boolean bValue) {
		if (formEntryPrompt.isCalculate() && formEntryPrompt.isShowAsTextMobile()){
			Log.i(TAG, "redrawBorderBelow return due to isShowAsTextMobile:"+bBorderBelowDrawn);
			return;
		}
		// As above, an unchanged value returns early, and the flag starts true.
		if (bBorderBelowDrawn == bValue){
			Log.i(TAG, "redrawBorderBelow return due to no change:"+bBorderBelowDrawn);
			return;
		}
		bBorderBelowDrawn = bValue;
		
		float fBorderWidth =  getContext().getResources().getDimension(R.dimen.shading_border_width);
		
		LinearLayout questionViewContent = (LinearLayout) findViewById(R.id.question_view_content);
    	StateListDrawable s1 = new StateListDrawable();
        // selected-state border for the widgets listed below 
        if (mIFormViewQuestionWidget instanceof NfcWidget
            	|| mIFormViewQuestionWidget instanceof BarcodeWidget
        		|| mIFormViewQuestionWidget instanceof CounterWidget
        		|| mIFormViewQuestionWidget instanceof TableDateTimeWidget
        		|| (mIFormViewQuestionWidget instanceof LookupWidget
        				&& (formEntryPrompt.isDispNFCBtn()
        				|| formEntryPrompt.isDisplayMobile()))) {
        	
        	// Only read-only status disables the outline here; the outline-off setting is not
        	// checked on this path.
        	if (!formEntryPrompt.isReadOnly()){
        		ShapeDrawable d3 = new ShapeDrawable(new ShadingShape(getContext(), 
            			getContext().getResources().getColor(R.color.transparent), 
            			getContext().getResources().getColor(R.color.cell_border_selected_color), fBorderWidth*2, EnumSet.of(FILL, BORDER_ALL)));
	    		s1.addState(new int[]{android.R.attr.state_selected}, d3);
        	}
        }
    
        // The top edge is always drawn; bValue adds or removes only the bottom edge.
        EnumSet<ShadingShape.FillStyle> style = EnumSet.of(FILL, BORDER_LEFT, BORDER_RIGHT, BORDER_TOP);
        if (bValue)
			style.add(ShadingShape.FillStyle.BORDER_BOTTOM);
        
        if(formEntryPrompt.isBorderAroundAnswer(getContext())){
    		ShapeDrawable d1 = new ShapeDrawable(
    				new ShadingShape(getContext(), 
    							getContext().getResources().getColor(R.color.transparent), 
    							getContext().getResources().getColor(R.color.table_grid_line_color), fBorderWidth, style));
    		// Added after any selected entry, so it stays the fallback for every other state.
    		s1.addState(new int[]{}, d1);
    	}
    	// Padding is saved and restored around the background change, as in
    	// setBorderForQuestionViewContent.
    	int qcl = questionViewContent.getPaddingLeft();
    	int qct = questionViewContent.getPaddingTop();
    	int qcr = questionViewContent.getPaddingRight();
    	int qcb = questionViewContent.getPaddingBottom();
    	questionViewContent.setBackgroundDrawable(s1);
    	// setting the background resets the padding, so restore it
    	questionViewContent.setPadding(qcl, qct, qcr, qcb);
	}
	@Override
	public boolean isBorderAroundHeading() {
		return formEntryPrompt.isBorderAroundHeading(getContext());
	}
	/**
	 * A score summary with no data reports the heading-border setting instead of the answer-border
	 * setting.
	 */
	@Override
	public boolean isBorderAroundAnswer() {
		if (mIFormViewQuestionWidget instanceof ScoreSummaryWidget 
				&& !((ScoreSummaryWidget)mIFormViewQuestionWidget).hasScoreSummary())
			return formEntryPrompt.isBorderAroundHeading(getContext());
		else		
			return formEntryPrompt.isBorderAroundAnswer(getContext());
	}
	
	/**
	 * Styles a label's container and texts from its shading mode. Mode -1 defers to the form-level
	 * settings that CustomLayoutUtils holds for the form key; modes 0 to 3 pick lines, fill, or
	 * neither.
	 */
	private void setLabelShading(FormEntryPrompt formEntryPrompt){
    	CustomLayoutUtils customLayoutUtils = CustomLayoutUtils.getInstance();
    	Context context = getContext();
        String sFormId =  formEntryPrompt.getFormKey();
        // Defaults used by mode 0, and kept for any mode outside 0 to 3.
        int lines = context.getResources().getColor(R.color.shading_label_lines_color);
        int heading = context.getResources().getColor(R.color.shading_label_heading_color);
        int text = context.getResources().getColor(R.color.shading_label_text_color);
        EnumSet<ShadingShape.FillStyle> style = EnumSet.of(BORDER_BOTTOM, BORDER_TOP);
        float width =  getResources().getDimension(R.dimen.label_top_bottom_line_width);
        // set label's background shading
        int labelShading = formEntryPrompt.getLabelShading();
        boolean useCustom = false;
        // With mode -1, both the mode and every colour below come from the form-level settings
        // instead of the prompt.
        if (labelShading == -1) {
        	labelShading = customLayoutUtils.getLabelShading(context, sFormId);
        	useCustom = true;
        }
        if (labelShading == 0) {
			lines = context.getResources().getColor(R.color.shading_label_lines_color);
			heading = context.getResources().getColor(R.color.shading_label_heading_color);
			text = context.getResources().getColor(R.color.shading_label_text_color);
			style = EnumSet.of(BORDER_BOTTOM, BORDER_TOP);
        }
        else if (labelShading == 1) {
			// Mode 1: custom line and text colours, with top and bottom lines and no fill.
			lines = useCustom ? customLayoutUtils.getLabelLinesColor(context, sFormId) : formEntryPrompt.getLabelLinesColor(context); 
			heading = context.getResources().getColor(R.color.shading_label_heading_color);
			text = useCustom ? customLayoutUtils.getLabelTextColor(context, sFormId) : formEntryPrompt.getLabelTextColor(context);
			style = EnumSet.of(BORDER_BOTTOM, BORDER_TOP);
        }
        else if (labelShading == 2) {    		
			lines = context.getResources().getColor(R.color.shading_label_lines_color);
			// Mode 2: a custom filled heading with custom text and no lines.
			heading = useCustom ? customLayoutUtils.getLabelHeadingColor(context, sFormId) : formEntryPrompt.getLabelHeadingColor(context);
			text = useCustom ? customLayoutUtils.getLabelTextColor(context, sFormId) : formEntryPrompt.getLabelTextColor(context);
			style = EnumSet.of(FILL);        		
        }
        else if (labelShading == 3) {
			lines = context.getResources().getColor(R.color.shading_label_lines_color);
			heading = context.getResources().getColor(R.color.shading_label_heading_color);
			text = useCustom ? customLayoutUtils.getLabelTextColor(context, sFormId) : formEntryPrompt.getLabelTextColor(context);        			
			// Mode 3: nothing drawn; only the text colour changes.
			style = EnumSet.of(ShadingShape.FillStyle.NONE);
        }

        TextView questionText = (TextView) findViewById(R.id.question_text);
        TextView helpText = (TextView) findViewById(R.id.help_text);
        // The shape is built with the heading colour as fill, the line colour for edges and the
        // label line width.
        ShapeDrawable d = new ShapeDrawable(new ShadingShape(context, heading, lines, width, style));
        findViewById(R.id.question_container2).setBackgroundDrawable(d);
    
        questionText.setTextColor(text);
        helpText.setTextColor(text);
        Log.i(TAG, "setLabelShading headingColor:"+heading+", labelShading:"+labelShading);
        LinearLayout labelContainer = (LinearLayout) findViewById(R.id.question_container2);
        // Stores the heading colour for newBuildView, which removes the left padding when this
        // value is -1 or 0.
        labelContainer.setTag(Integer.valueOf(heading));
	}
}
