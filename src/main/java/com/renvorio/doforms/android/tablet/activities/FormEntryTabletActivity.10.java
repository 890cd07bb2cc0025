package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvovan.ptouch.sdk.Paper;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletQuestionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import com.renvorio.doforms.android.views.ZebraPrintTableView;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.d_2;
import org.elrovex.model.xform.XPathReference;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;

@SuppressWarnings("unchecked")
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {
    public d_2 currentPrompt;
    public int currentState;
    public LocationManager locationManager;
    public AlertDialog alertDialog;
    public DebouncedClickListener formHelper;
    public boolean locationRequested;
    /**
     * Keyed by FormIndex; holds question views and section top views.
     */
    public final Hashtable questionWidgetCache = new Hashtable();
    /**
     * Keyed by node name, and for entering views also by template element name.
     */
    public final Hashtable groupWidgetCache = new Hashtable();
    /**
     * Keyed by node name; holds end and bottom section views, which also serve as anchors for
     * child views.
     */
    public final Hashtable answerMap = new Hashtable();
    /**
     * Keyed by node name; holds the fixed table views.
     */
    public final Hashtable fixedTableViews = new Hashtable();
    /**
     * Keyed by node name; holds the POD signature widgets.
     */
    public final Hashtable elementMap = new Hashtable();
    /**
     * Keyed by FormIndex; maps an add-new index to its bottom section view.
     */
    public final Hashtable optionCache = new Hashtable();
    /**
     * Keyed by the FormNode object itself.
     */
    public final Hashtable addNewSectionIndexes = new Hashtable();
    public boolean initialized = false;
    public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;
    public final ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener;
    public PrintStatus printStatus;
    public final View.OnClickListener actionClickListener;
    public final ArrayList sectionList;
    public final Vector autoStampGeoList;

    /**
     * Only PRINTING changes how printTree walks the tree.
     */
    public enum PrintStatus {
        START,
        PRINTING,
        COMPLETED,
        NONE
    }

    /**
     * Walks one level of the form tree and brings the views in full_widget_container up to date,
     * creating each view once and reusing it from the caches on later calls. When
     * viewsBeforeHidden is not null, new views go directly above it; when null, they are appended.
     * Only groups without an index raise level for their children.
     */
    public final void printTree(FormNode fn, int level, View viewsBeforeHidden) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = (LinearLayout) findViewById(R.id.full_widget_container);

        try {
            for (int i = 0; i < fn.children.size(); i++) {
                FormNode fn2 = fn.getChild(i);
                FormIndex fi = fn2.index;

                if (printStatus == PrintStatus.PRINTING) {
                    // Action 31 on the prompt being printed renders zebra print views
                    if (currentPrompt.e.getAction() == 31) {
                        if (currentPrompt.c().equals(fi)) {
                            Log.i("FormEntryTabletActivity", "printTree show zebra view for action button: " + fi.getReference());
                            String s = currentPrompt.q();
                            int size = 1;
                            // The lazy match takes each "/data" up to the first "|". For
                            // "/data/a|/data/b|" the references are "/data/a" and "/data/b" once
                            // the pipe is stripped. Text with no "|" gives no match and leaves
                            // size at 1.
                            Matcher m2 = Pattern.compile("\\/data.*?\\|").matcher(s);
                            while (m2.find()) {
                                String s2 = m2.group().replace("|", "");
                                System.out.println("printTree ZebraPrintView s :" + s2);
                                TreeReference ref = XPathReference.getPathExpr(s2).getReference().contextualize(fi.getReference());
                                Vector v = formModel.f().getInstance().expandReference(ref);
                                // The first reference that expands to more than one node, with a
                                // template data type other than 18, sets the copy count and ends
                                // the search. Later references are not checked. If /data/b has 3
                                // instances, size becomes 3.
                                if (v.size() > 1 && formModel.f().getInstance().getTemplatePath(ref).dataType != 18) {
                                    Log.i("FormEntryTabletActivity", "printTree ZebraPrintView ref: " + ref + ", size():" + v.size());
                                    size = v.size();
                                    break;
                                }
                            }
                            // One print table per instance, with j running from 0 to size - 1.
                            for (int j = 0; j < size; j++) {
                                Paper pp = this.getPaper2(currentPrompt);
                                ll.addView(new ZebraPrintTableView(this, formModel, fi, this.questionViewChangeListener, instancePath, pp, j));
                            }
                            // Once the printed prompt's own node is drawn, the walk ends. While
                            // printing with this action, every other node is skipped.
                            break;
                        }
                        continue;
                    }
                    currentPrompt.e.getAction();
                }

                // Only the views of the current page are printed
                if (fi != null && breakPoints.size() > 0) {
                    if (fi.compareTo((FormIndex) breakPoints.get(pageIndex - 1)) <= 0) {
                        continue;
                    }
                    if (fi.compareTo((FormIndex) breakPoints.get(pageIndex)) > 0) {
                        break;
                    }
                }

                // Repeated-table nodes become either a POD signature widget or a fixed table. Each
                // is created once per node name and afterwards only refreshed and shown or hidden.
                if (fn2.isRepeatedTable()) {
                    if (AppUtils.getInstance().isPodSignature(fi, formModel)) {
                        if (elementMap.containsKey(fn2.getName())) {
                            PODWidget podSignWidget = (PODWidget) elementMap.get(fn2.getName());
                            podSignWidget.refresh();
                            if (!FormEntryActivity.formController.d().p(fi)) {
                                podSignWidget.setVisibility(View.GONE);
                            } else {
                                podSignWidget.setVisibility(View.VISIBLE);
                            }
                            if (fi.compareTo((FormIndex) breakPoints.get(pageIndex)) > 0) {
                                podSignWidget.setVisibility(View.GONE);
                            }
                        } else if (FormEntryActivity.formController.d().p(fi)) {
                            PODWidget podSignWidget = new PODWidget(this, formModel, fi, questionViewChangeListener, instancePath);
                            ll.addView(podSignWidget, this.getViewPositionByFormIndex(fi));
                            elementMap.put(fn2.getName(), podSignWidget);
                            if (fi.compareTo((FormIndex) breakPoints.get(pageIndex)) > 0) {
                                podSignWidget.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        d_2 prompt = formModel.c(fi).m();

                        // Dropping a changed summary table from the cache and the layout makes the
                        // branch below find no entry, so the table is rebuilt on this same pass.
                        // These two blocks must stay in this order.
                        if (fixedTableViews.containsKey(fn2.getName()) && prompt.t0().isRepeatableSummary()) {
                            FixedTableQuesionView fixedTableView = (FixedTableQuesionView) fixedTableViews.get(fn2.getName());
                            if (fixedTableView.hasRepeatableSummaryChanged(fn2)) {
                                Log.i("FormEntryTabletActivity", "printTree recreate table ref:" + fi.getReference());
                                fixedTableViews.remove(fn2.getName());
                                ll.removeView(fixedTableView);
                            }
                        }

                        if (fixedTableViews.containsKey(fn2.getName())) {
                            FixedTableQuesionView tableView = (FixedTableQuesionView) fixedTableViews.get(fn2.getName());
                            tableView.populateTable(fn2, formModel);

                            if (FormEntryActivity.formController.d().p(fi) && !isInCollapsedSection(fi.getReference())) {
                                TreeElement te = formModel.f().getInstance().resolveReference(fi.getReference());
                                Log.i("FormEntryTabletActivity", "printTree table/grid 1 ref:" + fi.getReference()
                                        + ", visible: " + te.isVisible());
                                if (!te.isVisible()) {
                                    tableView.setVisibility(View.GONE);
                                } else {
                                    tableView.setVisibility(View.VISIBLE);
                                }
                                tableView.updateColumnsVisibility();
                                tableView.applyRowVisibility();
                            } else {
                                tableView.setVisibility(View.GONE);
                            }
                            if (fi.compareTo((FormIndex) breakPoints.get(pageIndex)) > 0) {
                                tableView.setVisibility(View.GONE);
                            }

                            // A table left with no visible rows is hidden, except a repeatable
                            // summary, which stays shown even when empty.
                            if (tableView.getVisibleRowCount() == 0 && !prompt.t0().isRepeatableSummary()) {
                                tableView.setVisibility(View.GONE);
                            } else if (prompt.t0().isJLLGridTable() && isInHiddenByFilterSection(fi.getReference())) {
                                tableView.setVisibility(View.GONE);
                            }
                        } else {
                            TreeElement te = formModel.f().getInstance().resolveReference(fi.getReference());
                            if (FormEntryActivity.formController.d().p(fi) && !te.hideInMobile) {
                                FixedTableQuesionView tableView = new FixedTableQuesionView(
                                        this,
                                        fn2,
                                        formModel,
                                        fn2.visited,
                                        this.scoreCardChangeListener,
                                        this.questionViewChangeListener,
                                        instancePath);

                                int insertPos;
                                // With an anchor, the table goes at the earlier of its own
                                // position and the anchor's, so it never lands after the section's
                                // bottom view. insertPos is then set to 0, so the top padding is
                                // always cleared for an anchored insert.
                                if (viewsBeforeHidden != null) {
                                    int viewPos = getViewPositionByFormIndex(fi);
                                    int posAfterHidden = ll.indexOfChild(viewsBeforeHidden);
                                    Log.i("FormEntryTabletActivity", "printTree 3 get place-holder pos: " + viewPos + " _ "
                                            + posAfterHidden + " of " + fi.getReference());
                                    if (viewPos < posAfterHidden) {
                                        ll.addView(tableView, viewPos);
                                    } else {
                                        ll.addView(tableView, posAfterHidden);
                                    }
                                    insertPos = 0;
                                } else {
                                    insertPos = getViewPositionByFormIndex(fi);
                                    Log.i("FormEntryTabletActivity", "printTree 4 get nearest pos: " + insertPos + " of " + fi.getReference());
                                    if (AppUtils.getInstance().isInRepeat(fi, formModel)) {
                                        ll.addView(tableView, insertPos);
                                    } else {
                                        ll.addView(tableView, insertPos);
                                    }
                                }
                                if (insertPos == 0) {
                                    tableView.clearPaddingTop();
                                }

                                fixedTableViews.put(fn2.getName(), tableView);
                                if (isInCollapsedSection(fi.getReference())) {
                                    tableView.setVisibility(View.GONE);
                                } else {
                                    Log.i("FormEntryTabletActivity", "printTree table/grid 2 ref:" + fi.getReference()
                                            + ", visible: " + te.isVisible());
                                    if (!te.isVisible()) {
                                        tableView.setVisibility(View.GONE);
                                    } else {
                                        tableView.setVisibility(View.VISIBLE);
                                    }
                                    tableView.updateColumnsVisibility();
                                    tableView.applyRowVisibility();
                                }
                                if (fi.compareTo((FormIndex) breakPoints.get(pageIndex)) > 0) {
                                    tableView.setVisibility(View.GONE);
                                }
                                if (prompt.t0().isJLLGridTable() && isInHiddenByFilterSection(fi.getReference())) {
                                    tableView.setVisibility(View.GONE);
                                }
                            } else {
                                // When no table is created, a hidden entering view is added at the
                                // end, once per template element name.
                                FormIndex positionIndex = fn2.positionIndex;
                                if (positionIndex != null) {
                                    TreeElement templateElement = formModel.f().getInstance().getTemplatePath(positionIndex.getReference());
                                    if (!groupWidgetCache.containsKey(templateElement.getName())) {
                                        String text = getString(R.string.entering_repeat_tablet, fn2.value);
                                        TabletRepeatQuestionView questionView2 = new TabletRepeatQuestionView(this, text, level);
                                        groupWidgetCache.put(templateElement.getName(), questionView2);
                                        ll.addView(questionView2);
                                        questionView2.setVisibility(View.GONE);
                                        Log.i("FormEntryTabletActivity", "printTree 1 put place-holder: "
                                                + templateElement.getName() + ", pos:" + ll.indexOfChild(questionView2));
                                    }
                                }
                            }
                        }
                    }
                } else if (fn2.isLeaf()) {
                    // A leaf without an index gets a hidden pair of views, an entering view and an
                    // end view. Each is created only once per node name; later passes just hide
                    // them again.
                    if (fi == null) {
                        if (!groupWidgetCache.containsKey(fn2.getName())) {
                            String text = getString(R.string.entering_repeat_tablet, fn2.value);
                            TabletRepeatQuestionView repeatHintQV = new TabletRepeatQuestionView(this, text, level);
                            if (viewsBeforeHidden != null) {
                                ll.addView(repeatHintQV, ll.indexOfChild(viewsBeforeHidden));
                            } else {
                                ll.addView(repeatHintQV);
                            }
                            groupWidgetCache.put(fn2.getName(), repeatHintQV);
                            FormIndex positionIndex = fn2.positionIndex;
                            if (positionIndex != null) {
                                repeatHintQV.setFormIndexForPosition(positionIndex);
                                TreeElement templateElement = formModel.f().getInstance().getTemplatePath(positionIndex.getReference());
                                // The entering view is also registered under the template element
                                // name, so a lookup by either name finds the same view.
                                groupWidgetCache.put(templateElement.getName(), repeatHintQV);
                                Log.i("FormEntryTabletActivity", "printTree 2 put place-holder: "
                                        + templateElement.getName() + ", pos:" + ll.indexOfChild(repeatHintQV));
                            }
                            repeatHintQV.setVisibility(View.GONE);
                        } else {
                            ((TabletRepeatQuestionView) groupWidgetCache.get(fn2.getName())).setVisibility(View.GONE);
                        }

                        if (!answerMap.containsKey(fn2.getName())) {
                            String text = getString(R.string.end_of_repeatable_section, fn2.value);
                            TabletRepeatQuestionView questionView = new TabletRepeatQuestionView(this, text, level);
                            if (viewsBeforeHidden != null) {
                                ll.addView(questionView, ll.indexOfChild(viewsBeforeHidden));
                            } else {
                                ll.addView(questionView);
                            }
                            answerMap.put(fn2.getName(), questionView);
                            questionView.setVisibility(View.GONE);
                        } else {
                            ((TabletRepeatQuestionView) answerMap.get(fn2.getName())).setVisibility(View.GONE);
                        }
                    } else {
                        // Question views are reused across passes. A new one goes directly above
                        // the anchor, or at the end when there is none, and is cached by its form
                        // index.
                        TabletQuestionView questionView = (TabletQuestionView) this.findViewByIndex(fi);
                        // Event 4 is a question; data type 17 is not rendered here
                        if (formModel.e(fi) == 4 && formModel.l(fi).N() != 17) {
                            if (questionView == null) {
                                if (FormEntryActivity.formController.d().p(fi)) {
                                    questionView = new TabletQuestionView(
                                            formModel.l(fi),
                                            this,
                                            instancePath, level,
                                            this.questionViewChangeListener);
                                    questionView.setOnClickListener(this);
                                } else {
                                    Log.i("FormEntryTabletActivity", "printTree create dummy question for non relevant " + fi
                                            + ", name: " + formModel.l(fi).M());
                                    // When the formController check fails, a label-only view is
                                    // still added, so the question keeps its place in the layout.
                                    // It is swapped for a full view below once the check passes.
                                    questionView = new TabletQuestionView(this, instancePath, formModel.l(fi));
                                }

                                if (viewsBeforeHidden != null) {
                                    ll.addView(questionView, ll.indexOfChild(viewsBeforeHidden));
                                } else {
                                    ll.addView(questionView);
                                }

                                questionWidgetCache.put(fi, questionView);
                            } else if (!questionView.isLabelOnly()) {
                                // In release builds the answer is only pushed into the view when
                                // it differs from the model's answer. Score summary widgets always
                                // get it.
                                if (AppConstants.isRelease && !(questionView.getWidgetClass() instanceof ScoreSummaryWidget)) {
                                    if (!FormEntryActivity.isSameAnswer(questionView.getAnswer(), formModel.l(fi).B(), false)) {
                                        questionView.setAnswer(formModel.l(fi));
                                    }
                                } else {
                                    questionView.setAnswer(formModel.l(fi));
                                }

                                final TreeElement e = formModel.l(fi).t0();
                                if (e.isEnableChanged()) {
                                    Log.i("FormEntryTabletActivity", "isEnabled() = " + e.isEnabled());
                                    Log.i("FormEntryTabletActivity", "printTree re-create question due to read only condition change" + fi);
                                    // The flag is cleared first, so the view is rebuilt only once
                                    // per change.
                                    e.setEnableChanged(false);

                                    TabletQuestionView newView = new TabletQuestionView(
                                            formModel.l(fi),
                                            this,
                                            instancePath, level,
                                            this.questionViewChangeListener);
                                    newView.setOnClickListener(this);
                                    // The new view is inserted at the old one's index before the
                                    // old one is removed, so it keeps its place. The old index is
                                    // then dropped from the view lookup and the cache entry is
                                    // replaced.
                                    ll.addView(newView, ll.indexOfChild(questionView));
                                    ll.removeView(questionView);
                                    this.removeIndexFromViews(fi);
                                    questionWidgetCache.put(fi, newView);
                                    questionView = newView;
                                }
                            } else if (FormEntryActivity.formController.d().p(fi)) {
                                Log.i("FormEntryTabletActivity", "printTree re-create question from dummy " + fi);
                                TabletQuestionView newView = new TabletQuestionView(
                                        formModel.l(fi),
                                        this,
                                        instancePath, level,
                                        this.questionViewChangeListener);
                                newView.setOnClickListener(this);
                                ll.addView(newView, ll.indexOfChild(questionView));
                                ll.removeView(questionView);
                                this.removeIndexFromViews(fi);
                                questionWidgetCache.put(fi, newView);
                                questionView = newView;
                            }

                            Log.i("FormEntryTabletActivity", "printTree ref:" + fi.getReference()
                                    + ", visible: " + formModel.l(fi).t0().isVisible());
                            // A question shows only when the check passes, H0() is false, it is
                            // not in a filtered-out or collapsed section, and its element is
                            // visible. When F0() is true, a non-empty displayed answer hides it.
                            if (FormEntryActivity.formController.d().p(fi) && !formModel.l(fi).H0()
                                    && !isInHiddenByFilterSection(fi.getReference())
                                    && !isInCollapsedSection(fi.getReference())) {
                                if (!formModel.l(fi).t0().isVisible()) {
                                    questionView.setVisibility(View.GONE);
                                } else {
                                    questionView.setVisibility(View.VISIBLE);
                                    if (formModel.l(fi).F0()) {
                                        IAnswerData answerData = formModel.l(fi).B();
                                        if (answerData != null && !"".equals(answerData.getDisplayText())) {
                                            questionView.setVisibility(View.GONE);
                                            Log.i("FormEntryTabletActivity", "printTree GONE formIdx:" + fi.getReference());
                                        }
                                    }
                                }
                            } else {
                                questionView.setVisibility(View.GONE);
                            }
                            if (fi.compareTo((FormIndex) breakPoints.get(pageIndex)) > 0) {
                                questionView.setVisibility(View.GONE);
                            }
                            // Only the topmost child of the container adjusts its margins.
                            if (ll.getChildAt(0) == questionView) {
                                questionView.adjustMarginsForHiddenText();
                            }
                        }
                    }
                } else if (fi != null) {
                    // Cleanup runs before the section's top view is looked up or created.
                    printTreeCleanup(fi);
                    TabletRepeatQuestionView questionView = (TabletRepeatQuestionView) this.findViewByIndex(fi);
                    if (questionView == null) {
                        formModel.c(fi).e();
                        org.elrovex.form.api.a caption = formModel.c(fi);
                        formModel.f().getFormKey();
                        questionView = new TabletRepeatQuestionView(
                                this,
                                caption,
                                fn2.positionIndex,
                                TabletRepeatQuesionView.SectionType.TOP_SECTION);
                        questionView.refreshView(formModel.c(fi));

                        if (viewsBeforeHidden != null) {
                            ll.addView(questionView, ll.indexOfChild(viewsBeforeHidden));
                        } else {
                            ll.addView(questionView);
                        }
                        questionWidgetCache.put(fi, questionView);
                    } else {
                        questionView.refreshView(formModel.c(fi));
                    }
                    if (FormEntryActivity.formController.d().p(fi) && !isInHiddenByFilterSection(fi.getReference())) {
                        questionView.setVisibility(View.VISIBLE);
                    } else {
                        questionView.setVisibility(View.GONE);
                    }
                    if (fi.compareTo((FormIndex) breakPoints.get(pageIndex)) > 0) {
                        questionView.setVisibility(View.GONE);
                    }

                    // Children of an indexed group keep the same level and anchor. The collapse
                    // and delete controls are refreshed afterwards, so they see the child views.
                    this.printTree(fn2, level, viewsBeforeHidden);
                    refreshCollapseSectionControls(questionView);
                    refreshDeleteSectionControls(fn2, questionView);
                } else {
                    if (!groupWidgetCache.containsKey(fn2.getName())) {
                        String text = getString(R.string.entering_repeat_tablet, fn2.value);
                        TabletRepeatQuestionView questionView2 = new TabletRepeatQuestionView(this, text, level);
                        if (viewsBeforeHidden != null) {
                            ll.addView(questionView2, ll.indexOfChild(viewsBeforeHidden));
                        } else {
                            ll.addView(questionView2);
                        }
                        groupWidgetCache.put(fn2.getName(), questionView2);
                    }

                    if (answerMap.containsKey(fn2.getName())) {
                        // Passing the section's bottom view as the anchor puts every child view
                        // created in the recursion directly above it. On the first pass there is
                        // no bottom view yet, so the children are appended, and the bottom view
                        // created further down lands after them.
                        this.printTree(fn2, level + 1, (View) answerMap.get(fn2.getName()));
                    } else {
                        this.printTree(fn2, level + 1, viewsBeforeHidden);
                    }

                    // Entering and end views show only for a group with at least one child. The
                    // visibility pass further down may hide them again.
                    if (fn2.children.size() > 0) {
                        if (groupWidgetCache.containsKey(fn2.getName())) {
                            ((TabletRepeatQuestionView) groupWidgetCache.get(fn2.getName())).setVisibility(View.VISIBLE);
                        }
                        if (answerMap.containsKey(fn2.getName())) {
                            ((TabletRepeatQuestionView) answerMap.get(fn2.getName())).setVisibility(View.VISIBLE);
                        }
                    }

                    TabletRepeatQuestionView questionView3;
                    if (!answerMap.containsKey(fn2.getName())) {
                        // addNewSectionIndexes is keyed by the node object, not its name, so
                        // lookups depend on FormNode's equals and hashCode.
                        final FormIndex ai = (FormIndex) addNewSectionIndexes.get(fn2);
                        org.elrovex.form.api.a caption = formModel.c(ai);
                        formModel.f().getFormKey();
                        questionView3 = new TabletRepeatQuestionView(
                                this,
                                caption,
                                null,
                                TabletRepeatQuesionView.SectionType.BOTTOM_SECTION);
                        // A new bottom view starts hidden. Only the visibility pass below shows
                        // it, and only when the group has children.
                        if (viewsBeforeHidden != null) {
                            ll.addView(questionView3, ll.indexOfChild(viewsBeforeHidden));
                        } else {
                            ll.addView(questionView3);
                        }
                        answerMap.put(fn2.getName(), questionView3);
                        questionView3.setVisibility(View.GONE);
                    } else {
                        questionView3 = (TabletRepeatQuestionView) answerMap.get(fn2.getName());
                        // A bottom section without a delete index is rebuilt in place
                        if (questionView3.getDeleteIndex() == null) {
                            final FormIndex ai = (FormIndex) addNewSectionIndexes.get(fn2);
                            org.elrovex.form.api.a caption = formModel.c(ai);
                            formModel.f().getFormKey();
                            TabletRepeatQuestionView newView = new TabletRepeatQuestionView(
                                    this,
                                    caption,
                                    null,
                                    TabletRepeatQuesionView.SectionType.BOTTOM_SECTION);
                            // The replacement keeps the old view's visibility and its place. The
                            // old answerMap entry is removed before the new one goes in.
                            newView.setVisibility(questionView3.getVisibility());
                            ll.addView(newView, ll.indexOfChild(questionView3));
                            ll.removeView(questionView3);
                            this.answerMap.remove(fn2.getName());
                            this.answerMap.put(fn2.getName(), newView);
                            questionView3 = newView;
                        }
                    }

                    refreshDeleteSectionControls(fn2, questionView3);
                    refreshAddNewSectionControls(fn2, questionView3);

                    if (addNewSectionIndexes.get(fn2) != null) {
                        // optionCache maps the add-new index to this bottom view.
                        optionCache.put((FormIndex) addNewSectionIndexes.get(fn2), questionView3);
                    }
                    if (fn2.children.size() > 0) {
                        boolean bChildrenVisible = this.isVisibleChildren(fn2);
                        this.findViewByIndex(fn2.index);

                        boolean bRelevant;
                        boolean bInCollapsedSection;
                        boolean bIsVisible;
                        if (addNewSectionIndexes.get(fn2) != null) {
                            FormIndex ai = (FormIndex) addNewSectionIndexes.get(fn2);
                            Log.i("FormEntryTabletActivity",
                                    "printTree relevant ref: " + ((FormIndex) addNewSectionIndexes.get(fn2)).getReference() + ", fi:"
                                    + (ai != null ? ai.getReference() + ", relevant: "
                                            + FormEntryActivity.formController.d().p(ai) : ""));
                            if (ai != null) {
                                bRelevant = FormEntryActivity.formController.d().p(ai);
                            } else {
                                bRelevant = true;
                            }

                            // Visibility follows the element of the first child. A missing element
                            // counts as visible.
                            if (fn2.children.size() > 0) {
                                TreeElement element = formModel.f().getInstance()
                                        .resolveReference(fn2.getChild(0).index.getReference());
                                if (element != null) {
                                    bIsVisible = element.isVisible();
                                } else {
                                    bIsVisible = true;
                                }
                            } else {
                                bIsVisible = true;
                            }
                            bInCollapsedSection = isInCollapsedSection(((FormIndex) addNewSectionIndexes.get(fn2)).getReference());
                            Log.i("FormEntryTabletActivity", "printTree ref: " + ((FormIndex) addNewSectionIndexes.get(fn2)).getReference()
                                    + ", bRelevant: " + bRelevant + ", bIsVisible: " + bIsVisible
                                    + ", bInCollapsedSection: " + bInCollapsedSection);
                        } else {
                            bRelevant = true;
                            bInCollapsedSection = false;
                            bIsVisible = true;
                        }

                        if (groupWidgetCache.containsKey(fn2.getName())) {
                            final TabletRepeatQuestionView o2 = (TabletRepeatQuestionView) groupWidgetCache.get(fn2.getName());
                            // && binds tighter than ||, so this reads (children hidden and section
                            // collapsed) or element not visible or the check on the add-new index
                            // fails. With no add-new index, all three flags take defaults that
                            // keep the views shown.
                            if (!bChildrenVisible && bInCollapsedSection || !bIsVisible || !bRelevant) {
                                o2.setVisibility(View.GONE);
                            } else {
                                o2.setVisibility(View.VISIBLE);
                            }
                        }
                        if (answerMap.containsKey(fn2.getName())) {
                            final TabletRepeatQuestionView o2 = (TabletRepeatQuestionView) answerMap.get(fn2.getName());
                            if (!bChildrenVisible && bInCollapsedSection || !bIsVisible || !bRelevant) {
                                o2.setVisibility(View.GONE);
                            } else {
                                o2.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i("FormEntryTabletActivity", "printTree Exception");
            e.printStackTrace();
            finish();
        } catch (OutOfMemoryError err) {
            Log.i("FormEntryTabletActivity", "printTree OutOfMemoryError:");
            err.printStackTrace();
            finish();
        } catch (StackOverflowError err) {
            Log.i("FormEntryTabletActivity", "printTree StackOverflowError");
            err.printStackTrace();
            finish();
        }

        // After the walk, view-only forms lose their action buttons; all others get a screen
        // refresh.
        ll.invalidate();
        final View view2 = findViewById(R.id.widget_full_view);
        if (isViewOnly()) {
            removeActionButtons((ViewGroup) view2);
        } else {
            AppUtils.getInstance().refreshScreen(this);
        }
    }
}
