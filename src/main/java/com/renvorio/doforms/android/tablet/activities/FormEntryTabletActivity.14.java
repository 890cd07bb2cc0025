package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.ScoreCardWidget;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.d_2;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.V_2;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;
import org.raltalor.collect.android.widgets.n_2;
import org.raltalor.collect.android.widgets.q_2;
import org.raltalor.collect.android.widgets.r_2;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {
    public boolean isFormReady;
    public Toast toast;
    public AlertDialog alertDialog;
    public DebouncedClickListener nextButtonDebouncer;
    public DebouncedClickListener formHelper;
    public boolean isKeyboardRequested;
    public final Hashtable widgetTable = new Hashtable<>();
    public boolean hasError;
    public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;
    public final int anrDetectDelay;
    public final ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener;
    public final Vector sectionViews;
    public final ArrayList pageIndexes;
    public boolean isValueChanged;
    public final Vector variableRepeatCountRefs;
    public final Hashtable variableRepeatCountOldAnswers;
    public boolean isRepeatCountRefreshed;
    public boolean needToConfirmVariableRepeatCountTables;
    public String modalDialogResult;
    public boolean isNextAction;
    public boolean isScrollPending;
    public final View.OnClickListener widgetClickListener;
    public final Hashtable viewCache;
    public final HashSet formIndexSet;

    /**
     * Measures time from construction or the last start() call. end() logs the difference with a
     * 1000.0 divisor, labelled in seconds; 2500 ms, for example, is logged as 2.5.
     */
    public class ElapseTime {
        Date ellapedTime;
        String functionName;

        public ElapseTime(String functionName) {
            this.functionName = functionName;
            start();
        }

        public void end() {
            com.obvovan.ptouch.sdk.printdemo.a.l(com.obvovan.ptouch.sdk.printdemo.a.b() - ellapedTime.getTime(),
                    1000.0F, new StringBuilder("ELAPSED TIME: ").append(functionName).append(": "), " second(s)",
                    "ElapseTime");
        }

        public void start() {
            ellapedTime = new Date();
        }
    }

    /**
     * Depth-first search below vwGroup, or below the inside widget container when vwGroup is null.
     * When the match is inside an F_2, the F_2 itself is returned, not the inner widget. Errors
     * and exceptions are swallowed, and the result is then null.
     */
    public final View findPODWidgetByFormIndex(ViewGroup vwGroup, FormIndex idx) {
        if (vwGroup == null) {
            vwGroup = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
        }
        View ret = null;
        try {
            for (int i = 0; i < vwGroup.getChildCount(); i++) {
                View child = vwGroup.getChildAt(i);
                if (!(child instanceof q_2)) {
                    if (!(child instanceof org.raltalor.collect.android.widgets.F_2)) {
                        if (child instanceof ViewGroup) {
                            ret = findPODWidgetByFormIndex((ViewGroup) child, idx);
                            if (ret != null) {
                                return ret;
                            }
                        }
                    } else {
                        org.raltalor.collect.android.widgets.F_2 pod = (org.raltalor.collect.android.widgets.F_2) child;
                        ret = findPODWidgetByFormIndex((ViewGroup) child, idx);
                        if (ret != null) {
                            return pod;
                        }
                    }
                } else {
                    q_2 aw = (q_2) child;
                    // A widget with no question view, or whose question view has r set, is never a
                    // match even if its index equals idx.
                    if (!(aw.getQuesionView() == null || aw.getQuesionView().r || !aw.getQuesionView().getFormIndex().equals(idx))) {
                        Log.i("FormEntryTabletActivity", "findPODWidgetByFormIndex e.getQuesionView(): " + aw.getQuesionView() + ", child: " + child);
                        return child;
                    }
                }
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return ret;
    }

    public final void findAndMoveToNextIndex(boolean skipPageBreak) {
        Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex START:" + formIndexToString(this.x.b));
        int status = Z2(FormEntryActivity.P2, true);
        // Steps forward until Z2 reports status 1 or a prompt that should stop. Each skipped item
        // is logged with its reason.
        while (status != 1) {
            if (status == 2) {
                Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to EVENT_PROMPT_NEW_REPEAT");
                org.elrovex.form.api.c_2 model = this.x;
                // A new-repeat prompt stops the walk only if model.a and T0 both pass for it and
                // it is outside a table group.
                if (model.a(model.b) && T0(this.x.b)) {
                    org.elrovex.form.api.c_2 model1 = this.x;
                    if (!AppUtils.isInTableGroup(model1.b, model1)) {
                        break;
                    }
                }
                Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to [not canCreate]/[not isSubIndexRelevant]/[tablegroup]");
            } else if (status == 4) {
                org.elrovex.form.api.c_2 model = this.x;
                d_2 prompt = model.l(model.b);
                View widget = getQuestionViewByIndex(this.x.b);
                if (widget instanceof q_2) {
                    q_2 answerWidget = (q_2) widget;
                }
                Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex widget:" + widget);
                TreeElement treeElement = prompt.e;
                int dataType = treeElement.dataType;
                // Type 17 is the type logged as a page break. Both branches below only log, so a
                // page break never stops the walk.
                if (dataType == 17) {
                    Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex DATATYPE_PAGE_BREAK auto-return:" + treeElement.isAutoReturnToFormView());
                    FormIndex currentIndex = prompt.b;
                    if (currentIndex.getLocalIndex() == 0 && currentIndex.getInstanceIndex() == -1) {
                        Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to FIRST DATATYPE_PAGE_BREAK");
                    } else if (treeElement.isAutoReturnToFormView()) {
                        Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to FIRST DATATYPE_PAGE_BREAK 2");
                    }
                } else if (dataType == 15) {
                    // A label stops the walk unless page breaks are being skipped and a widget
                    // exists for it on screen.
                    if (!skipPageBreak || widget == null) {
                        break;
                    }
                    Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to DATATYPE_LABEL");
                } else if (prompt.P0() && treeElement.dataType == 1) {
                    Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to Questionnaire Comment");
                } else {
                    // Any other question stops the walk unless H0 holds or the element is
                    // auto-stamped.
                    if (!prompt.H0() && !treeElement.autoStamp) {
                        break;
                    }
                    Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to [HideInMobile/AutoStamp/Calculation/ReadOnly]");
                }
            }
            status = Z2(FormEntryActivity.P2, true);
        }
        Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex END: " + formIndexToString(this.x.b));
    }

    /**
     * Applies pending variable repeat counts, asking first whether the resulting table changes may
     * go ahead. The question is skipped when no old count was above zero, or when every concrete
     * reference has a matching generic one. Every exit clears refs and oldAnswers.
     */
    public final void refreshVariableRepeatCountTables() {
        Vector refs = this.variableRepeatCountRefs;
        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("refreshVariableRepeatCountTables size:").append(refs.size()).append(", isValueChanged:"), this.isValueChanged, "FormEntryTabletActivity");
        Hashtable oldAnswers = this.variableRepeatCountOldAnswers;
        // Nothing is done unless a value changed and at least one count reference is pending.
        // Otherwise the method falls through to the rejecting path below, which clears the pending
        // state.
        if (this.isValueChanged && refs.size() > 0) {
            boolean anyRelevant = false;
            Iterator it = refs.iterator();
            while (it.hasNext()) {
                TreeElement element = this.x.a.getInstance().resolveReference((TreeReference) it.next());
                // A reference that no longer resolves counts as relevant too, so a removed element
                // still leads to the confirmation path.
                if (element == null || element.isRelevant()) {
                    anyRelevant = true;
                    break;
                }
            }
            boolean accepted = true;
            boolean needToConfirm = true;
            if (this.needToConfirmVariableRepeatCountTables) {
                // Confirmation is only needed when some old count was greater than zero
                needToConfirm = false;
                Iterator it2 = oldAnswers.keySet().iterator();
                while (it2.hasNext()) {
                    IAnswerData oldAns = (IAnswerData) oldAnswers.get((TreeElement) it2.next());
                    if (oldAns != null) {
                        Log.d("FormEntryTabletActivity", "showConfirmDeleteVarCountTable: oldAns: " + oldAns.getDisplayText());
                        if (XPathFuncExpr.toNumeric(oldAns.getDisplayText()) > 0.0) {
                            needToConfirm = true;
                            break;
                        }
                    }
                }
                if (!needToConfirm) {
                    Log.i("FormEntryTabletActivity", "showConfirmDeleteVarCountTable: NO NEED TO CONFIRM");
                }
            }
            if (needToConfirm) {
                if (anyRelevant) {
                    if (!this.needToConfirmVariableRepeatCountTables) {
                        // Confirm only when a concrete reference has no matching generic reference
                        boolean hasUnmatchedRef = false;
                        Iterator it3 = refs.iterator();
                        while (it3.hasNext()) {
                            TreeReference ref = (TreeReference) it3.next();
                            Log.i("FormEntryTabletActivity", "showConfirmDeleteVarCountTable ref:" + ref);
                            if (!ref.isAmbiguous()) {
                                boolean matched = false;
                                Iterator it4 = refs.iterator();
                                while (it4.hasNext()) {
                                    TreeReference ref2 = (TreeReference) it4.next();
                                    if (ref2.isAmbiguous() && ref.genericize().equals(ref2)) {
                                        matched = true;
                                        break;
                                    }
                                }
                                if (!matched) {
                                    hasUnmatchedRef = true;
                                    break;
                                }
                            }
                        }
                        if (!hasUnmatchedRef) {
                            Log.i("FormEntryTabletActivity", "showConfirmDeleteVarCountTable: NO NEED TO CONFIRM");
                            needToConfirm = false;
                        }
                    }
                    if (needToConfirm) {
                        Log.i("FormEntryTabletActivity", "showModalDialog START dialogID: 1");
                        stopDetectANR();
                        // Reset before the dialog thread starts, so the wait loop below cannot
                        // pick up the previous dialog's reply.
                        this.modalDialogResult = "";
                        // The dialog runs on its own thread while this method polls every 100 ms,
                        // so ANR detection is stopped first. Only the reply "YES" counts as
                        // acceptance; any other reply discards the pending count changes.
                        new Thread(new FormEntryTabletActivity$70(this, 1)).start();
                        // Wait until the dialog thread sets a result
                        while (this.modalDialogResult.equals("")) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        com.obvovan.ptouch.sdk.printdemo.a.B(new StringBuilder("showModalDialog END mModalDialogResult: "), this.modalDialogResult, "FormEntryTabletActivity");
                        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("showConfirmDeleteVarCountTable: ").append(this.modalDialogResult).append(", bNeedToConfirmVariableRepeatCountTables:"), this.needToConfirmVariableRepeatCountTables, "FormEntryTabletActivity");
                        accepted = this.modalDialogResult.equals("YES");
                    }
                } else {
                    Log.i("FormEntryTabletActivity", "showConfirmDeleteVarCountTable all relevant = false: NO NEED TO CONFIRM");
                }
            }
            if (accepted) {
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables startDetectANR 1");
                org.elrovex.form.api.c_2 model = FormEntryActivity.P2.a;
                FormIndex savedIndex = model.b;
                ElapseTime toElapseTime = new ElapseTime("showExceedMaximumWarning");
                try {
                    // The scan starts from the beginning of the form and stops at the first repeat
                    // whose variable count is above its maximum. Only one warning is shown per
                    // refresh.
                    FormEntryActivity.P2.e(FormIndex.createBeginningOfFormIndex());
                    FormEntryTabletActivity$71 condition = new FormEntryTabletActivity$71(this);
                    FormIndex idx = model.b;
                    do {
                        idx = model.a.incrementIndexByCondition(idx, condition);
                        if (idx.getReference() != null) {
                            int varCount = model.n(idx);
                            int maxRepeat = model.i(idx);
                            Log.i("FormEntryTabletActivity", "showExceedMaximumWarning " + idx.getReference() + ", maxRep: " + maxRepeat + ", varcount: " + varCount);
                            if (varCount > maxRepeat) {
                                Log.i("FormEntryTabletActivity", "showExceedMaximumWarning show warning ");
                                K2(getResources().getString(R.string.var_repeat_exceeds_maximum), new FormEntryTabletActivity$72(this));
                                break;
                            }
                        }
                    } while (idx.isInForm());
                } catch (OutOfMemoryError e) {
                    Log.i("FormEntryTabletActivity", "showExceedMaximumWarning OutOfMemoryError");
                } catch (StackOverflowError e) {
                    e.printStackTrace();
                    Log.i("FormEntryTabletActivity", "showExceedMaximumWarning StackOverflowError");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is outside the try, so the index saved before the scan is restored even
                // after an OutOfMemoryError, StackOverflowError or other exception during the
                // walk.
                FormEntryActivity.P2.e(savedIndex);
                toElapseTime.end();
                startDetectANR(this.anrDetectDelay);
                setAcceptedVarRepeatCount(accepted);
                boolean[] computeRepeatCountChanges = computeRepeatCountChanges();
                this.isRepeatCountRefreshed = true;
                // Only the second flag from computeRepeatCountChanges rebuilds repeats. Either
                // flag schedules the follow-up post, unless a0 is set.
                if (computeRepeatCountChanges[1]) {
                    org.raltalor.collect.android.tasks.c_2 repeatTask = new org.raltalor.collect.android.tasks.c_2();
                    repeatTask.K(this);
                    // The task receives refs before they are cleared below, so this call must stay
                    // ahead of refs.clear().
                    repeatTask.j(FormEntryActivity.P2, false, true, refs);
                    v(true, this.x.a);
                }
                refs.clear();
                oldAnswers.clear();
                if (true == computeRepeatCountChanges[0] || true == computeRepeatCountChanges[1]) {
                    if (!a0) {
                        new Handler().post(new FormEntryTabletActivity$67(this));
                    } else {
                        this.isRepeatCountRefreshed = false;
                        Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables END (1)");
                    }
                }
                cancelANRToast();
                stopDetectANR();
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables stopDetectANR 1");
                // Both exits set this flag. On the next call, confirmation is asked only if some
                // old count was above zero.
                this.needToConfirmVariableRepeatCountTables = true;
                return;
            }
        }
        setAcceptedVarRepeatCount(false);
        refs.clear();
        oldAnswers.clear();
        if (!a0 && refs.size() > 0) {
            new Handler().post(new FormEntryTabletActivity$68(this));
        }
        this.needToConfirmVariableRepeatCountTables = true;
    }

    @Override
    public final void h1(FormIndex formIndex) {
        ElapseTime toElapseTime = new ElapseTime("performNextAction");
        Log.i("FormEntryTabletActivity", "performNextAction START idx: " + this.x.b);
        this.isNextAction = true;
        D1 = null;
        try {
            formIndex.getReference();
            IAnswerData oldAnswer = null;
            boolean bReadOnly = false;
            // The old answer and read-only state are read before saving, so the answer can be
            // compared afterwards to see whether it changed.
            if (this.x.e(formIndex) == 4) {
                oldAnswer = this.x.l(formIndex).B();
                bReadOnly = this.x.l(formIndex).N0();
            }
            Log.i("FormEntryTabletActivity", "performNextAction mCurrentView: " + B + ", bReadOnly:" + bReadOnly);
            if (B == null) {
                View child = findWidgetByFormIndex((doFormsLinearLayout) findViewById(R.id.inside_widget_container), this.x.b);
                if (child instanceof q_2) {
                    B = ((q_2) child).getQuesionView();
                    Log.i("FormEntryTabletActivity", "performNextAction set mCurrentView:" + B);
                }
            }
            boolean allowSkip = isAllowSkip();
            View fullWidget = null;
            if (((LinearLayout) findViewById(R.id.full_widget_container)) != null) {
                fullWidget = getQuestionViewByIndex(this.x.b);
            }
            // A trend widget is saved with scrolling allowed. Suppression is then set back to the
            // allowSkip value read before the save.
            if (fullWidget instanceof TabletTrendWidget) {
                setScrollSuppressed(false);
            }
            boolean saveSucceeded = saveCurrentAnswer(true);
            setScrollSuppressed(allowSkip);
            // A failed save only aborts when hasError is not set. Focus then jumps back to the
            // current index.
            if (!saveSucceeded && !this.hasError) {
                this.isNextAction = false;
                Log.i("FormEntryTabletActivity", "performNextAction END save error idx: " + this.x.b);
                jumpToIndexWithFlag(this.x.b, 100, true);
                return;
            }
            boolean isTrendAction = true;
            if (fullWidget instanceof TabletTrendWidget) {
                isTrendAction = ((TabletTrendWidget) fullWidget).performNextAction(this.isValueChanged);
            }
            // If N() holds and the prompt has a skip (Y0), the next question is not focused here.
            if (N() && this.x.l(formIndex).Y0()) {
                Log.i("FormEntryTabletActivity", "performNextAction END current question has a SKIP - isTrendAction:" + isTrendAction);
                if (!isTrendAction) {
                    clearFocusAndHideKeyboard(true, true);
                }
                this.isNextAction = false;
                return;
            }
            Log.i("FormEntryTabletActivity", "performNextAction current widget:" + fullWidget);
            // In the e-mail widget, Next moves from field a to field c and forces the keyboard
            // open (SHOW_FORCED, HIDE_IMPLICIT_ONLY) instead of leaving the question.
            if ((fullWidget instanceof n_2) && ((n_2) fullWidget).a.isFocused()) {
                Log.i("FormEntryTabletActivity", "performNextAction focus to mail content");
                ((n_2) fullWidget).c.requestFocus();
                if (!isKeyboardShowing()) {
                    ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(2, 1);
                    Log.i("FormEntryTabletActivity", "performNextAction show keyboard for Email Content");
                }
            } else if (!isTrendAction) {
                Log.i("FormEntryTabletActivity", "performNextAction TabletTrendWidget performNextAction isValueChanged:" + this.isValueChanged);
                if (this.isValueChanged) {
                    showQuestionsInFullWidget();
                }
                clearFocusAndHideKeyboard(true, true);
            } else {
                if (isFormIndexInCurrentPage(this.x.b)) {
                    boolean bChanged = false;
                    boolean bLimitToList = false;
                    boolean bRefreshed = false;
                    if (this.x.e(formIndex) == 4) {
                        IAnswerData newAnswer = this.x.l(formIndex).B();
                        bChanged = !bReadOnly && !FormEntryActivity.t(oldAnswer, newAnswer, true);
                        bLimitToList = fullWidget instanceof r_2 ? this.x.l(formIndex).e.isLimitToList() : false;
                    }
                    if (this.x.e(this.x.b) != 1) {
                        findAndMoveToNextIndex(true);
                        // Change events are switched off while the page is ensured, so the page
                        // rebuild does not act as a user edit. They are switched on again straight
                        // after.
                        QuestionView.OnQuestionViewChangeListener listener = this.questionViewChangeListener;
                        listener.setEnable(false);
                        bRefreshed = ensureCurrentPage();
                        listener.setEnable(true);
                    }
                    Log.i("FormEntryTabletActivity", "performNextAction bChanged: " + bChanged + ", bRefreshed: " + bRefreshed);
                    // Redraws only if the page was not already rebuilt by ensureCurrentPage or by
                    // a repeat-count refresh, which avoids drawing the page twice.
                    if ((bChanged || bLimitToList) && !bRefreshed && !this.isRepeatCountRefreshed) {
                        showQuestionsInFullWidget();
                    }
                } else {
                    // When the current index is off the visible page, the search restarts from
                    // that page's top index. This needs B0 to be at least 1.
                    Log.i("FormEntryTabletActivity", "performNextAction SEARCH TOP INDEX FOR PAGE idx: " + C0.get(B0 - 1));
                    FormEntryActivity.P2.e((FormIndex) C0.get(B0 - 1));
                    findAndMoveToNextIndex(true);
                    if (!isFormIndexInCurrentPage(this.x.b)) {
                        ensureCurrentPage();
                    }
                }
                View incrementedView = getQuestionViewByIndex(this.x.b);
                if (incrementedView instanceof q_2) {
                    q_2 answerWidget = (q_2) incrementedView;
                    org.raltalor.collect.android.views.b_2 questionView = answerWidget.getQuesionView();
                    A.removeView(B);
                    B = questionView;
                    Log.i("FormEntryTabletActivity", "performNextAction performAction widget: " + answerWidget);
                    if ((incrementedView instanceof V_2) || (incrementedView instanceof org.raltalor.collect.android.widgets.o_2)) {
                        answerWidget.c();
                    }
                    View checkFocusView = incrementedView;
                    // Counters and plain text fields take focus themselves. For other widgets the
                    // focused descendant is used, which can be null; null fails the EditText check
                    // and ends in clearing focus.
                    if (!(incrementedView instanceof CounterWidget) && !(incrementedView instanceof EditText)) {
                        checkFocusView = incrementedView.findFocus();
                    }
                    if (questionView.getFormEntryPrompt().e.isHideKeyboard()) {
                        Log.i("FormEntryTabletActivity", "performNextAction request focus and HIDE keyboard");
                        clearFocusAndHideKeyboard(true, false);
                        jumpToIndexWithFlag(this.x.b, 1000, false);
                    } else {
                        if ((checkFocusView instanceof EditText) && checkFocusView.isFocusable()) {
                            // Lookup fields get no keyboard. Their drop-down is set to move on to
                            // the next form view instead.
                            if (!(checkFocusView instanceof doFormsAutoCompleteTextView)) {
                                checkFocusView.requestFocus();
                                ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(2, 1);
                                Log.i("FormEntryTabletActivity", "performNextAction request focus and show keyboard");
                            } else {
                                Log.i("FormEntryTabletActivity", "performNextAction NOT show keyboard due to Lookup");
                                doFormsAutoCompleteTextView ape = (doFormsAutoCompleteTextView) checkFocusView;
                                if (ape.getLookupWidget() != null) {
                                    ape.getLookupWidget().setDropDownKeyboardAction(LookupWidget.Action.NEXT_FORMVIEW);
                                    ape.requestFocus();
                                }
                            }
                        } else {
                            Log.i("FormEntryTabletActivity", "performNextAction focused: " + checkFocusView);
                            clearFocusAndHideKeyboard(true, true);
                        }
                        jumpToIndexWithFlag(this.x.b, 1000, true);
                    }
                } else if (incrementedView instanceof ScoreCardWidget) {
                    A.removeView(B);
                    B = null;
                    Log.i("FormEntryTabletActivity", "performNextAction set mCurrentScoreCardView:" + incrementedView);
                    g1 = (ScoreCardWidget) incrementedView;
                    jumpToIndexWithFlag(this.x.b, 1000, true);
                } else if (this.x.e(this.x.b) == 8 || this.x.e(this.x.b) == 16) {
                    A.removeView(B);
                    B = null;
                    jumpToIndexWithFlag(this.x.b, 1000, true);
                } else if (this.x.e(this.x.b) == 2) {
                    A.removeView(B);
                    B = null;
                    showAddRepeatDialog(this.x.b, true);
                } else {
                    Log.i("FormEntryTabletActivity", "performNextAction widget: " + incrementedView);
                    clearFocusAndHideKeyboard(true, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both debouncers are re-armed from the end of this action, so the next click is timed
        // from when the action finished, not from when it started.
        this.isNextAction = false;
        DebouncedClickListener debouncedClickListener = this.nextButtonDebouncer;
        if (debouncedClickListener != null) {
            Log.i(debouncedClickListener.tag, "reset");
            debouncedClickListener.touchDate = new Date();
        }
        DebouncedClickListener debouncedClickListener2 = this.formHelper;
        if (debouncedClickListener2 != null) {
            Log.i(debouncedClickListener2.tag, "reset");
            debouncedClickListener2.touchDate = new Date();
        }
        Log.i("FormEntryTabletActivity", "performNextAction END idx: " + this.x.b);
        toElapseTime.end();
    }
}
