package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AnrToastWatchdog;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.PreferenceUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.d_2;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

/**
 * Tablet form entry. It places the bottom menu in a popup above the soft keyboard and applies
 * destination actions to questions and user variables.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener,
        FormEntryCallback, LocationListener {

    public static final int DEFAULT_INDEX;

    public AlertDialog alertDialog2;

    public View bottomMenuView;

    public PopupWindow popupWindow;

    public DebouncedClickListener formButanitexClickListener;

    public boolean printing;

    /**
     * Offset of the bottom popup from the screen bottom in pixels. 0 means no popup is placed.
     */
    public int keyboardHeight;

    public AnrToastWatchdog mWatchDog;

    public boolean isHeaderVisible;

    public final View.OnFocusChangeListener focusChangeListener;

    public final Vector pendingActions;

    public boolean isValueChanged;

    public final View.OnClickListener clickListener;

    public final View.OnClickListener nextButtonListener;

    /**
     * Maps an input type, as a decimal string, to an Integer keyboard height.
     */
    public Hashtable cachedWidgets;

    public MenuBarMode menuBarMode;

    public final Vector deferredActions;

    public ProgressDialog progressDialog;

    public enum MenuBarMode {
        ON,
        OFF
    }

    public final void showKeyboardOnFocusedView() {
        View focused = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // From SDK 36, a focused view gets showSoftInput. Otherwise, or with nothing focused, the
        // keyboard is forced by toggleSoftInput. Failures are logged, not rethrown.
        boolean bShowSoftInput = android.os.Build.VERSION.SDK_INT >= 36 && focused != null;
        com.obvovan.ptouch.sdk.printdemo.a.z(new StringBuilder("showKeyboardOnFocusedView SDK:")
                .append(Build.VERSION.SDK_INT).append(", bShowSoftInput:").append(bShowSoftInput)
                .append(", focused:"), focused, "FormEntryTabletActivity");
        try {
            if (bShowSoftInput)
                imm.showSoftInput(focused, 0);
            else
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {
            Log.e("FormEntryTabletActivity", "showKeyboardOnFocusedView exception:" + e.getMessage());
        }
    }

    @Override
    public final void processRoute(d_2 fep) {
        FormEntryModel model = formEntryModel;
        FormDef formDef = model.a;
        // The route is evaluated in the context of the current question's reference.
        EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext,
                model.b.getReference());
        StringUtils.showRoute(this, formDef.getInstance(), ec,
                fep.e.getRoute(), fep.e.getRouteSource());
    }

    public final void initNextButton() {
        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("initNextButton : mbSingleWidget:"),
                mbSingleWidget, "FormEntryTabletActivity");
        // A single-widget form never shows the footer and leaves menuBarMode unchanged.
        if (mbSingleWidget == false) {
            View nextContainer = (View) findViewById(R.id.form_view_footer_container);
            if (nextContainer != null) {
                nextContainer.setVisibility(View.VISIBLE);

                LinearLayout paginationContainer = (LinearLayout) findViewById(R.id.paginationview_cont);
            }

            // ON makes showMenuPopup measure the keyboard height with a delayed task instead of
            // approximating it.
            menuBarMode = MenuBarMode.ON;

            nextContainer = (View) bottomMenuView.findViewById(R.id.form_view_footer_container);
            if (nextContainer != null) {
                nextContainer.setVisibility(View.VISIBLE);

                LinearLayout paginationContainer = (LinearLayout) findViewById(R.id.paginationview_cont);
            }
        }
    }

    // Shows the bottom menu popup above the soft keyboard
    public final void showMenuPopup() {
        AppUtils.trace("showMenuPopup");
        Log.i("FormEntryTabletActivity", "showMenuPopup");
        int orientation = getResources().getConfiguration().orientation;
        boolean bShowMenuPopup = getResources().getBoolean(R.bool.show_menu_popup_landscape);
        Log.i("FormEntryTabletActivity", "showMenuPopup orientation: " + orientation + ", hardKeyboardHidden: "
                + getResources().getConfiguration().hardKeyboardHidden + ", bShowMenuPopup: "
                + bShowMenuPopup);
        // Returns early in landscape when the show_menu_popup_landscape resource is false. It also
        // returns whenever a hardware keyboard is exposed, whatever the orientation.
        if (!bShowMenuPopup && orientation == Configuration.ORIENTATION_LANDSCAPE
                || getResources().getConfiguration().hardKeyboardHidden
                == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Log.i("FormEntryTabletActivity", "showMenuPopup END due to landscape with [show_menu_popup_landscape]: false");
            return;
        }

        doFormsLinearLayout insideWidgetContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
        View currFocus = insideWidgetContainer.getCurrentFocus();
        Log.i("FormEntryTabletActivity", "showMenuPopup Lookup ?  " + currFocus);
        // With neither the Next button nor the page bar shown, there is no popup to place. Only
        // the lookup dropdown and scrolling are handled.
        if (!AppUtils.isShowNextButton(this) && !AppUtils.isShowPageBar(this)) {

            if (currFocus instanceof doFormsAutoCompleteTextView) {
                doFormsAutoCompleteTextView be = (doFormsAutoCompleteTextView) currFocus;
                if (be.getLookupWidget() != null) {
                    // Half the display height is assumed for a lookup and cached under its input
                    // type. A later call for the same type then reuses that value, for example 640
                    // on a 1280 pixel display.
                    keyboardHeight = getWindowManager().getDefaultDisplay().getHeight() / 2;
                    printing = true;

                    cachedWidgets.put(
                            String.valueOf(((AutoCompleteTextView) currFocus).getInputType()),
                            keyboardHeight);
                    be.getLookupWidget().requestDropDownByAction(LookupWidget.Action.LAST);
                    com.obvovan.ptouch.sdk.printdemo.a.o(keyboardHeight, "FormEntryTabletActivity",
                            new StringBuilder("showMenuPopup requestDropDownByAction LAST for Lookup with keyboardHeight:"));
                }
            }

            if (currFocus instanceof AnswerWidget) {
                scrollToCurrentQuestion(((AnswerWidget)currFocus).getQuesionView(), false);
            } else {
                scrollToCurrentQuestion(currFocus, false);
            }
            Log.i("FormEntryTabletActivity", "showMenuPopup END due to both Next button and Page bar not showed");
            return;
        }

        int inputType = 0;
        // Only an EditText that raises the soft keyboard on focus counts as keyboard input. A
        // NumberPicker is treated as numeric input so it gets its own cache entry.
        if (currFocus instanceof EditText) {
            EditText e = (EditText) currFocus;
            if (e.getShowSoftInputOnFocus()) {
                inputType = e.getInputType();
            }
        } else if (currFocus instanceof NumberPicker) {
            inputType = InputType.TYPE_CLASS_NUMBER;
        } else if (currFocus instanceof AutoCompleteTextView) {
            AutoCompleteTextView be = (AutoCompleteTextView) currFocus;
            inputType = be.getInputType();
        }

        int previousPos = keyboardHeight;
        com.obvovan.ptouch.sdk.printdemo.a.o(previousPos, "FormEntryTabletActivity",
                new StringBuilder("showMenuPopup currFocus:").append(currFocus).append(", inputType:")
                .append(inputType).append(", previousPos:"));
        if (currFocus instanceof AnswerWidget) {
            QuestionView quesionView = ((AnswerWidget) currFocus).getQuesionView();
            // A question flagged to hide the keyboard forces TYPE_NULL, so no height is looked up
            // and the popup is left as it is.
            if (quesionView.getFormEntryPrompt().e.isHideKeyboard()) {
                Log.i("FormEntryTabletActivity", "showMenuPopup set inputType NULL of ref:"
                        + quesionView.getFormEntryPrompt().e.getRef());
                inputType = 0;
            }
        }
        // Reset before detection. With TYPE_NULL the method ends with keyboardHeight at 0.
        keyboardHeight = 0;
        if (inputType != InputType.TYPE_NULL) {

            // detect soft keyboard
            if (cachedWidgets.containsKey(String.valueOf(inputType))) {
                keyboardHeight = (Integer) cachedWidgets.get(String.valueOf(inputType));
                com.obvovan.ptouch.sdk.printdemo.a.o(keyboardHeight, "FormEntryTabletActivity",
                        new StringBuilder("showMenuPopup cached keyboardHeight:"));
            } else {
                if (menuBarMode == MenuBarMode.OFF) {
                    // Approximation without measuring. On a display of height 1280, a normal-size
                    // screen in portrait, or the listed device model, gives 640. A larger screen
                    // in portrait gives 426, and landscape gives 640.
                    int s = getWindowManager().getDefaultDisplay().getHeight();
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if( ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                                Configuration.SCREENLAYOUT_SIZE_NORMAL) || Build.MODEL.contains("GT-P1000")) {
                            keyboardHeight = s / 2;
                        } else {
                            keyboardHeight = s / 3;
                        }
                    } else {
                        keyboardHeight = s / 2;
                    }
                    com.obvovan.ptouch.sdk.printdemo.a.o(keyboardHeight, "FormEntryTabletActivity",
                            new StringBuilder("showMenuPopup MenuBarMode.OFF: get approximate keyboardHeight:"));
                } else {
                    // start delayed task to detect whether the soft keyboard is shown
                    Log.i("FormEntryTabletActivity", "showMenuPopup start detect height");
                    // In ON mode the height is measured by the task posted below after 1000 ms.
                    // Until then keyboardHeight stays 0, so the popup is hidden by the branch
                    // further down.
                    detectingKeyboardHeight = true;
                    new Handler().postDelayed(
                            new FormEntryTabletActivity$81(this, inputType), 1000);

                    if (currFocus instanceof AnswerWidget) {
                        scrollToCurrentQuestion(((AnswerWidget)currFocus).getQuesionView(), false);
                    } else {
                        scrollToCurrentQuestion(currFocus, false);
                    }
                }
            }

            // display popup if keyboard height > 0
            if (keyboardHeight > 0) {
                com.obvovan.ptouch.sdk.printdemo.a.o(keyboardHeight, "FormEntryTabletActivity",
                        new StringBuilder("showMenuPopup keyboardHeight:"));
                printing = true;

                View currParent = findViewById(android.R.id.content);
                // show menu popup with actual or approximate keyboard height
                if (previousPos != keyboardHeight) {
                    Log.i("FormEntryTabletActivity", "showMenuPopup mMenuBarMode:" + menuBarMode);

                    if (menuBarMode == MenuBarMode.ON) {
                        com.obvovan.ptouch.sdk.printdemo.a.o(keyboardHeight, "FormEntryTabletActivity",
                                new StringBuilder("showMenuPopup showAtLocation:"));
                        try {
                            // Dismissed first so showAtLocation places a fresh popup at the new
                            // offset from the bottom.
                            popupWindow.dismiss();
                            popupWindow.showAtLocation(currParent, Gravity.BOTTOM, 0, keyboardHeight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Rect r = new Rect();
                        bottomMenuView.getWindowVisibleDisplayFrame(r);

                        FormEntryBottomMenu temp = (FormEntryBottomMenu) bottomMenuView.findViewById(R.id.bottom_menu_container_popup);
                        View c = findViewById(R.id.bottom_menu_container);
                        // The popup's menu mirrors the visibility of the menu in the main layout.
                        if (c.isShown())
                            temp.setVisibility(View.VISIBLE);
                        else
                            temp.setVisibility(View.GONE);

                        adjustBottomMenuControls(bottomMenuView, temp);
                    }

                    // Scrolls only when the popup was not shown before, so the focused question is
                    // not hidden behind the newly opened popup.
                    if (previousPos == 0) {
                        if (currFocus instanceof AnswerWidget) {
                            scrollToCurrentQuestion(((AnswerWidget)currFocus).getQuesionView(), false);
                        } else {
                            scrollToCurrentQuestion(currFocus, false);
                        }
                    }

                    PaginationView pagination = (PaginationView) bottomMenuView.findViewById(R.id.paginationview);
                    pagination.scrollToSelectedItem(currentQuestionIndex + 1);
                }

                if (currFocus instanceof doFormsAutoCompleteTextView) {
                    doFormsAutoCompleteTextView be = (doFormsAutoCompleteTextView) currFocus;
                    if (be.getLookupWidget() != null)
                        be.getLookupWidget().requestDropDownByAction(LookupWidget.Action.LAST);
                }
            } else {
                hideMenuPopup();
            }
        }
    }

    @Override
    public final void setMiPosDestinations(Intent data) {
        Log.i("FormEntryTabletActivity", "setMiPosDestinations");
        // A null result intent leaves the form untouched.
        if (data != null) {
            FormEntryModel model = formEntryModel;
            d_2 fep = model.l(model.b);

            // A missing amount extra becomes 0.00. Missing string extras are passed on as null.
            double totalAmount = data.getDoubleExtra("geopagos.response.total_amount", 0.00);
            String cardHolderName = data.getStringExtra("geopagos.response.card_holder_name");
            String cardHolderNumber = data.getStringExtra("geopagos.response.card_number");
            String authCode = data.getStringExtra("geopagos.response.authorization_code");
            String referenceNumber = data.getStringExtra("geopagos.response.reference_number");
            String payMethodName = data.getStringExtra("geopagos.response.payment_method_name");

            FormEntryModel model2 = formEntryModel;
            FormIndex current = model2.b;
            FormDef form = model2.a;

            // Paired with unhandleFormElementState below; all six answers are written inside that
            // bracket.
            handleFormElementState();

            TreeElement ele = fep.e;
            setAnswerByPath(current, form, ele.getMiPosAmountPath(), totalAmount);
            setAnswerByPath(current, form, ele.getMiPosCardHolderNamePath(), cardHolderName);
            setAnswerByPath(current, form, ele.getMiPosCardHolderNumberPath(), cardHolderNumber);
            setAnswerByPath(current, form, ele.getMiPosAuthorizationCodePath(), authCode);
            setAnswerByPath(current, form, ele.getMiPosRefPath(), referenceNumber);
            setAnswerByPath(current, form, ele.getMiPosPayMethodPath(), payMethodName);

            submitPendingForms();
            showQuestionsInFullWidget();

            isValueChanged = true;
            setAutoStampQuestions(2);
            unhandleFormElementState();

            // This path passes true, while processSetDestinations passes false.
            triggerJumpToOnSaving(true);
        }
    }

    public final void initBottomBarPopup() {
        int popupWidth = LinearLayout.LayoutParams.MATCH_PARENT, popupHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = getLayoutInflater();
        bottomMenuView = inflater.inflate(R.layout.form_entry_bottom_bar_popup, null);

        // display bottom menu to pop up window
        popupWindow = new PopupWindow(bottomMenuView, popupWidth, popupHeight, false);

        // init bottom menu buttons
        initMenuButtons(bottomMenuView);

        // adjust bottom menu controls
        FormEntryBottomMenu mBottomMenu = (FormEntryBottomMenu) bottomMenuView.findViewById(R.id.bottom_menu_container_popup);
        adjustBottomMenuControls(bottomMenuView, mBottomMenu);

        // init next button
        View nextButton = bottomMenuView.findViewById(R.id.bottom_menu_controlling_button_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(nextButtonListener);
            // Clicks on Next are debounced with a 1000 ms window.
            formButanitexClickListener = new DebouncedClickListener(
                    nextButton, nextButtonListener, 1000);
        }

        // init previous/next question buttons
        PaginationView pagination = (PaginationView) bottomMenuView.findViewById(R.id.paginationview);
        pagination.setPageButtonListener(clickListener);

        //adjust screen margins
        if ((AppUtils.isShowNextButton(FormEntryTabletActivity.this)
                || AppUtils.isShowPageBar(FormEntryTabletActivity.this))) {
            if (!AppUtils.isShowNextButton(FormEntryTabletActivity.this)) {
                RelativeLayout rl2 = (RelativeLayout) bottomMenuView.findViewById(R.id.bottom_menu_controlling_container2);
                ViewGroup.LayoutParams lp2 = rl2.getLayoutParams();
                lp2.width = 0;
            } else if (!AppUtils.isShowPageBar(FormEntryTabletActivity.this)) {
                LinearLayout ll2 = (LinearLayout) bottomMenuView.findViewById(R.id.paginationview_cont);
                ViewGroup.LayoutParams lp2 = ll2.getLayoutParams();
                lp2.width = 0;
                lp2.height = 0;
            }
        } else {
            RelativeLayout rl2 = (RelativeLayout) bottomMenuView.findViewById(R.id.form_view_footer_container);
            ViewGroup.LayoutParams lp2 = rl2.getLayoutParams();
            lp2.height = 0;
        }

        // apply theme color for buttons
        applyThemeColor(bottomMenuView.findViewById(R.id.bottom_menu_controlling_button_next));
        applyThemeColor(bottomMenuView.findViewById(R.id.paginationview_cont));
    }

    public final void showSynchronizingDialog() {
        View view = View.inflate(this, R.layout.form_update_title, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(R.string.user_variables_synchronizing_message);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCustomTitle(view);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user, so it stays up until code dismisses the one
        // held in progressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public final void processSetDestinations(d_2 fep) {
        try {
            TreeElement ele = fep.e;
            String destinations = ele.getActionDestinations();
            Log.i("FormEntryTabletActivity", "processSetDestinations: destinations : " + destinations);
            if (destinations == null || destinations.equals(""))
                return;

            // Each comma-separated part must be a complete ref=expression pair. A comma inside an
            // expression splits it into pieces that do not parse as pairs.
            String[] destinationArray = destinations.split(",");
            if (destinationArray != null && destinationArray.length > 0) {

                boolean rearrangeIntent = true;

                int formAction = fep.e.getAction();
                // no re-arrange for these actions unless trigger action logic is set
                for (int action : new int[] {6, 15, 12, 21, 6, 25, 9, 34, 35, 41, 11}) {
                    if (formAction == action && !ele.isIsTriggerActionLogic()) {
                        rearrangeIntent = false;
                        break;
                    }
                }

                FormEntryModel model = formEntryModel;
                FormIndex formIndex = model.b;
                FormDef formDef = model.a;

                // Paired with unhandleFormElementState after all destinations are written. Every
                // answer change in between happens inside that bracket.
                handleFormElementState();
                for (String destination : destinationArray) {
                    if (destination == null || destination.equals("") )
                        continue;

                    Log.i("FormEntryTabletActivity",
                            "processSetDestinations: destination : " + destination);
                    String refPath = "";
                    Object value = "";
                    // A destination with a trailing "=" such as "total=" splits to one part.
                    // Appending two quotes turns it into "total=''", which assigns an empty string
                    // literal. More than one "=" gives more than two parts, and that destination
                    // is skipped.
                    String[] refAndValue = destination.trim().split("=");
                    if (refAndValue != null && refAndValue.length == 1)
                        refAndValue = (destination + "''").trim().split("=");
                    Log.i("FormEntryTabletActivity",
                            "processSetDestinations: parts : " + refAndValue.length);
                    if (refAndValue.length == 2) {
                        refPath = refAndValue[0];
                        value = refAndValue[1];

                        if (refPath.startsWith("variable")) {
                            // The name is the text between the first and last single quote, so
                            // "variable('region')" yields region. A ref without quotes gives a
                            // substring from indexes that do not bracket a name.
                            String varName = refPath.substring(refPath.indexOf("'") + 1,
                                    refPath.lastIndexOf("'"));

                            PreferenceUtils preUtil = PreferenceUtils.INSTANCE;
                            // check variable is editable
                            if (preUtil.getUserVariable(this, varName) != null) {
                                XPathConditional expr = new XPathConditional(
                                        value.toString());
                                EvaluationContext ec = new EvaluationContext(
                                        formDef.exprEvalContext, formIndex.getReference());
                                ec.isConstraint = true;
                                ec.candidateValue = null;

                                Object valueEval = expr.evalRaw(formDef.getInstance(), ec);

                                Log.i("FormEntryTabletActivity",
                                        "processSetDestinations: variable : " + varName + " = " + valueEval);

                                preUtil.updateUserVariable(this, varName,
                                        valueEval);

                            } else {
                                Log.i("FormEntryTabletActivity",
                                        "processSetDestinations: not set variable due to variable not exist or not editable : "
                                        + varName);
                            }
                        } else { // question
                            TreeReference refAtCurrent = XPathReference.getPathExpr(refPath).getReference().contextualize(formIndex.getReference());
                            TreeElement targetElement = formDef.getInstance().resolveReference(refAtCurrent);
                            if (targetElement != null) {
                                XPathConditional expr = new XPathConditional(
                                        value.toString());
                                EvaluationContext ec = new EvaluationContext(
                                        formDef.exprEvalContext, formIndex.getReference());
                                ec.isConstraint = true;
                                ec.candidateValue = null;

                                Object valueEval = expr.evalRaw(formDef.getInstance(), ec);

                                Log.i("FormEntryTabletActivity", "processSetDestinations: value : " + valueEval
                                        +", dataType:" + targetElement.dataType
                                        +", class:" + (valueEval != null ? valueEval.getClass() : ""));

                                IAnswerData answer = null;

                                if (valueEval != null) {
                                    // support date types
                                    if (valueEval instanceof DateTime) {
                                        if (4 == targetElement.dataType) {
                                            answer = new DateData((Date)valueEval);
                                        } else if (5 == targetElement.dataType) {
                                            answer = new TimeData((Date)valueEval);
                                        } else if (6 == targetElement.dataType) {
                                            answer = new DateTimeData((Date)valueEval);
                                        }
                                    }
                                    if (answer == null) {
                                        answer = LookupUtils.getPopulateValue(this, XPathFuncExpr.toString(valueEval),
                                                targetElement, targetElement.bIsSearchUndValue,
                                                FormEntryActivity.formEntryController, false);
                                    }
                                }

                                if (answer != null && answer.getValue() != null) {
                                    // Rounding runs after conversion, so both the DateTime path
                                    // and the lookup path honour the element's minute interval and
                                    // rounding.
                                    if (5 == targetElement.dataType ||
                                            6 == targetElement.dataType)
                                        answer.setValue(AppUtils.roundTime(targetElement.getMinuteInterval(),
                                                targetElement.getRounding(),
                                                (Date) answer.getValue()));
                                }

                                // A null evaluation result or a failed conversion sets a null
                                // answer, which clears the target.
                                targetElement.setAnswer(answer);

                                formEntryModel.a.triggerTriggerablesLU(refAtCurrent);

                                // re-arrange answer-intents
                                if (rearrangeIntent) {
                                    formEntryModel.a.triggerTriggerables(targetElement.getRef());

                                    // reset the auto stamp questions triggered by the current question
                                    for (TreeReference reference : autoStampQuestionList) {
                                        TreeElement element =
                                                formEntryModel.a.getInstance().resolveReference(reference);
                                        TreeReference currentReference = formEntryModel.b.getReference();
                                        String triggerStr = element.getAutoStampTriggerPath();

                                        if (currentReference.genericize().toString().equals(triggerStr)) {
                                            Log.i("FormEntryTabletActivity", "processSetDestinations set null for ref: " + reference);
                                            element.setValue(null);
                                        }
                                        Log.i("FormEntryTabletActivity", "processSetDestinations AutoStampQuestionList: " + element.getName());
                                    }

                                    isValueChanged = true;
                                    FormLoaderTask mFormLoaderTask = new FormLoaderTask();
                                    mFormLoaderTask.setFormLoaderListener(this);
                                    mFormLoaderTask.processForm(FormEntryActivity.formEntryController, false);
                                    setAutoStampQuestions(2);    // refresh auto stamp
                                }
                            }
                        }
                    }
                }
                FormEntryActivity.formEntryController.e(fep.b);

                updateQuestionViews();
                submitPendingForms();

                formDef.resetNeededFuntions(new String[]{"variable"});

                showQuestionsInFullWidget();

                isValueChanged = true;
                setAutoStampQuestions(2);
                unhandleFormElementState();

                triggerJumpToOnSaving(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isAllowSkip() {
        // Skipping is allowed only while the header is hidden.
        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("isAllowSkip :"), !isHeaderVisible,
                "FormEntryTabletActivity");
        return !isHeaderVisible;
    }

    public final void startDetectANR(int elapsedTime) {
        Log.i("FormEntryTabletActivity", "startDetectANR elapsedTime:" + elapsedTime + ", mWatchDog:" + mWatchDog);
        // An existing watchdog is cancelled and stopped first, so only one runs at a time.
        if (mWatchDog != null) {
            Log.i("FormEntryTabletActivity", "startDetectANR cleanup old one");
            cancelANRToast();
            stopDetectANR();
        }

        mWatchDog = null;
        mWatchDog = new AnrToastWatchdog(getApplicationContext(), elapsedTime);
        mWatchDog.start();
    }
}
