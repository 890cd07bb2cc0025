package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.HoneywellActivity;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.doFormsEditText;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.tasks.RelevantRepeatTask;
import org.raltalor.collect.android.views.FormQuestionView;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerProvider;
import org.raltalor.collect.android.widgets.CustomInputWidget;
import org.raltalor.collect.android.widgets.FormViewWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback,
        LocationListener {

    public AlertDialog alertDialog;
    public boolean busy;
    public int currentPosition;
    public View lastFocusedView;
    public FormIndex indexForSkip;
    public boolean isSkipRunning;
    public final View.OnFocusChangeListener focusChangeListener;
    public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;
    public boolean isValueChanged;
    public final View.OnClickListener actionClickListener;
    public final View.OnClickListener buttonClickListener;
    public final Hashtable valuesByKey;
    public Hashtable keyboardHeights;
    public final ArrayList questionIndexes;
    public final ArrayList questionViews;

    @Override
    public final boolean saveCurrentAnswer(boolean evaluateConstraints) {
        AppUtils.instance.getClass();
        AppUtils.logDebugStep("saveCurrentAnswer");
        Date start = new Date();
        Log.i("FormEntryTabletActivity", "saveCurrentAnswer START evaluateConstraints:" + evaluateConstraints);
        handleFormElementState();
        View currFocus;
        if (currentView == null) {
            currFocus = createQuestionView((doFormsLinearLayout) findViewById(R.id.inside_widget_container),
                    formEntryModel.b);
        } else {
            // Any non-null currentView must be a FormQuestionView at this point, or the cast
            // throws before anything is saved.
            FormIndex viewIndex = ((FormQuestionView) currentView).getFormIndex();
            FormIndex modelIndex = formEntryModel.b;
            Log.i("FormEntryTabletActivity", "saveCurrentAnswer model idx:"
                    + (modelIndex != null ? modelIndex.getReference() : "null")
                    + ", current view idx:" + (viewIndex != null ? viewIndex.getReference() : "null"));
            // keep the model in step with the view that is on screen
            if (viewIndex != null && !viewIndex.equals(formEntryModel.b)) {
                FormEntryActivity.formEntryController.setQuestionIndex(viewIndex);
                Log.e("FormEntryTabletActivity", "saveCurrentAnswer replace " + formEntryModel.b.getReference()
                        + " with " + viewIndex.getReference());
            }
            // currFocus is only set when currentView is null. So the ScoreCardView branch below
            // can run only in that case, and a non-null view that is not a FormQuestionView is
            // reported as saved without writing anything.
            currFocus = null;
        }
        boolean saved;
        if (singleQuestionMode) {
            saved = super.saveCurrentAnswer(evaluateConstraints);
            if (saved) {
                refreshIndexView(formEntryModel.b);
            }
        } else {
            Log.i("FormEntryTabletActivity",
                    "saveCurrentAnswer mCurrentView: " + currentView + ", currentFocus:" + currFocus);
            View view = currentView;
            if (view instanceof FormQuestionView) {
                QuestionWidget widget = ((FormQuestionView) view).getWidgetClass();
                // Operator precedence groups this as AnswerProvider OR (FormViewWidget AND
                // inFormView AND formViewEnabled), so an AnswerProvider widget is always written
                // here whatever the form-view flags say.
                if (widget instanceof AnswerProvider || widget instanceof FormViewWidget
                        && ((FormViewWidget) widget).inFormView && formViewEnabled) {
                    Log.i("FormEntryTabletActivity", "saveCurrentAnswer for FormView: qWidget:" + widget);
                    saved = super.saveCurrentAnswer(evaluateConstraints);
                    if (saved) {
                        LoadingTaskRunner.run(new SavedAnswerAction(this, 0));
                    }
                } else {
                    saved = true;
                }
            } else if (currFocus instanceof ScoreCardView) {
                ScoreCardView scoreCard = (ScoreCardView) currFocus;
                int saveStatus;
                // The comment field wins only when its index is the one the model is on. Otherwise
                // the card's own select answer is the one written.
                if (scoreCard.getCommentEditText() != null
                        && scoreCard.getCommentEditText().getFormIndex().equals(formEntryModel.b)) {
                    Log.i("FormEntryTabletActivity", "saveCurrentAnswer ScoreCardView's comment");
                    saveStatus = saveScoreCardAnswer(scoreCard.getCommentEditText().getAnswer(), evaluateConstraints);
                } else {
                    Log.i("FormEntryTabletActivity", "saveCurrentAnswer ScoreCardView's select-one/multi");
                    saveStatus = saveScoreCardAnswer(scoreCard.getAnswer(), evaluateConstraints);
                }
                // A non-zero status is the constraint result. It is passed to showConstraintError
                // and fails the save, while zero means the answer was accepted.
                if (saveStatus != 0) {
                    FormEntryPrompt prompt = formEntryModel.l(formEntryModel.b);
                    super.showConstraintError(saveStatus, prompt.d(), prompt.E());
                    saved = false;
                } else {
                    saved = true;
                }
            } else {
                saved = true;
            }
        }
        // This pairs with handleFormElementState() at the top. Every branch above must fall
        // through to here rather than return, or the element state stays handled.
        unhandleFormElementState();
        Log.i("FormEntryTabletActivity",
                "saveCurrentAnswer after saving ret: " + saved + ", bIsSkipRunning:" + isSkipRunning);
        if (saved) {
            refreshVariableRepeatCountTables();
            LoadingTaskRunner.run(new SavedAnswerAction(this, 1));
            Log.i("FormEntryTabletActivity", "refreshRelevantVariableRepeat");
            if (isQuestion()) {
                Vector triggerTriggerables = formEntryModel.a.getTriggerTriggerables(formEntryModel.b.getReference());
                Log.i("FormEntryTabletActivity",
                        "refreshRelevantVariableRepeat getTriggerTriggerables: " + triggerTriggerables);
                if (triggerTriggerables != null) {
                    Log.i("FormEntryActivity", "refreshGroupByRelevant");
                    Vector<TreeReference> targets = new Vector<>();
                    for (Triggerable triggerable : (Vector<Triggerable>) triggerTriggerables) {
                        if (AppConstants.isDebugMode) {
                            Log.i("FormEntryActivity",
                                    "refreshGroupByRelevant trigger.contextRef: " + triggerable.contextRef
                                    + ", targets: " + triggerable.getTargets());
                        }
                        for (int i = 0; i < triggerable.getTargets().size(); i++) {
                            TreeReference target = (TreeReference) triggerable.getTargets().elementAt(i);
                            TreeElement templatePath = formEntryModel.a.getInstance().getTemplatePath(target);
                            if (AppConstants.isDebugMode) {
                                Log.i("FormEntryActivity", "refreshGroupByRelevant targetRef :" + target);
                            }
                            if (templatePath != null && templatePath.dataType == 0) {
                                TreeElement firstChild = formEntryModel.a.getInstance().getTemplatePath(target)
                                        .getChildAt(0);
                                // collect calculated repeats that have no instance yet
                                if (formEntryModel.a.getInstance().expandReference(target).size() == 0
                                        && firstChild.bCalculate) {
                                    Log.i("FormEntryActivity", "refreshGroupByRelevant ADD targets: " + target);
                                    targets.add(target);
                                }
                            }
                        }
                    }
                    // The task is always created, but refreshRepeats runs only when at least one
                    // calculated repeat with no instance was collected.
                    RelevantRepeatTask task = new RelevantRepeatTask();
                    task.setActivity(this);
                    if (targets.size() > 0) {
                        task.refreshRepeats(FormEntryActivity.formEntryController, false, true, targets);
                    }
                }
            } else {
                Log.i("FormEntryTabletActivity", "refreshRelevantVariableRepeat Not a question");
            }
            updateAfterSave();
            // 4: the current event is a question
            if (formEntryModel.e(formEntryModel.b) == 4) {
                View view = currentView;
                QuestionWidget widget = view != null ? ((FormQuestionView) view).getWidgetClass() : null;
                // The keyboard is shown 100 ms later on the main looper, so it runs after this
                // method and the post-save refresh have returned. Custom input widgets never get
                // it.
                if (shouldAdvanceAfterAnswer() && !(widget instanceof CustomInputWidget)) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showKeyboardOnFocusedView();
                        }
                    }, 100L);
                }
            }
        }
        Log.i("FormEntryTabletActivity", "saveCurrentAnswer END ret:" + saved);
        // The elapsed time is in seconds with fractions, e.g. 1530 ms logs as 1.53.
        Log.i("ElapseTime", "ELAPSED TIME: saveCurrentAnswer: "
                + (new Date().getTime() - start.getTime()) / 1000.0F + " second(s)");
        return saved;
    }

    /**
     * Walks forward from index and returns the last question after it for which H0() is false and
     * formEntryModel.p holds. The walk stops at the new-repeat prompt of index's parent group or
     * at the end of the form. The model index is moved during the walk and always put back
     * afterwards, even after an error.
     */
    public final FormIndex getEndOfGroupIndex(FormIndex index) {
        Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: formIndex.ref: " + index.getReference());
        FormIndex store = formEntryModel.b;
        FormIndex ret = null;
        try {
            FormEntryActivity.formEntryController.setQuestionIndex(index);
            FormIndex idx = formEntryModel.b;
            do {
                idx = formEntryModel.a.incrementIndex(idx);
                // 4: question event, 2: prompt for a new repeat
                if (formEntryModel.e(idx) == 4) {
                    FormEntryPrompt p = formEntryModel.l(
                            idx);

                    Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: " + idx.getReference()
                            + ", hide in mobile:"
                            + p.H0());
                    if (!p.H0()) {
                        if (formEntryModel.p(idx))
                            ret = idx;
                    }
                } else if (formEntryModel.e(idx) == 2) {
                    Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: EVENT_PROMPT_NEW_REPEAT: "
                            + idx.getReference());
                    // Names are compared after genericize(), so instance positions are ignored and
                    // any instance of the same repeat ends the walk.
                    if (idx.getReference()
                            .genericize()
                            .getNameLast()
                            .equals(index.getReference()
                                    .getParentRef()
                                    .genericize()
                                    .getNameLast())) {
                        Log.i("FormEntryTabletActivity", "getEndOfGroupIndex end of group:"
                                + idx.getReference());
                        break;
                    }
                }
            } while (idx.isInForm());

        } catch (OutOfMemoryError oom) {
            Log.i("FormEntryTabletActivity", "getEndOfGroupIndex OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormEntryTabletActivity", "getEndOfGroupIndex StackOverflowError");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        FormEntryActivity.formEntryController.setQuestionIndex(store);
        // A result equal to the starting index means no later question qualified, so the caller
        // gets null.
        if (index.equals(ret)) {
            Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: ret=null due to not found");
            ret = null;
        }
        Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: ret:" + (ret != null ? ret.getReference() : "null"));
        return ret;
    }

    /**
     * Saves the question under focus by temporarily making it both currentView and the model
     * index, so saveCurrentAnswer works on it. Constraints are not evaluated. With bChangeIndex
     * false both are restored. With true the new index is kept and the previous view is removed
     * from widgetContainer.
     */
    public final void saveCurrentFocusAnswer(boolean bChangeIndex) {
        doFormsLinearLayout fl = (doFormsLinearLayout) findViewById(
                R.id.inside_widget_container);
        View currFocus = fl.getCurrentFocus();
        Log.i("FormEntryTabletActivity", "saveCurrentFocusAnswer currFocus: " + currFocus + ", bChangeIndex: "
                + bChangeIndex
                + " instance of IFormViewQuestionWidget: "
                + (currFocus instanceof AnswerProvider));

        FormQuestionView qv = null;
        // When focus sits on the container itself, the view for the model's current index is built
        // and used instead.
        if (currFocus instanceof doFormsLinearLayout) {
            View currFocus2 = createQuestionView(
                    fl, formEntryModel.b);
            if (currFocus2 instanceof AnswerProvider) {
                qv = ((AnswerProvider) currFocus2).getQuesionView();
            }
            Log.i("FormEntryTabletActivity", "saveCurrentFocusAnswer currFocus2: " + currFocus2 + ", qv:" + qv);

        } else {
            qv = getCurrentFocusQuestionView(currFocus);
        }
        if (qv != null) {
            Log.i("FormEntryTabletActivity", "saveCurrentFocusAnswer idx: " + qv.getFormIndex());
            FormIndex bkIndex = formEntryModel.b;
            FormEntryActivity.formEntryController.setQuestionIndex(qv.getFormIndex());
            View saveView = currentView;
            currentView = qv;

            saveCurrentAnswer(false);
            if (!bChangeIndex) {
                FormEntryActivity.formEntryController.setQuestionIndex(bkIndex);
                currentView = saveView;
            } else {
                widgetContainer.removeView(saveView);
            }
        }
    }

    /**
     * questionIndexes and questionViews are parallel lists matched by equals(), so they must keep
     * the same length and order. Returns null when the index is not listed.
     */
    public final View getQuestionViewByIndex(FormIndex idx) {
        View retQv = null;
        int index = questionIndexes.indexOf(idx);
        if (index != -1) {
            retQv = (View) questionViews.get(index);
        }
        Log.i("FormEntryTabletActivity", "getFVQuestionViewByIndex retQv:" + retQv);
        return retQv;
    }

    /**
     * Acts only when focus is a doFormsEditText, saving its text without constraint checks. The
     * model index is restored unless bChangeIndex is set.
     */
    public final void saveScoreCardComment(boolean bChangeIndex) {
        doFormsLinearLayout fl = (doFormsLinearLayout) findViewById(
                R.id.inside_widget_container);
        View currFocus = fl.getCurrentFocus();
        Log.i("FormEntryTabletActivity", "saveScoreCardComment currFocus: " + currFocus + ", bChangeIndex: "
                + bChangeIndex);

        if (currFocus instanceof doFormsEditText) {
            doFormsEditText qv = (doFormsEditText) currFocus;
            Log.i("FormEntryTabletActivity", "saveScoreCardComment idx: " + qv.getFormIndex() + " answer: "
                    + qv.getAnswer());
            FormIndex bkIndex = formEntryModel.b;
            FormEntryActivity.formEntryController.setQuestionIndex(qv.getFormIndex());
            saveScoreCardAnswer(qv.getAnswer(), false);
            if (!bChangeIndex) {
                FormEntryActivity.formEntryController.setQuestionIndex(bkIndex);
            }
        }
    }

    @Override
    public final void triggerAutoStampWhenActionButtonClick() {
        FormIndex idx = actionCaption != null ? actionCaption.b
                : formEntryModel.b;
        Log.i("FormEntryTabletActivity", "triggerAutoStampWhenActionButtonClick action question ref: "
                + idx.getReference());
        if (idx.getReference() == null) {
            Log.i("FormEntryTabletActivity", "triggerAutoStampWhenActionButtonClick return due to ref null " + idx);
            return;
        }
        handleFormElementState();
        IAnswerData data = formEntryModel.l(idx).B();
        TreeElement elm = formEntryModel.a.getInstance().resolveReference(idx.getReference());

        Log.i("FormEntryTabletActivity", "triggerAutoStampWhenActionButtonClick action's ans:"
                + (data != null ? data.getDisplayText() : "null"));
        // An unanswered action question gets q() when it is non-blank, otherwise the current time
        // in milliseconds as text, e.g. "1700000000000".
        if (data == null) {
            String guid = formEntryModel.l(idx).q();
            if (guid != null && !guid.trim().equals("")) {
                FormEntryActivity.formEntryController.answerQuestion(idx, new StringData(guid));
            } else {
                FormEntryActivity.formEntryController.answerQuestion(idx, new StringData(new Date().getTime() + ""));
            }
        } else {
            // An already answered action keeps its value; bit 1 is set on the element's state and
            // its triggerables are run again.
            elm.state |= 1;
            formEntryModel.a.triggerTriggerables(idx.getReference());
        }

        Vector<TreeReference> changes = new Vector<TreeReference>();
        formEntryModel.a.traceElementChanged(formEntryModel.a.getInstance().getRoot(), changes);

        // More than one changed element means other questions were affected. isValueChanged is
        // forced true only for the repeat-table refresh and then restored before the full view is
        // redrawn.
        if (changes.size() > 1) {
            boolean valueChanged = isValueChanged;
            isValueChanged = true;
            refreshVariableRepeatCountTables();
            isValueChanged = valueChanged;
            showQuestionsInFullWidget();
        } else {
            Log.i("FormEntryTabletActivity",
                    "triggerAutoStampWhenActionButtonClick not refresh vie due to changes.size():" + changes.size());
        }
        unhandleFormElementState();
        isValueChanged = true;

        Vector<TreeReference> refs = mAutoStampQuestionList;
        Log.i("FormEntryTabletActivity",
                "triggerAutoStampWhenActionButtonClick mAutoStampQuestionList.size:" + refs.size());
        // Every listed reference must resolve to an element, since getAutoStampTriggerPath is
        // called on the result without a check.
        for (TreeReference ref : refs) {
            TreeElement e = formEntryModel.a.getInstance().resolveReference(ref);
            Log.i("FormEntryTabletActivity",
                    "triggerAutoStampWhenActionButtonClick questionRef:" + ref + ", elm:" + e);

            TreeReference triggerIndexRef = formEntryModel.b.getReference();
            String stampRef = e.getAutoStampTriggerPath();
            // Auto-stamp questions whose trigger path equals this question's generic reference are
            // cleared before setAutoStampQuestions(2) runs.
            boolean needUpdate = triggerIndexRef.genericize().toString().equals(stampRef);
            if (needUpdate) {
                Log.i("FormEntryTabletActivity", "triggerAutoStampWhenActionButtonClick set null for ref: " + ref);
                e.setValue(null);
            }
        }

        handleFormElementState();
        isValueChanged = true;
        setAutoStampQuestions(2);
        unhandleFormElementState();

        // Leaves the model on the action question whichever index the steps above ended on.
        FormEntryActivity.formEntryController.setQuestionIndex(idx);
    }

    /**
     * Returns "" when there is no child instance reference or the lookup throws.
     */
    public final String getChildElementName(FormIndex index) {
        String name = "";
        try {
            TreeReference ref = formEntryModel.a.getChildInstanceRef(index);

            if (ref != null) {
                name = formEntryModel.a.getInstance().getTemplatePath(ref)
                        .getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * Scrolls only when the screen is not locked and the view is either not fully visible or
     * bForceScroll is set. A positive delay re-posts this method with delay 0, so visibility is
     * checked again when it runs.
     */
    public final void scrollToCurrentQuestion(final View qv, final int delay,
                                              final boolean bForceScroll) {
        AppUtils.instance.getClass();
        AppUtils.logDebugStep("scrollToCurrentQuestion delay");
        boolean visibility = false;
        boolean bLockScreen = false;
        TreeReference qvRef = null;
        // Fixed-table views skip the lock-screen check and scroll to their cell top rather than
        // their own top.
        if (qv instanceof FormQuestionView && !(qv instanceof FixedTableQuesionView)) {
            FormQuestionView questionView = (FormQuestionView) qv;
            qvRef = questionView.getFormEntryPrompt().e
                    .getRef();
            bLockScreen = questionView.getFormEntryPrompt().e
                    .isLockScreen();
        }

        Rect scrollBounds = new Rect();
        qv.getDrawingRect(new Rect());
        visibility = qv.getLocalVisibleRect(scrollBounds);

        Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion with delay , mIndexForSkip: "
                + (indexForSkip != null ? indexForSkip.getReference() : "null")
                + ", bLockScreen:" + bLockScreen + ", visibled:" + visibility
                + ", bForceScroll:" + bForceScroll);
        boolean scroll = !bLockScreen && (!visibility || bForceScroll);
        if (scroll) {

            if (delay > 0) {
                // new Handler() binds to the calling thread's looper, so this must be called from
                // a thread that has one.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        scrollToCurrentQuestion(qv, 0, bForceScroll);
                    }
                }, delay);

            } else {
                TextView fromTv = (TextView) findViewById(R.id.form_name);
                TextView requiredHint = (TextView) findViewById(R.id.required_title);
                // The scroll target is offset by the form title height less 10. For example, a top
                // of 400 with a 50-pixel title scrolls to y 440.
                float textHeight = fromTv.getHeight() - 10;

                int x = qv.getLeft();
                int y = qv.getTop();
                if (qv instanceof FixedTableQuesionView) {
                    y = ((FixedTableQuesionView) qv).getCellTop();
                }
                ((ScrollView) FormEntryTabletActivity.this
                        .findViewById(R.id.widget_full_view)).scrollTo(x,
                        y + (int) textHeight);

            }
        }
        Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion with delay "
                + (scroll ? "SCROLL" : "NOT SCROLL") + " qvRef:" + qvRef
                + ", bLockScreen:" + bLockScreen + ", visibled:" + visibility
                + ", bForceScroll:" + bForceScroll);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("FormEntryTabletActivity", "onActivityResult START");

        // Scroll suppression is lifted while the result is handled and set back at the end for
        // every request code.
        setScrollSuppressed(false);
        if (HoneywellActivity.isHoneywellDevice()) {
            questionViewChangeListener.setEnable(true);
        }
        super.onActivityResult(requestCode, resultCode, intent);

        // 13: keyboard measuring screen
        if (resultCode == RESULT_OK && requestCode == 13) {
            int height = intent.getIntExtra("keyboard height", 0);
            int inputType = intent.getIntExtra("input type", 0);
            Log.d("FormEntryTabletActivity", "onActivityResult inputType:" + inputType + ", height:" + height);

            if (height > 0) {
                // Heights are keyed by input type as a string, e.g. input type 1 is stored under
                // "1".
                keyboardHeights.put(String.valueOf(inputType), height);
                showMenuPopup();
                Log.i("FormEntryTabletActivity", "onActivityResult force show keyboard");
                showKeyboardOnFocusedView();
            } else {
                Log.i("FormEntryTabletActivity",
                        "onActivityResult force show keyboard 2 and hideMenuPopup SDK:" + Build.VERSION.SDK_INT);
                showKeyboardOnFocusedView();
            }

        }
        setScrollSuppressed(true);
        Log.d("FormEntryTabletActivity", "onActivityResult END");
    }

}
