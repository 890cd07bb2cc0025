package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.lifecycle.x_2;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FlipView;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import listeners.FormChangeListener;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeReference;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {

    public IAnswerData answerData;
    public int currentIndex;
    public LocationManager locationManager;
    public AlertDialog alertDialog2;
    public DebouncedClickListener formHelper;
    public boolean hasError;
    /**
     * These per-page maps are cleared together whenever the page changes or is rebuilt.
     */
    public final Hashtable questionWidgetCache = new Hashtable<>();
    public final Hashtable groupWidgetCache = new Hashtable<>();
    public final Hashtable answerMap = new Hashtable<>();
    public final Hashtable<String, FixedTableQuesionView> fixedTableViews = new Hashtable<>();
    public final Hashtable elementMap = new Hashtable<>();
    public boolean isValueChanged;
    public boolean clickInProgress;
    public final View.OnFocusChangeListener focusChangeListener;
    public final int defaultPage;
    public ElapseTime elapseTime;
    public final FormChangeListener formChangeListener;
    public final ArrayList filteredSections;
    public final ArrayList<TreeReference> collapsedSectionRefs;
    public boolean exportPending;
    public boolean printing;
    public final Hashtable booleanValuesByKey;
    public final ArrayList<FormIndex> questionIndexes;
    public final ArrayList<View> questionViews;
    public final Vector pendingActions;
    /**
     * Holds keys of the form "first|fifth" read by containsSkippedKey.
     */
    public final HashSet<String> visitedIndexes;
    public ProgressDialog progressDialog;

    /**
     * Walks forward from searchIndex. It deletes the repeat instances it meets and clears every
     * question answer, until it reaches the new-repeat prompt for the same group. It then moves
     * the controller to the index just before that prompt. Errors are only logged, and ret is used
     * only for logging.
     */
    public final void clearLastSectionData(FormIndex searchIndex) {
        Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection searchIndex " + searchIndex.getReference()
                + ", group name: " + this.getChildElementName(searchIndex));
        FormIndex f0 = searchIndex;
        FormIndex ret = null;

        try {
            while (true) {
                f0 = this.mFormEntryModel.a.incrementIndex(f0);
                // 2: prompt for a new repeat of the same group
                if (this.mFormEntryModel.e(f0) == 2
                        && this.getChildElementName(f0).equals(this.getChildElementName(searchIndex))) {
                    Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection EVENT_PROMPT_NEW_REPEAT ");
                    FormIndex previous = this.mFormEntryModel.a.decrementIndex(f0);
                    FormEntryActivity.mFormEntryController.e(previous);
                    ret = previous;
                    break;
                }

                // 16: repeat, 4: question
                if (this.mFormEntryModel.e(f0) == 16) {
                    int i = this.mFormEntryModel.c(f0).b.getElementMultiplicity();
                    Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection EVENT_REPEAT: " + f0.getReference()
                            + ", canCreateModelIfNecessary" + this.mFormEntryModel.a(f0) + ", mutiplicity:" + i);
                    // A repeat with multiplicity above zero is deleted. One with multiplicity zero
                    // is deleted only when a(f0) is false.
                    if (i > 0 || i == 0 && !this.mFormEntryModel.a(f0)) {
                        Log.i("FormEntryTabletActivity",
                                "clearAllDataOfLastSection EVENT_REPEAT: delete sub section" + f0.getReference());
                        FormEntryActivity.mFormEntryController.c(f0);
                        // Stepping back after deleting the repeat makes the next increment land on
                        // the item that moved into the deleted slot, so that item is not skipped.
                        f0 = this.mFormEntryModel.a.decrementIndex(f0);
                    }
                } else if (this.mFormEntryModel.e(f0) == 4) {
                    Log.i("FormEntryTabletActivity",
                            "clearAllDataOfLastSection EVENT_QUESTION: " + this.mFormEntryModel.l(f0).M());
                    FormEntryActivity.mFormEntryController.i(f0, null);
                }

                // If no new-repeat prompt of the same group is found before the end of the form,
                // the controller position is not reset and ret stays null.
                if (!f0.isInForm()) {
                    break;
                }
            }
        } catch (OutOfMemoryError e) {
            Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection ret: " + ret);
    }

    /**
     * exportPending is reset and then returned as the result. The walk stops as soon as it becomes
     * true, when the index leaves the form, or when it leaves the subtree of searchIndex. After an
     * error the value reached so far is returned.
     */
    public final boolean isSectionNotEmpty(FormIndex searchIndex) {
        this.exportPending = false;

        try {
            FormEntryTabletActivity$65 filter = new FormEntryTabletActivity$65(this, searchIndex);
            FormIndex f0 = searchIndex;
            do {
                f0 = this.mFormEntryModel.a.incrementIndexByCondition(f0, filter);
            } while (!this.exportPending && f0.isInForm()
                    && searchIndex.getReference().isParentOf(f0.getReference(), false));
        } catch (OutOfMemoryError var5) {
            Log.i("FormEntryTabletActivity", "isSectionNotEmpty OutOfMemoryError");
        } catch (StackOverflowError var6) {
            var6.printStackTrace();
            Log.i("FormEntryTabletActivity", "isSectionNotEmpty StackOverflowError");
        } catch (Exception var7) {
            var7.printStackTrace();
        }

        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("isSectionNotEmpty searchIndex ")
                .append(searchIndex.getReference()).append(", ret:"), this.exportPending, "FormEntryTabletActivity");
        return this.exportPending;
    }

    /**
     * Returns false while validation is blocked. If no current view is set, it is first looked up
     * in the widget container by the current index.
     */
    public final boolean validateCurrentAnswer() {
        Log.i("FormEntryTabletActivity", "validateCurrentAnswerInFV START bMarkComplete:false");
        boolean ret;
        if (!this.mValidationBlocked) {
            FormIndex i = this.mFormEntryModel.b;
            com.obvovan.ptouch.sdk.printdemo.a.z(new StringBuilder("validateCurrentAnswerInFV currIdx: ")
                    .append(i.getReference()).append(", mCurrentView:"), this.mCurrentView, "FormEntryTabletActivity");
            if (this.mCurrentView == null) {
                doFormsLinearLayout doFormsLinearLayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
                View currFocus = this.findChildViewByIndex(doFormsLinearLayout, i);
                if (currFocus instanceof AnswerWidget) {
                    this.mCurrentView = ((AnswerWidget) currFocus).getQuesionView();
                } else if (currFocus instanceof ScoreCardView) {
                    this.mCurrentScoreCardView = (ScoreCardView) currFocus;
                }

                com.obvovan.ptouch.sdk.printdemo.a.z(new StringBuilder("validateCurrentAnswerInFV currFocus: ")
                        .append(currFocus).append(", reset mCurrentScoreCardView:").append(this.mCurrentScoreCardView)
                        .append(", reset mCurrentView:"), this.mCurrentView, "FormEntryTabletActivity");
            }

            // When the lookup finds a score card rather than an answer widget, mCurrentView stays
            // null and the answer counts as valid without being checked.
            if (this.mCurrentView != null) {
                ret = this.validateCurrentView();
            } else {
                ret = true;
            }
        } else {
            ret = false;
        }

        android.device.a.x("validateCurrentAnswerInFV END ret:", "FormEntryTabletActivity", ret);
        return ret;
    }

    /**
     * Acts only when the focus is on a text field, a number picker or an answer widget. Any other
     * focus is left unchanged.
     */
    public final void clearFocusAndHideKeyboard(boolean bClearFocus, boolean bHideKeyboard) {
        doFormsLinearLayout doFormsLinearLayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
        View currFocus = doFormsLinearLayout.getCurrentFocus();
        Log.d("FormEntryTabletActivity", "clearFocusAndHideKeyboard bHideKeyboard: " + bHideKeyboard
                + ", bClearFocus: " + bClearFocus + ", currFocus:" + currFocus);
        // The platform NumberPicker is matched by class name because it is a different class from
        // the imported NumberPicker, so instanceof would not catch it.
        if (currFocus instanceof EditText || currFocus instanceof NumberPicker
                || currFocus != null && currFocus.getClass().getName().equals("android.widget.NumberPicker")
                || currFocus instanceof AnswerWidget) {
            if (bHideKeyboard) {
                Log.d("FormEntryTabletActivity", "clearFocusAndHideKeyboard hide keyboard: " + currFocus);
                this.hideTemporarilyBottomBar();
                ((InputMethodManager) this.getSystemService("input_method")).hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
            }

            if (bClearFocus) {
                Log.d("FormEntryTabletActivity", "clearFocusAndHideKeyboard clear focus: " + currFocus);
                // The listener is detached while the container takes focus, so that moving focus
                // does not fire focusChangeListener. It is then reattached.
                doFormsLinearLayout.setOnFocusChangeListener(null);
                doFormsLinearLayout.requestFocus();
                doFormsLinearLayout.setOnFocusChangeListener(this.focusChangeListener);
            }
        }
    }

    /**
     * The key joins elements 0 and 4 with "|". For {"a", _, _, _, "b"} it is "a|b". The array
     * needs at least five elements, or this throws ArrayIndexOutOfBoundsException.
     */
    public final boolean containsSkippedKey(String[] xpath) {
        return this.visitedIndexes.contains(xpath[0] + "|" + xpath[4]);
    }

    public final void viewForm() {
        Log.i("FormEntryTabletActivity", "viewForm mCurrentView: " + this.mCurrentView);
        Log.i("FormEntryTabletActivity", "lockAdjustResize");
        // 48 is SOFT_INPUT_ADJUST_NOTHING, so the window is not resized when the soft keyboard
        // appears.
        this.getWindow().setSoftInputMode(48);

        this.clearBottomMenuBackgrounds();
        this.initBottomBarPopup();
        this.initNextButton();
        if (this.mCurrentView instanceof QuestionView) {
            org.elrovex.form.api.c_2 model = this.mFormEntryModel;
            if (model.e(model.b) == 4) {
                this.hideSoftKeyboard();
            }
        }

        // clickInProgress is true only for the duration of this save.
        this.clickInProgress = true;
        this.saveCurrentAnswer(false);
        this.clickInProgress = false;
        int oldPage = this.mCurrentPage;
        this.updatePageIndex();
        StringBuilder builder = new StringBuilder("viewForm oldPage: ").append(oldPage).append(",mCurrentPage: ");
        com.obvovan.ptouch.sdk.printdemo.a.o(this.mCurrentPage, "FormEntryTabletActivity", builder);
        // The view caches belong to the page that was shown, so they are dropped only when the
        // page index changed.
        if (oldPage != this.mCurrentPage) {
            this.questionWidgetCache.clear();
            this.groupWidgetCache.clear();
            this.answerMap.clear();
            this.mPageStartIndexes.clear();
            this.fixedTableViews.clear();
            this.elementMap.clear();
            this.cleanUpFullWidgetViews();
            LinearLayout fullWidgetContainer = (LinearLayout) this.findViewById(R.id.full_widget_container);
            fullWidgetContainer.removeAllViews();
        }

        FormIndex currIdx = this.mFormEntryModel.b;
        if (currIdx != null) {
            this.openCollapsedSectionIfNeeded(currIdx.getReference());
        }

        this.showQuestionsInFullWidget();
        this.toggleSingleOrFullWidget(false, false);
        this.hideSoftKeyboard();
        this.jumpToIndexWithFlag(this.mFormEntryModel.b, 1000, false);
        QuestionView currView = this.findViewByIndex(this.mFormEntryModel.b);
        if (this.mCurrentView == null && currView instanceof QuestionView) {
            this.mCurrentView = currView;
            com.obvovan.ptouch.sdk.printdemo.a.z(new StringBuilder("viewForm set mCurrentView:"), this.mCurrentView,
                    "FormEntryTabletActivity");
        }

        this.hideMenuPopup();
    }

    /**
     * Recursively sets visibility on group views and reports whether any descendant is visible. A
     * group is shown when it is relevant and either has a visible descendant or is a collapsed
     * repeat outside the collapsed sections.
     */
    public final boolean isVisibleChildren(FormNode root) {
        boolean foundVisible = false;

        for (int i = 0; i < root.children.size(); ++i) {
            FormNode child = root.getChild(i);
            FormIndex index = child.formIndex;
            View grid = this.findViewByIndex(index);
            if (child.children.size() > 0 && grid != null) {
                foundVisible = this.isVisibleChildren(child);
                boolean relevant;
                boolean collapsed;
                if (grid instanceof TabletRepeatQuestionView) {
                    collapsed = ((TabletRepeatQuestionView) grid).isCollapsed() && !this.isInCollapsedSection(index.getReference());
                    relevant = this.mFormEntryModel.p(index);
                    Log.i("FormEntryTabletActivity", "isVisibleChildren ref: " + index.getReference()
                            + ", relevant:" + this.mFormEntryModel.p(index));
                } else {
                    relevant = true;
                    collapsed = false;
                }

                if ((foundVisible || collapsed) && relevant) {
                    grid.setVisibility(View.VISIBLE);
                    // Returns at the first shown group, so later siblings are not visited.
                    return foundVisible;
                }

                grid.setVisibility(View.GONE);
                continue;
            }

            if (child.children.size() > 0 && index == null) {
                foundVisible = this.isVisibleChildren(child);
            } else if (grid == null || grid.getVisibility() != 0) {
                if (grid != null) {
                    continue;
                }

                if (!this.fixedTableViews.containsKey(child.name)) {
                    continue;
                }

                com.obvovan.ptouch.sdk.printdemo.a.B(new StringBuilder("isVisibleChildren grid in repeat: "),
                        child.name, "FormEntryTabletActivity");
                View table = this.fixedTableViews.get(child.name);
                if (table == null || table.getVisibility() != 0) {
                    continue;
                }

                return true;
            } else {
                return true;
            }
        }

        return foundVisible;
    }

    /**
     * Deletes every repeat from the current index to the end of the form that AppUtils allows to
     * be deleted. The cleanup of each repeat's fixed table view is posted to LoadingTaskRunner,
     * and its map entry is dropped.
     */
    @Override
    public final void deleteAllRepeatSections() {
        Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN");
        org.elrovex.form.api.c_2 model = FormEntryActivity.mFormEntryController.a;
        FormIndex startIndex = model.b;
        FormDef formDef = model.a;
        FormIndex index = startIndex;

        try {
            do {
                index = formDef.incrementIndex(index);
                org.elrovex.form.api.a caption = model.c(index);
                // 16: repeat
                if (model.e(index) == 16) {
                    Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN " + caption.d());
                    if (AppUtils.canDeleteRepeat(index, model)) {
                        Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN deleteRepeat " + caption.d());
                        // fixedTableViews is keyed by the index's toString().
                        FixedTableQuesionView view = this.fixedTableViews.get(index.toString());
                        if (view != null) {
                            LoadingTaskRunner.post(new x_2(view, 6));
                        }
                        this.fixedTableViews.remove(index.toString());
                        // Stepping back from the index returned by the delete call makes the next
                        // increment visit whatever now follows, instead of skipping it.
                        index = formDef.decrementIndex(FormEntryActivity.mFormEntryController.c(index));
                    }
                }
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so the controller returns to startIndex even after a failure.
        FormEntryActivity.mFormEntryController.e(startIndex);
    }

    @Override
    public final void showPage(FormEntryActivity.AnimationType animationType, boolean repeatsTextFormat) {
        try {
            boolean isInForward;
            switch (animationType) {
                case RIGHT:
                    AnimationUtils.loadAnimation(this, R.anim.push_left_in);
                    AnimationUtils.loadAnimation(this, R.anim.push_left_out);
                    isInForward = true;
                    break;
                case LEFT:
                    AnimationUtils.loadAnimation(this, R.anim.push_right_in);
                    AnimationUtils.loadAnimation(this, R.anim.push_right_out);
                    isInForward = false;
                    break;
                default:
                    AnimationUtils.loadAnimation(this, R.anim.fade_in);
                    AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    isInForward = true;
                    break;
            }

            FormIndex actionIndex = this.mIndexForAction;
            FormIndex currIdx = this.mFormEntryModel.b;
            Log.i("FormEntryTabletActivity", new StringBuilder("showPage mIndexForAction:")
                    .append(actionIndex != null ? (Object) actionIndex.getReference() : "")
                    .append(", mFormEntryModel.getFormIndex:")
                    .append(currIdx != null ? (Object) currIdx.getReference() : "").toString());
            FormIndex jumpToPageIndex;
            // A jump target is passed on only when a jump was requested and an action index is
            // set. Otherwise the delayed rebuild receives null.
            if (this.mJumpToPageRequested && this.mIndexForAction != null) {
                jumpToPageIndex = this.mFormEntryModel.b;
                Log.i("FormEntryTabletActivity", "showPage jumpToPageIndex:" + jumpToPageIndex.getReference());
            } else {
                jumpToPageIndex = null;
            }

            this.triggerAutoStampOnFirstDisplay();
            // Scroll suppression is lifted only while focus is cleared, then set again before the
            // page is torn down.
            this.setScrollSuppressed(false);
            this.clearFocusAndHideKeyboard(true, true);
            this.setScrollSuppressed(true);
            this.questionWidgetCache.clear();
            this.groupWidgetCache.clear();
            this.answerMap.clear();
            this.mPageStartIndexes.clear();
            this.elementMap.clear();
            this.fixedTableViews.clear();
            this.mCurrentView = null;
            HorizontalScrollView quickReturnView = (HorizontalScrollView) this.findViewById(R.id.HorizontalScrollView01);
            LinearLayout fullWidgetContainer = (LinearLayout) this.findViewById(R.id.full_widget_container);
            if (animationType != FormEntryActivity.AnimationType.FADE && AppUtils.isFlipAnimationEnabled()) {
                this.isValueChanged = true;
                FormEntryTabletActivity$43 task = new FormEntryTabletActivity$43(this);
                Log.i("FormEntryTabletActivity", "showDialog PROCESSING_DIALOG A2");
                this.showDialog(13);
                FlipView flipView = (FlipView) this.findViewById(R.id.flip_view);
                View mainLayout = this.findViewById(R.id.form_view_container);
                flipView.startFlip(isInForward, task, mainLayout);
            }

            Log.i("FormEntryTabletActivity", "showDialog PROCESSING_DIALOG A1");
            this.startDetectANR(this.defaultPage);
            this.cleanUpFullWidgetViews();
            doFormsLinearLayout doFormsLinearLayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
            Log.i("FormEntryTabletActivity", "showPage currFocus: " + doFormsLinearLayout.getCurrentFocus());
            // isValueChanged is true only while the old views are removed.
            this.isValueChanged = true;
            Log.i("FormEntryTabletActivity", "showPage getChildCount: " + fullWidgetContainer.getChildCount());
            fullWidgetContainer.removeAllViews();
            this.isValueChanged = false;
            ScrollView widgetFullViewScrollContainer = (ScrollView) this.findViewById(R.id.widget_full_view);
            widgetFullViewScrollContainer.scrollTo(0, 0);
            // On the flip path the page is rebuilt by the task given to the flip, so the delayed
            // rebuild below is not posted.
            if (animationType != FormEntryActivity.AnimationType.FADE && AppUtils.isFlipAnimationEnabled()) {
                return;
            }

            (new Handler()).postDelayed(new FormEntryTabletActivity$44(this, jumpToPageIndex, repeatsTextFormat), 100L);
        } catch (OutOfMemoryError var10) {
            this.isValueChanged = false;
            this.findViewById(R.id.flip_progress_bar).setVisibility(8);
            var10.printStackTrace();
        } catch (StackOverflowError var11) {
            this.isValueChanged = false;
            this.findViewById(R.id.flip_progress_bar).setVisibility(8);
            var11.printStackTrace();
        } catch (Exception var12) {
            var12.printStackTrace();
            this.isValueChanged = false;
            this.findViewById(R.id.flip_progress_bar).setVisibility(8);
        }
    }

    /**
     * Rebuilds questionIndexes and questionViews in layout order. An entry at the same position in
     * both lists refers to the same widget.
     */
    public final void collectQuestionWidgets() {
        Log.i("FormEntryTabletActivity", "collectFVQuestionWidgetByFormIndex START");
        this.questionIndexes.clear();
        this.questionViews.clear();
        LinearLayout fullWidgetLayout = (LinearLayout) this.findViewById(R.id.full_widget_container);
        this.collectWidgetsRecursive(fullWidgetLayout);
        Log.i("FormEntryTabletActivity", "collectFVQuestionWidgetByFormIndex END size:" + this.questionIndexes.size());
    }

    /**
     * Removes every collapsed section ref equal to xpathref or an ancestor of it. Returns true if
     * any was removed.
     */
    public final boolean openCollapsedSectionIfNeeded(TreeReference xpathref) {
        ArrayList<TreeReference> refs = new ArrayList<>();
        Iterator<TreeReference> var4 = this.collapsedSectionRefs.iterator();

        TreeReference ref;
        while (var4.hasNext()) {
            ref = var4.next();
            if (ref.isParentOf(xpathref, false) || ref.equals(xpathref)) {
                refs.add(ref);
            }
        }

        // Refs are removed in a second pass because removing them while iterating
        // collapsedSectionRefs would throw ConcurrentModificationException.
        var4 = refs.iterator();

        while (var4.hasNext()) {
            ref = var4.next();
            this.collapsedSectionRefs.remove(ref);
        }

        Log.i("FormEntryTabletActivity",
                com.obvovan.ptouch.sdk.printdemo.a.k("openCollapsedSectionIfNeed ref", " count: ", xpathref)
                        .append(refs.size()).toString());
        return refs.size() > 0;
    }

    @Override
    public final boolean ensureCurrentPage() {
        this.computePageIndexes(FormEntryActivity.mFormEntryController);
        FormIndex currIdx = this.mFormEntryModel.b;
        boolean isJumpped = false;

        // Pages are numbered from 1. Page i holds the indexes after start i-1 and up to and
        // including start i. With starts [s0, s1, s2], an index after s0 and at or before s1 is on
        // page 1.
        for (int i = 1; i < this.mPageStartIndexes.size(); ++i) {
            if (currIdx != null && currIdx.compareTo((FormIndex) this.mPageStartIndexes.get(i - 1)) > 0
                    && currIdx.compareTo((FormIndex) this.mPageStartIndexes.get(i)) <= 0) {
                if (i != this.mCurrentPage) {
                    this.mCurrentPage = i;
                    this.showPage(FormEntryActivity.AnimationType.FADE, true);
                    isJumpped = true;
                }
                break;
            }
        }

        // The beginning-of-form index never falls inside a page range above, so it is forced onto
        // page 1 here.
        if (currIdx.isBeginningOfFormIndex() && this.mCurrentPage != 1) {
            this.mCurrentPage = 1;
            this.showPage(FormEntryActivity.AnimationType.FADE, true);
            isJumpped = true;
        }

        return isJumpped;
    }

    /**
     * Depth-first. Answer widgets and score cards are treated as leaves and not descended into. A
     * thrown error ends the whole walk, keeping what was gathered.
     */
    public final void collectWidgetsRecursive(ViewGroup group) {
        try {
            for (int i = 0; i < group.getChildCount(); ++i) {
                View child = group.getChildAt(i);
                if (child instanceof AnswerWidget) {
                    AnswerWidget quesionWidget = (AnswerWidget) child;
                    if (quesionWidget.getQuesionView() != null && quesionWidget.getQuesionView().getFormIndex() != null) {
                        this.questionIndexes.add(quesionWidget.getQuesionView().getFormIndex());
                        this.questionViews.add((View) quesionWidget);
                    }
                } else if (child instanceof ScoreCardView) {
                    ScoreCardView scoreCardView = (ScoreCardView) child;
                    boolean commentMode = scoreCardView.commentMode;
                    // Score cards are collected only when not in comment mode and when they have
                    // an index.
                    if (!commentMode) {
                        if (scoreCardView.getFormIndex() != null) {
                            this.questionIndexes.add(scoreCardView.getFormIndex());
                            this.questionViews.add(child);
                        }
                    } else if (!commentMode && scoreCardView.getCommentEditText() != null
                            && scoreCardView.getCommentEditText().getFormIndex() != null) {
                        this.questionIndexes.add(scoreCardView.getFormIndex());
                        this.questionViews.add(child);
                    }
                } else if (child instanceof ViewGroup) {
                    this.collectWidgetsRecursive((ViewGroup) child);
                }
            }
        } catch (Error var6) {
            var6.printStackTrace();
        } catch (Exception var7) {
            var7.printStackTrace();
        }
    }
}
