/*
 * Wraps one form question's widget in a vertical LinearLayout and tracks whether the view is
 * selected. The constructor picks the widget (a TableLabelWidget in table mode, otherwise one from
 * WidgetFactory) and may wrap it in a frame that draws an outline when selected. It also moves the
 * shared FormEntryActivity.mFormEntryController to the prompt's index. On editable, non-table
 * views, a click adds or removes the question's index in the AppUtils.instance utility set and
 * notifies the listener. Answers, focus, keyboard checks and binary data are forwarded to
 * questionWidget or auxWidget, and selection is mirrored onto an optional extra QuestionView.
 */
package org.raltalor.collect.android.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.views.HintImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.AttachmentWidget;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.ImageViewerWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.FormWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableLabelWidget;
import org.raltalor.collect.android.widgets.TableSignatureWidget;
import org.raltalor.collect.android.widgets.ValueListener;
import org.raltalor.collect.android.widgets.WidgetFactory;
import org.raltalor.collect.android.widgets.WidgetMarker;

/**
 * Displays the widget of a question and keeps track of its selection state.
 */
public class QuestionView extends LinearLayout {
    private static final String TAG = "QuestionView";

    /**
     * Only setOnQuestionViewChangeListener assigns this field; the constructor's click handler
     * uses its own listener argument, not this field.
     */
    public QuestionView.OnQuestionViewChangeListener changeListener = null;

    /**
     * Stays null with the path-only constructor until setFormEntryPrompt is called, so
     * getFormIndex, setSelected and onConfigurationChanged check it for null first.
     */
    public FormEntryPrompt formEntryPrompt = null;
    // this will been added to layout
    public View questionWidget;
    // this not been added
    public View auxWidget = null;
    /**
     * This class never assigns container or scrollView; onConfigurationChanged uses container only
     * when it has been set and holds hintImageView.
     */
    public LinearLayout container;
    public ScrollView scrollView;
    /**
     * Passed to the AppUtils fit-screen lookups in shouldFitScreen.
     */
    public final String formPath;
    public HintImageView hintImageView;
    private final Hashtable<String, Object> uriMap = new Hashtable<String, Object>();
    /**
     * Becomes true only when setFormEntryPrompt receives null; any non-null prompt sets it back to
     * false.
     */
    public boolean promptMissing = false;
    /**
     * Fixed at construction; when true the view shows a TableLabelWidget and gets no click
     * handler.
     */
    public final boolean tableMode;
    /**
     * Full width and wrapped height, used only when the widget has no layout params of its own;
     * the path-only constructor leaves it null.
     */
    public LinearLayout.LayoutParams widgetLayoutParams;

    /**
     * hasValidDataType accepts a prompt whose tree element data type is in this list.
     */
    public final ArrayList<Integer> primaryDataTypes = new ArrayList<Integer>(Arrays.asList(
            10,
            1,
            3,
            2,
            21,
            20,
            11,
            4,
            5,
            6,
            13,
            15,
            19,
            16,
            22,
            23
    ));

    /**
     * Checked against the prompt's control type, not its data type, so a value that appears in
     * both lists means different things in each.
     */
    public final ArrayList<Integer> secondaryDataTypes = new ArrayList<Integer>(Arrays.asList(
            2,
            3,
            10,
            14,
            15,
            12,
            13,
            16,
            17
    ));
    /**
     * Selection on this view is copied to extraQv by setSelected.
     */
    public QuestionView extraQv;
    /**
     * Creates no widget and leaves the prompt, questionWidget and widgetLayoutParams null; table
     * mode is always off.
     */
    public QuestionView(Context context, String path) {
        super(context);
        this.tableMode = false;
        formPath = path;
    }

    public QuestionView(Context context, FormEntryPrompt p, String path,
                        QuestionView.OnQuestionViewChangeListener listener) {
        // Uses the full constructor with table mode and grid both off.
        this(context, p, path, listener, false, false);
    }

    public QuestionView(Context context, FormEntryPrompt p, String path,
                        QuestionView.OnQuestionViewChangeListener listener, boolean tableMode, boolean isGrid) {
        super(context);
        formPath = path;
        formEntryPrompt = p;
        this.tableMode = tableMode;
        // Children are stacked from the top of the view.
        setGravity(Gravity.TOP);

        this.widgetLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);


        if (this.tableMode) {
            questionWidget = new TableLabelWidget(context, p, this);
        } else {
            questionWidget = (View) WidgetFactory.createTableWidget(getContext(), p, this, path, listener, isGrid);
        }
        // Building a view moves the shared controller's current index to this prompt as a side
        // effect, so creating several views in a row leaves the controller at the last one.
        FormEntryActivity.mFormEntryController.jumpToIndex(p.index);

        // Only editable, non-table questions respond to clicks.
        if (!this.tableMode && !p.isReadOnly()) {
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A prompt whose type is not supported only logs the click and does not notify
                    // the listener.
                    if (!hasValidDataType(formEntryPrompt)) {
                        Log.i(TAG, "Question Prompt has not supporting Data Type so can not add to utilities class");
                    } else {
                        AppUtils utils = AppUtils.instance;
                        // Each click toggles the index: a first click adds it, a second click
                        // removes it. The listener is notified after either change.
                        if (utils.isUtilityIndex(getFormIndex())) {
                            Log.i(TAG, "removing index : " + getFormIndex());
                            AppUtils.instance.removeUtilityIndex(getFormIndex(), false);
                        } else {
                            Log.i(TAG, "adding utility index : " + getFormIndex());
                            AppUtils.instance.addUtilityIndex(getFormIndex(), false);
                        }
                        listener.onQuestionViewChanged(QuestionView.this);
                    }
                }
            });
        }
        // These widget types are placed in an inflated FrameLayout together with a selection view
        // that shows the outline; every other widget is added to this layout directly.
        if (questionWidget instanceof TableImageWidget ||
                questionWidget instanceof TableSignatureWidget ||
                questionWidget instanceof GeoPointWidget ||
                questionWidget instanceof ActionWidget ||
                questionWidget instanceof AttachFormWidget ||
                questionWidget instanceof AttachmentWidget ||
                questionWidget instanceof RetrieveWidget) {
            // These widgets are wrapped in a frame that shows an outline when selected
            float width = this.getResources().getDimension(
                    R.dimen.shading_border_width);
            // Only the selected state has a drawable, so the outline appears only while the view
            // is selected and the background is empty otherwise.
            final StateListDrawable selectedDrawable = new StateListDrawable();
            int[] pressed = new int[]{android.R.attr.state_selected};
            // The outline is 1.5 times the shading border dimension; for example, a 2px dimension
            // gives a 3px border.
            float d = width * 1.5f;
            Context context1 = getContext();
            // Uses the prompt's border answer color and draws the border on all four sides.
            ShadingShape2 shape = new ShadingShape2(0, p.getBorderAnswerColor(context1), d, EnumSet.of(ShadingShape.FillStyle.BORDER_ALL));
            selectedDrawable.addState(pressed, new ShapeDrawable(shape));
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, inflate returns the inflated FrameLayout itself, and the attach
            // flag has no effect.
            FrameLayout rv = (FrameLayout) layoutInflater.inflate(R.layout.question_view_for_grid, null, true);
            View SelectionView = rv.findViewById(R.id.selected_view);
            // Elements that turn the outline off keep a selection view with no background, so
            // selecting them shows nothing.
            if (!p.mTreeElement.isTurnOffOutline())
                SelectionView.setBackgroundDrawable(selectedDrawable);
            View ques = questionWidget;
            // Signature, image, action, image viewer and geopoint widgets fill the frame's height;
            // the others wrap their content height.
            if (ques instanceof TableSignatureWidget || ques instanceof TableImageWidget ||
                    ques instanceof ActionWidget || ques instanceof ImageViewerWidget ||
                    ques instanceof GeoPointWidget) {
                rv.addView(ques, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                rv.addView(ques, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
            }

            // The widget was added after the selection view, so this raises the outline above it.
            SelectionView.bringToFront();
            this.addView(rv, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // Only an ActionWidget is resized, and only when shouldFitScreen allows it.
            if (questionWidget instanceof ActionWidget) {
                if(shouldFitScreen()) {
                    ((ActionWidget) questionWidget).fitToScreen();
                }
            }

        } else {
            // A widget that already has layout params keeps them; otherwise the shared full-width,
            // wrap-height params are used.
            if (questionWidget.getLayoutParams() != null) {
                this.addView(this.questionWidget);
            } else {
                this.addView(this.questionWidget, widgetLayoutParams);
            }
        }
    }

    /**
     * Builds the label for a comment field that belongs to the question just before it. If the
     * current element's name is the previous element's name plus "__comment" (for example "q1" and
     * "q1__comment"), the result is the previous question's long text, a space and the
     * score_card_comment string. In every other case, including any exception, it returns an empty
     * string.
     */
    public static String getScoreCardCommentText(Context context,
                                                 FormEntryModel model, FormIndex curIdx) {
        String questionText = "";
        FormDef curForm = model.getFormDef();
        try {
            // Steps back one position from the current index in the form definition.
            FormIndex prevFi = curForm.decrementIndex(curIdx);
            // The name check runs only when the previous element is a question.
            if (model.getElementType(prevFi) == FormEntryController.EVENT_QUESTION) {
                TreeElement time = curForm.getInstance().resolveReference(
                        curForm.getChildInstanceRef(curIdx));
                if ((curForm
                        .getInstance()
                        .resolveReference(curForm.getChildInstanceRef(prevFi))
                        .getName() + "__comment").equals(time.getName())) {
                    questionText = model.getQuestionPrompt(prevFi).getLongText() + " " + context.getResources().getString(R.string.score_card_comment);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.i(TAG, "getScoreCardCommentQuestionText error IndexOutOfBoundsException");
        } catch (Exception e) {
            Log.i(TAG, "getScoreCardCommentQuestionText");
            e.printStackTrace();
        }
        Log.i(TAG, "getScoreCardCommentQuestionText :" + questionText);
        return questionText;
    }

    // Escapes the "?><[" sequence as XML entities
    public static String escapeXmlSequence(String src) {
        // Only the exact four-character sequence is replaced. For example, "a?><[b" becomes
        // "a?&gt;&lt;[b", while a lone "<" or ">" stays unchanged. Null input returns null.
        return src == null ? null : src.replace("?><[", "?&gt;&lt;[");
    }

    /**
     * Any Error thrown while drawing is printed and swallowed, so it does not propagate out of
     * draw; the method is final, so subclasses cannot change this.
     */
    @Override
    public final void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    /**
     * @return the answer that the user has entered at the widget
     */
    public IAnswerData getAnswer() {
        // Assumes questionWidget is a FormWidget. This is not guarded for the path-only
        // constructor, which creates no widget.
        return ((FormWidget) questionWidget).getAnswer();
    }

    /**
     * @return the extra QuestionView
     */
    public QuestionView getExtraQv(){
        return extraQv;
    }

    public FormEntryPrompt getFormEntryPrompt() {
        return formEntryPrompt;
    }

    public FormIndex getFormIndex() {
        // Returns null when the view has no prompt.
        return (formEntryPrompt != null) ? formEntryPrompt.index : null;
    }

    /**
     * @return HintImageView
     */
    public HintImageView getHintImageView() {
        return hintImageView;
    }

    public FormWidget getWidgetClass() {
        // The widget is cast without a check.
        return (FormWidget) questionWidget;
    }

    /**
     * Clears the answer in the widget.
     */
    public void clearAnswer() {
        ((FormWidget) questionWidget).clearAnswer();
    }

    /**
     * Returns whether one of the widgets needs the soft keyboard.
     */
    public final boolean isSoftkeyNeeded(){
        // The main widget is checked first, then auxWidget, using the same three tests; the first
        // one that matches returns true. An EmailReportWidget counts only when both its content
        // field and its to field are focusable.
        Log.d(TAG, "isNeededSoftkey mQuestionWidget: " + questionWidget);
        {
            if (questionWidget instanceof StringWidget) {
                if (((StringWidget) questionWidget).isFocusable()) {
                    Log.d(TAG, "isNeededSoftkey StringWidget");
                    return true;
                }
            }
            if (questionWidget instanceof EmailReportWidget) {
                if (((EmailReportWidget) questionWidget).mailContentField.isFocusable() && ((EmailReportWidget) questionWidget).mailToField.isFocusable()) {
                    Log.d(TAG, "isNeededSoftkey EmailReportWidget");
                    return true;
                }
            }

            if (questionWidget instanceof WidgetMarker) {
                if(((LookupWidget) questionWidget).shouldShowKeyboard()){
                    Log.d(TAG, "isNeededSoftkey ILookupWidget TRUE");
                    return true;
                }
            }
        }
        Log.d(TAG, "isNeededSoftkey mIFormViewQuestionWidget: " + auxWidget);
        {
            if (auxWidget instanceof StringWidget) {
                if (((StringWidget) auxWidget).isFocusable()) {
                    Log.d(TAG, "isNeededSoftkey StringWidget");
                    return true;
                }
            }
            if (auxWidget instanceof EmailReportWidget) {
                if ((((EmailReportWidget) auxWidget)).mailContentField.isFocusable() && ((EmailReportWidget) auxWidget).mailToField.isFocusable()) {
                    Log.d(TAG, "isNeededSoftkey EmailReportWidget");
                    return true;
                }
            }
            if (auxWidget instanceof WidgetMarker) {
                if(((LookupWidget) auxWidget).shouldShowKeyboard()){
                    Log.d(TAG, "isNeededSoftkey ILookupWidget TRUE");
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean shouldFitScreen() {
        // && binds tighter than ||, so the result is true on a large screen with the tablet
        // setting, or on any screen with the general fit-screen setting.
        return AppUtils.instance.isFitScreenOnTablet(formPath) && AppUtils.isLargeScreen(getContext()) || AppUtils.instance.isFitScreen(formPath);
    }

    /**
     * Three checks run in order: the element's data type against primaryDataTypes, the control
     * type against secondaryDataTypes, then data type 1 together with an available lookup. The
     * first match returns true.
     */
    public final boolean hasValidDataType(FormEntryPrompt prompt) {
        Integer questionDataType = prompt.mTreeElement.dataType;
        if (primaryDataTypes.contains(questionDataType)) {
            return true;
        } else if (secondaryDataTypes.contains(prompt.getControlType())) {
            return true;
        } else if (prompt.mTreeElement.dataType == 1 && prompt.isLookupAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Passes binary data, such as a file name, and its URI to the first widget
     * that accepts binary data.
     */
    public final void setBinaryData2(Object binaryObject, String uri) {
        // questionWidget takes priority over auxWidget. When neither accepts binary data, the call
        // is only logged.
        if (questionWidget instanceof ValueListener) {
            ((ValueListener) questionWidget).onValueChanged(binaryObject, uri);
        } else if (auxWidget instanceof ValueListener) {
            ((ValueListener) auxWidget).onValueChanged(binaryObject, uri);
        } else {
            Log.e(TAG, "Attempted to setBinaryData() on a non-binary widget ");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutParams params;
        // The hint image is rebuilt only for data type 15 with fit-to-screen enabled, and only
        // when both hintImageView and container exist.
        if (formEntryPrompt != null && formEntryPrompt.mTreeElement.dataType == 15
                && formEntryPrompt.mTreeElement.isImgFitToScreen() && hintImageView != null && container != null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Justification is matched ignoring case. Any other value leaves gravity at its
            // default and is only logged.
            if (formEntryPrompt.mTreeElement.getImageJustification().equalsIgnoreCase(
                    "left")) {
                params.gravity = Gravity.LEFT;
            } else if (formEntryPrompt.mTreeElement.getImageJustification()
                    .equalsIgnoreCase("right")) {
                params.gravity = Gravity.RIGHT;
            } else if (formEntryPrompt.mTreeElement.getImageJustification()
                    .equalsIgnoreCase("center")) {
                params.gravity = Gravity.CENTER_HORIZONTAL;
            } else {
                Log.d("TabletQuesionView", "buildView:NOT DEFINE");
            }

            // The position is read before the old image is removed, so the new HintImageView goes
            // back into the same slot and sibling order in container is unchanged.
            int question_index = container.indexOfChild(hintImageView);
            container.removeView(hintImageView);
            hintImageView = new HintImageView(
                    getContext(), formEntryPrompt);
            container.addView(hintImageView, question_index, params);
        }
    }

    /**
     * set extra QuestionView
     */
    public void setExtraQv(QuestionView qv) {
        extraQv = qv;
    }

    /**
     * Gives focus to the widget.
     */
    public void setFocus(Context context) {
        if (questionWidget != null) {
            ((FormWidget)questionWidget).setFocus(context);
        }
    }

    public void setFormEntryPrompt(FormEntryPrompt p) {
        formEntryPrompt = p;
        // Keeps promptMissing in step with the prompt: null gives true, non-null gives false.
        promptMissing = p == null;
    }

    public void setOnQuestionViewChangeListener(QuestionView.OnQuestionViewChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Data type 15 views never change their selection state.
     */
    @Override
    public void setSelected(boolean selected) {
        // The selection state is kept in sync with the extra QuestionView
        if (formEntryPrompt != null && formEntryPrompt.mTreeElement.dataType == 15)
            return;

        // Acts only when the state really changes. Copying it to extraQv only when extraQv differs
        // stops the recursion when two views point at each other: A.setSelected(true) sets A and
        // calls B, B sets itself, then sees A is already selected and stops.
        if (isSelected() != selected) {
            super.setSelected(selected);
            if (extraQv != null && extraQv.isSelected() != selected)
                extraQv.setSelected(selected);
        }
    }

    /**
     * Notified when a question view is changed.
     */
    public interface OnQuestionViewChangeListener {

        /**
         * Called by the constructor's click handler after a utility index has been added or
         * removed.
         */
        void onQuestionViewChanged(QuestionView questionView);

        boolean onButtonClicked(QuestionView questionView);

        boolean onClick(QuestionView questionView, View v);

        boolean onLongClick(View widget);

        boolean onFocusChanged(QuestionView questionView, boolean bFocus);

        boolean onFocusChanged(QuestionView questionView, boolean bFocus, boolean bIsClicked);

        boolean onCheckedChanged(QuestionView questionView);

        boolean onEditTextChanged(QuestionView questionView);

        void setOnEditorActionListener(QuestionView questionView, TextView view);

        void resizeDropDownHeight(doFormsAutoCompleteTextView view);

        void setEnable(boolean enabled);

        boolean isEnabled();

        LoadingTaskRunner getLoadingExecutor();

        boolean isKeyboardShowing();

        void showMenuPopup();

        void hideMenuPopup();
    }
}
