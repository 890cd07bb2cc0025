package com.renvorio.doforms.android.tablet.activities;

import callbacks.FormEntryCallback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.LocationListener;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ElapsedTimer;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.views.BorderedCell;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.TabletQuestionView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;
import org.raltalor.collect.android.widgets.s_2;
import org.raltalor.collect.android.widgets.t_2;

/**
 * Tablet form-entry screen built on FormEntryActivity; it also serves as its own click listener,
 * form-entry callback and location listener.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback,
        LocationListener {

    public static int DEFAULT_INDEX;
    public MsgDialog msgDialog;
    public d_2 formHelper;
    public AlertDialog alertDialog;
    public View bottomMenuView;
    public boolean isKeyBoardVisible;
    public int savedIndex;
    public int savedCount;
    public ElapseTime elapseTime;
    public boolean stateFlag;
    public boolean isValueChanged;
    public Vector trackedItems;
    public View.OnClickListener clickListener;
    public Hashtable valueTable;
    public MenuBarMode menuBarMode;
    public Vector savedItems;
    public ElapsedTimer elapsedTimer;
    public ProgressDialog progressDialog;

    public static void setElapseTime(FormEntryTabletActivity activity, ElapseTime time) {
        activity.elapseTime = time;
    }

    public static c_2 getFormModel(FormEntryTabletActivity activity) {
        return activity.formModel;
    }

    /**
     * Toggles the bottom menu: a bar that is shown is hidden with a slide-down animation, and a
     * hidden one is shown with a slide-up. isShown is true only when the view and all its
     * ancestors are visible, so a bar inside a hidden parent counts as hidden and is made visible.
     */
    public static void animateBottomMenu(FormEntryTabletActivity activity) {
        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("animateBottomMenu isKeyBoardVisible:"),
                activity.isKeyBoardVisible, "FormEntryTabletActivity");
        FormEntryBottomMenu bottomMenuButton = (FormEntryBottomMenu) activity.findViewById(R.id.bottom_menu_container);
        bottomMenuButton.clearAnimation();

        FormEntryBottomMenu bottomMenuButtonPopup = (FormEntryBottomMenu) activity.bottomMenuView
                .findViewById(R.id.bottom_menu_container_popup);
        bottomMenuButtonPopup.clearAnimation();

        Animation slideAnimation = null;
        if (activity.isKeyBoardVisible && !activity.popupMenuDisabled) {
            // When the keyboard is up and the popup menu is enabled, the popup's state decides the
            // direction, and the inline bar is set to match it.
            if (bottomMenuButtonPopup.isShown()) {
                bottomMenuButton.setVisibility(View.GONE);
                if (!activity.popupMenuDisabled)
                    bottomMenuButtonPopup.setVisibility(View.GONE);
                slideAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_in_down);
            } else {
                bottomMenuButton.setVisibility(View.VISIBLE);
                if (!activity.popupMenuDisabled)
                    bottomMenuButtonPopup.setVisibility(View.VISIBLE);
                slideAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_in_up);
            }
            activity.adjustBottomMenuControls(activity.findViewById(android.R.id.content),
                    bottomMenuButton);
            if (!activity.popupMenuDisabled)
                activity.adjustBottomMenuControls(activity.bottomMenuView,
                        bottomMenuButtonPopup);
        } else {
            if (bottomMenuButton.isShown()) {
                bottomMenuButton.setVisibility(View.GONE);
                slideAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_in_down);
            } else {
                bottomMenuButton.setVisibility(View.VISIBLE);
                slideAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_in_up);
            }
            activity.adjustBottomMenuControls(activity.findViewById(android.R.id.content),
                    bottomMenuButton);
            bottomMenuButton.startAnimation(slideAnimation);
        }
        Log.i("FormEntryTabletActivity", "animateBottomMenu bottomMenuButton.isShown():"
                + bottomMenuButton.isShown());
        Log.i("FormEntryTabletActivity", "animateBottomMenu bottomMenuButtonPopup.isShown():"
                + bottomMenuButtonPopup.isShown());
    }

    /**
     * Returns the number of nodes visited and removes hasRememberValue="true" from every topmost
     * node that carries it. The children of a flagged node are not visited. A null node gives 0.
     * Example: a root with one flagged child and one unflagged child holding two leaves gives 1 +
     * 1 + (1 + 2) = 5.
     */
    public static int clearRememberFlags(TreeElement node) {
        int numberOfSubmittableNodes = 0;

        if (node != null) {
            String boolVal = node.getAttributeValue(null, "hasRememberValue");
            numberOfSubmittableNodes = 1;
            // Only the exact string "true" counts. Any other value, such as "TRUE", keeps the
            // attribute and the walk descends into the children.
            if (boolVal != null && "true".equals(boolVal)) {
                node.setAttribute(null, "hasRememberValue", null);
                Log.i("FormEntryTabletActivity", "clearRememberFlag " + node.getRef());
            } else {
                for (int i = 0; i < node.getNumChildren(); i++) {
                    numberOfSubmittableNodes = numberOfSubmittableNodes
                            + clearRememberFlags(node.getChildAt(i));
                }
            }
        }

        return numberOfSubmittableNodes;
    }

    /**
     * Counts the topmost nodes that have a category and are contained in filter. Once a node
     * matches, its descendants are not counted. Containment uses the elements' equals. Example: a
     * group without a category whose two children are both in filter gives 2. A null node gives 0.
     */
    public static int countElementsInVector(TreeElement node, Vector<?> filter) {
        int numberOfSubmittableNodes = 0;

        if (node != null) {
            if (node.category != null && filter.contains(node)) {
                numberOfSubmittableNodes = 1;
            } else {
                numberOfSubmittableNodes = 0;

                for (int i = 0; i < node.getNumChildren(); i++) {
                    numberOfSubmittableNodes = numberOfSubmittableNodes
                            + countElementsInVector(node.getChildAt(i), filter);
                }
            }
        }

        return numberOfSubmittableNodes;
    }

    /**
     * Walks only the container's direct children from top to bottom. Each bordered cell is
     * compared with the nearest non-GONE sibling above it, and the shared edge is drawn at most
     * once. Nested containers are not visited.
     */
    public static void redrawBorderAboveBelow(LinearLayout container) {
        // decide for each pair of neighbouring bordered cells which of them draws the shared border
        try {
            BorderedCell prevBorderedCellView = null;
            BorderedCell currBorderedCellView = null;

            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = container.getChildAt(i);
                if (child instanceof BorderedCell) {
                    currBorderedCellView = (BorderedCell) child;
                    if (currBorderedCellView.isBorderEnabled()) {
                        // && binds tighter than ||, so the sub-table exclusion applies only to
                        // FixedTableQuesionView; every TabletQuestionView and
                        // TabletRepeatQuestionView with borders enabled is processed.
                        if (currBorderedCellView instanceof TabletQuestionView
                                || currBorderedCellView instanceof TabletRepeatQuestionView
                                || currBorderedCellView instanceof FixedTableQuesionView
                                        && !currBorderedCellView.isSubTable()) {
                            int prevChildIndex = i - 1;
                            boolean searchNext = false;
                            String logStr = "";
                            if (i > 0) {
                                View prevChild = container.getChildAt(prevChildIndex);
                                // The top section of a repeat is compared with the child two
                                // positions back instead of its direct predecessor.
                                if (currBorderedCellView instanceof TabletRepeatQuestionView
                                        && ((TabletRepeatQuestionView) currBorderedCellView)
                                                .getSectionType().equals(
                                                        TabletRepeatQuesionView.SectionType.TOP_SECTION)) {
                                    prevChildIndex = i - 2;
                                    prevChild = container.getChildAt(prevChildIndex);
                                    Log.i("FormEntryTabletActivity",
                                            "redrawBorderAboveBelow 1 new found [" + prevChildIndex
                                                    + "] "
                                                    + container.getChildAt(prevChildIndex)
                                                            .getClass().getSimpleName());
                                }

                                // GONE children take no space, so the scan walks backwards to the
                                // nearest child that is not GONE and compares against that one.
                                // INVISIBLE children still count as neighbours.
                                if (prevChild.getVisibility() == View.GONE)
                                    searchNext = true;
                                if (searchNext) {
                                    for (; prevChildIndex >= 0; prevChildIndex--) {
                                        prevChild = container.getChildAt(prevChildIndex);
                                        if (prevChild.getVisibility() != View.GONE) {
                                            Log.i("FormEntryTabletActivity", "redrawBorderAboveBelow 2 new found ["
                                                    + prevChildIndex + "] "
                                                    + prevChild.getClass().getSimpleName());
                                            break;
                                        }

                                    }

                                }

                                if (prevChild instanceof BorderedCell)
                                    prevBorderedCellView = (BorderedCell) prevChild;
                                else
                                    prevBorderedCellView = null;
                            }
                            if (prevBorderedCellView != null && prevBorderedCellView.isBorderVisible()) {
                                if (prevBorderedCellView.hasBelowBorder() != currBorderedCellView.hasAboveBorder()) {
                                    logStr = "1";
                                    // borders differ: each cell keeps its own setting
                                    prevBorderedCellView.setBelowBorderVisible(prevBorderedCellView.hasBelowBorder());
                                    currBorderedCellView.setAboveBorderVisible(currBorderedCellView.hasAboveBorder());
                                } else if (prevBorderedCellView.hasBelowBorder()) {
                                    // Both branches hide the previous cell's bottom edge and show
                                    // the current cell's top edge, so the shared line is always
                                    // drawn by the lower cell whichever width is larger.
                                    if (currBorderedCellView.getAboveBorderWidth() > prevBorderedCellView
                                            .getBelowBorderWidth()) {
                                        logStr = "2.1";
                                        // current cell has width of border
                                        // larger, first not draw 'bottom',
                                        // second draw 'top'
                                        prevBorderedCellView.setBelowBorderVisible(false);
                                        currBorderedCellView.setAboveBorderVisible(true);
                                    } else {
                                        // current cell has width of border
                                        // smaller or equal, first not draw
                                        // 'bottom', second draw 'top'
                                        logStr = "2.2";
                                        prevBorderedCellView.setBelowBorderVisible(false);
                                        currBorderedCellView.setAboveBorderVisible(true);
                                    }
                                } else {
                                    // Neither cell wants the shared edge: two adjacent fixed
                                    // tables are left as they are, and any other pair has both
                                    // edges hidden.
                                    if (currBorderedCellView instanceof FixedTableQuesionView
                                            && prevBorderedCellView instanceof FixedTableQuesionView) {
                                        // No handle
                                        logStr = "3.1";
                                    } else {
                                        // normal cell, first not draw
                                        // 'bottom', second not draw 'top'
                                        logStr = "3.2";
                                        prevBorderedCellView.setBelowBorderVisible(false);
                                        currBorderedCellView.setAboveBorderVisible(false);
                                    }
                                }
                                Log.i("FormEntryTabletActivity",
                                        "redrawBorderAboveBelow [" + i + "] "
                                                + currBorderedCellView.getName() + ", case:"
                                                + logStr + ", prevView below:"
                                                + prevBorderedCellView.getBelowBorderWidth()
                                                + ", currView above:"
                                                + currBorderedCellView.getAboveBorderWidth());
                            } else {
                                // With no visible bordered cell above, a fixed table hides all its
                                // borders and any other cell shows its top edge.
                                if (currBorderedCellView instanceof FixedTableQuesionView) {
                                    ((FixedTableQuesionView) currBorderedCellView)
                                            .setBorderVisible(
                                                    FixedTableQuesionView.BorderStyle.ALL, false);
                                    logStr = "4.1";
                                } else {
                                    // set visible to normal cell
                                    currBorderedCellView.setAboveBorderVisible(true);
                                    logStr = "4.2";
                                }
                                Log.i("FormEntryTabletActivity",
                                        "redrawBorderAboveBelow [" + i + "] "
                                                + currBorderedCellView.getName() + ", case:"
                                                + logStr);
                            }
                        }

                    }

                }
                prevBorderedCellView = currBorderedCellView;
            }
        } catch (Error e) {
            // Any Error or Exception ends the pass where it occurred; cells already processed keep
            // their new border settings.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums getLeft up the parent chain until the parent is rootView, giving currView's x offset
     * inside rootView. Example: left 10 inside a parent at left 30 whose parent is rootView gives
     * 40. Scroll offsets are not subtracted. A null currView gives 0.
     */
    public static int getLeftXForQuestionView(View rootView, View currView) {
        int ret = 0;
        if (currView != null)
            ret = currView.getLeft();

        if (currView != null && currView.getParent() != rootView)
            ret += getLeftXForQuestionView(rootView, (View) currView.getParent());

        com.obvovan.ptouch.sdk.printdemo.a.n(ret, "getLeftXForQuestionView ret:", "FormEntryTabletActivity");
        return ret;
    }

    /**
     * Same walk as getLeftXForQuestionView, summing getTop instead.
     */
    public static int getTopYForQuestionView(View rootView, View currView) {
        int ret = 0;
        if (currView != null)
            ret = currView.getTop();

        if (currView != null && currView.getParent() != rootView)
            ret += getTopYForQuestionView(rootView, (View) currView.getParent());

        return ret;
    }

    /**
     * label is passed down and reassigned whenever a question view with a form index is met. A
     * question without an index therefore uses the label of the last indexed question before it in
     * the same loop, or the label handed in by the enclosing call.
     */
    public static void hideNoPrintView(ViewGroup container, String label) {
        try {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof FixedTableQuesionView) {
                    TableLayout tableImput = (TableLayout) child.findViewById(R.id.table_body);
                    for (int j = 0; j < tableImput.getChildCount(); j++) {
                        final TableRow tRow = (TableRow) tableImput.getChildAt(j);
                        for (int k = 0; k < tRow.getChildCount(); k++) {
                            if (tRow.getChildAt(k) instanceof org.raltalor.collect.android.views.b_2) {

                                org.raltalor.collect.android.views.b_2 questionView = (org.raltalor.collect.android.views.b_2) child;
                                if (questionView.getFormIndex() != null)
                                    label = questionView.getFormIndex().getReference().toString();

                                t_2 formWidget = questionView.getWidgetClass();

                                if (formWidget instanceof s_2) {
                                    Log.i("FormEntryTabletActivity", "hideNoPrintView " + label);
                                    ((s_2) formWidget).d(label);
                                }
                            }
                        }
                    }
                    // After its cells are handled, the fixed table is also descended as an
                    // ordinary ViewGroup.
                    hideNoPrintView((ViewGroup) child, label);
                } else if (child instanceof org.raltalor.collect.android.views.b_2) {
                    org.raltalor.collect.android.views.b_2 questionView = (org.raltalor.collect.android.views.b_2) child;
                    if (questionView.getFormIndex() != null)
                        label = questionView.getFormIndex().getReference().toString();

                    t_2 formWidget = questionView.getWidgetClass();

                    if (formWidget instanceof s_2) {
                        Log.i("FormEntryTabletActivity", "hideNoPrintView " + label);
                        ((s_2) formWidget).d(label);
                    }
                } else if (child instanceof ViewGroup) {
                    hideNoPrintView((ViewGroup) child, label);
                }
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the subtree read-only. Action widgets whose action code is in the list lose their
     * button and image. Other groups are descended. Leaf views stop taking clicks, long clicks and
     * focus. Action widgets with any other code are neither descended nor changed.
     */
    public static void removeActionButtons(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);

            if (view instanceof org.raltalor.collect.android.widgets.a) {
                org.raltalor.collect.android.widgets.a actionWidget = (org.raltalor.collect.android.widgets.a) view;
                if (actionWidget.c.e.getAction() == 15
                        || actionWidget.c.e.getAction() == 6
                        || actionWidget.c.e.getAction() == 12
                        || actionWidget.c.e.getAction() == 21
                        || actionWidget.c.e.getAction() == 25
                        || actionWidget.c.e.getAction() == 13
                        || actionWidget.c.e.getAction() == 9
                        || actionWidget.c.e.getAction() == 26
                        || actionWidget.c.e.getAction() == 27) {

                    Log.i("org.raltalor.collect.android.widgets.a",
                            "removeActionButton" + actionWidget.c.e.getAction());
                    if (actionWidget.findViewById(R.id.action_button) != null)
                        actionWidget.findViewById(R.id.action_button).setVisibility(View.GONE);

                    if (actionWidget.findViewById(R.id.action_image) != null)
                        actionWidget.findViewById(R.id.action_image).setVisibility(View.GONE);
                }
            } else if (view instanceof ViewGroup) {
                removeActionButtons((ViewGroup) view);
            } else {
                view.setClickable(false);
                view.setLongClickable(false);
                view.setFocusable(false);
                // Clearing the compound drawables removes any icons drawn around the text, in
                // addition to making the field non-interactive.
                if (view instanceof AutoCompleteTextView)
                    ((AutoCompleteTextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

        }
        // Disabling a ViewGroup does not disable its children, which is why the leaves are made
        // non-interactive one by one above.
        viewGroup.setEnabled(false);
    }

    @Override
    public final void setAnswerByPath(FormIndex currentFormIndex, FormDef currentFormDef, String qPath,
            Object idSelected) {
        Log.i("FormEntryTabletActivity", "setAnswerByPath path: " + qPath + " ; Value: " + idSelected);
        try {
            // The flag is saved here and restored once the answer is written, so it reads true
            // only while setAutoStampQuestions(2) runs, and a completed call leaves isValueChanged
            // as the caller had it.
            boolean isValueChangedBak = isValueChanged;
            if (qPath != null && !qPath.equals("")) {
                TreeReference xPathRef = XPathReference.getPathExpr(qPath).getReference();

                // A relative path is resolved against the current question's reference, so it
                // lands in the same repeat instance as that question.
                TreeReference ref = xPathRef.contextualize(currentFormIndex.getReference());

                TreeElement branchElement = currentFormDef.getInstance().resolveReference(ref);
                // A path that resolves to no node leaves the instance untouched; only the flag
                // restore below runs.
                if (branchElement != null) {
                    IAnswerData answerData = null;
                    // A null idSelected leaves answerData null, so the target question's answer is
                    // cleared.
                    if (idSelected != null) {
                        String idSelectedStr = XPathFuncExpr.toString(idSelected);
                        answerData = LookupUtils.getPopulateValue(this, idSelectedStr, branchElement,
                                branchElement.bIsSearchUndValue, FormEntryActivity.lookupContext, false);
                        Log.i("FormEntryTabletActivity", "setAnswerByPath set answerData: " + answerData.getDisplayText());
                    } else {
                        Log.i("FormEntryTabletActivity", "setAnswerByPath set answerData: " + answerData);
                    }

                    // The cast below requires the value of a type 5 or 6 node to be a Date;
                    // rounding replaces the value inside answerData before it is written.
                    if (answerData != null && answerData.getValue() != null) {
                        // data types 5 and 6 hold a time value that is rounded to the minute interval
                        if (5 == branchElement.dataType
                                || 6 == branchElement.dataType) {
                            Date date = (Date) answerData.getValue();
                            answerData.setValue(AppUtils.INSTANCE.roundDate(branchElement
                                    .getMinuteInterval(), branchElement.getRounding(), date));
                        }
                    }

                    // The answer is written before triggerTriggerables so that dependent
                    // calculations and relevance are evaluated against the new value.
                    branchElement.setAnswer(answerData);

                    formModel.a.triggerTriggerables(branchElement.getRef());

                    // Auto-stamp questions whose trigger path equals the generic form of
                    // formModel.b's reference are emptied. genericize drops repeat indices, so a
                    // trigger path stored without them matches any repeat instance.
                    // setAutoStampQuestions(2) runs only after this clearing.
                    for (TreeReference tr : (Vector<TreeReference>) autoStampReferences) {
                        TreeElement trigged = formModel.a.getInstance().resolveReference(tr);
                        TreeReference varTrigg = formModel.b.getReference();
                        if (varTrigg.genericize().toString().equals(trigged.getAutoStampTriggerPath())) {
                            Log.i("FormEntryTabletActivity", "setAnswerByPath set null for ref: " + tr);
                            trigged.setValue(null);
                        }
                    }

                    isValueChanged = true;

                    setAutoStampQuestions(2);
                }

            } else {
                Log.i("FormEntryTabletActivity",
                        "setAnswerByPath DO NOT SET due to path is null or empty: " + qPath + " ; Value: " + idSelected);
            }

            isValueChanged = isValueChangedBak;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the popup menu. If the view focused in the question container is an auto-complete
     * field, its drop-down height is recomputed and its lookup widget, when present, receives
     * KEYBOARD_DONE.
     */
    public final void hideTemporarilyBottomBar() {
        Log.d("FormEntryTabletActivity", "hideTemporarilyBottomBar");

        hideMenuPopup();
        View currFocus = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus();
        Log.i("FormEntryTabletActivity", "hideTemporarilyBottomBar currFocus:" + currFocus);

        if (currFocus != null) {
            if (currFocus instanceof doFormsAutoCompleteTextView) {

                doFormsAutoCompleteTextView autoCompleteTextView = (doFormsAutoCompleteTextView) currFocus;
                resizeDropDownHeight(autoCompleteTextView);
                if (((doFormsAutoCompleteTextView) currFocus).getLookupWidget() != null) {
                    ((doFormsAutoCompleteTextView) currFocus).getLookupWidget().u(
                            LookupWidget.Action.KEYBOARD_DONE);
                }
            }
        }

    }

    /**
     * Fresh MATCH_PARENT params replace the previous ones, so any layout rules and margins the two
     * layouts carried are dropped.
     */
    public final void resetLayoutParams() {
        ((RelativeLayout) findViewById(R.id.rl)).setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout questionPageLayout = (RelativeLayout) findViewById(R.id.question_navigation);
        questionPageLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        questionPageLayout.invalidate();
    }

    /**
     * Attaches the menu actions inside menuLayout. Buttons checked for null may be absent from
     * some layouts; the others must exist, or setting the listener throws.
     */
    public final void initMenuButtons(final View menuLayout) {
        View saveAndContinueButton = menuLayout.findViewById(R.id.save_and_continue_button);
        saveAndContinueButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                close(true);
            }

        });

        View saveAndExitButton = menuLayout.findViewById(R.id.save_and_exit_button);
        if (saveAndExitButton != null) {
            saveAndExitButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // finish() follows close(true), so the closing work starts before the activity
                    // is torn down.
                    close(true);
                    finish();
                }

            });
        }

        View saveFormButton = menuLayout.findViewById(R.id.save_form_button);
        saveFormButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                save(false);
            }

        });

        View exitButton1 = menuLayout.findViewById(R.id.exit1_button);
        exitButton1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                close(false, false);
            }

        });

        View exitInQVButton = menuLayout.findViewById(R.id.exit_in_qv_button);
        if (exitInQVButton != null) {
            exitInQVButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    close(true, false);
                }
            });
        }

        View exitButton2 = menuLayout.findViewById(R.id.exit2_button);
        exitButton2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                close(false, false);
            }

        });

        View clearAnwserButton = menuLayout.findViewById(R.id.clear_answer_button);
        clearAnwserButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                currentPrompt.getAnswerText();
                clearCurrentQuestion(cachedWidgets);
            }

        });

        View doneWithQuestionButton = menuLayout.findViewById(R.id.done_with_question_button);
        doneWithQuestionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                done();
            }

        });

        View rememberAnswerButton = menuLayout.findViewById(R.id.remember_answer_button);
        rememberAnswerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                doQuestionRemember();
            }

        });

        View deleteSectionButton = menuLayout.findViewById(R.id.delete_section_button);
        if (deleteSectionButton != null) {
            deleteSectionButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    onDeleteRepeatPrompt(editGroups);
                }

            });
        }

        // Delete listeners are attached only when instancePath is non-empty. Both delete buttons
        // are hidden later in this method whatever instancePath holds.
        if (instancePath == null || instancePath.equals("")) {
            Button deleteFromDeviceButton1 = (Button) menuLayout
                    .findViewById(R.id.delete_from_device_button_1);
            deleteFromDeviceButton1.setVisibility(View.GONE);

            int rotate = getWindowManager().getDefaultDisplay().getOrientation();
            com.obvovan.ptouch.sdk.printdemo.a.n(rotate, "rotate : ", "FormEntryTabletActivity");
            if (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270)
                ((Button) menuLayout.findViewById(R.id.delete_from_device_button_2)).setEnabled(false);
            else
                ((Button) menuLayout.findViewById(R.id.delete_from_device_button_2)).setEnabled(false);
        } else {
            Button deleteFromDeviceButton1 = (Button) menuLayout
                    .findViewById(R.id.delete_from_device_button_1);
            deleteFromDeviceButton1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // formModel is checked at click time, so a press before the model exists does
                    // nothing.
                    if (formModel != null)
                        createDeleteFileDialog();
                }

            });
            Button deleteFromDeviceButton2 = (Button) menuLayout
                    .findViewById(R.id.delete_from_device_button_2);
            deleteFromDeviceButton2.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (formModel != null)
                        createDeleteFileDialog();
                }

            });
        }

        Button settingButton = (Button) menuLayout.findViewById(R.id.settings_button);
        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeViewStretchedQuestion();
            }
        });

        if (menuLayout.findViewById(R.id.question_view_button) != null) {
            Button questionViewButton = (Button) menuLayout.findViewById(R.id.question_view_button);
            questionViewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeViewQuestion();
                }
            });
        }

        // Looked up from the root view, because the controlling buttons may sit outside
        // menuLayout.
        Button controllingMenuButtonUp = (Button) menuLayout.getRootView().findViewById(
                R.id.bottom_menu_controlling_button_up);
        Log.i("FormEntryTabletActivity", "initMenuButtons controlling_menu_button_up:" + controllingMenuButtonUp);
        if (controllingMenuButtonUp != null) {
            controllingMenuButtonUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMenuPopup();
                }
            });
        }

        Button controllingMenuButtonDown = (Button) menuLayout.getRootView().findViewById(
                R.id.bottom_menu_controlling_button_down);
        if (controllingMenuButtonDown != null) {
            controllingMenuButtonDown.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideTemporarilyBottomBar();
                }
            });
        }

        ((Button) menuLayout.findViewById(R.id.delete_from_device_button_1)).setVisibility(View.GONE);
        ((Button) menuLayout.findViewById(R.id.delete_from_device_button_2)).setVisibility(View.GONE);

        QuestionNavigation questionNavigation = (QuestionNavigation) findViewById(R.id.question_navigation);
        if (questionNavigation != null) {
            // The navigation bar's controlling button toggles the bottom menu through
            // animateBottomMenu.
            questionNavigation.setMenuControllingButtonListener(new MenuControlingButtonListener() {
                @Override
                public void onBottomMenuBarControllButtonChanged() {
                    animateBottomMenu(FormEntryTabletActivity.this);
                }
            });

        }

        if (menuLayout.findViewById(R.id.save_and_continue_in_qv_button) != null) {
            View saveAndContinueInQVButton = menuLayout
                    .findViewById(R.id.save_and_continue_in_qv_button);
            saveAndContinueInQVButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    close(true, true);
                }

            });
        }

        // Under this one package name the question-view save-and-continue button is always
        // disabled.
        if (getPackageName().equals("com.example.partnerapp.android")) {
            ((Button) menuLayout.findViewById(R.id.save_and_continue_in_qv_button)).setEnabled(false);
        }

        // Each id is checked against the activity's layout before the matching button in
        // menuLayout is disabled.
        if (isSaveDisabled()) {
            int[] arrBtnName = new int[]{
                    R.id.save_and_continue_in_qv_button,
                    R.id.save_form_button,
                    R.id.save_and_continue_button,
                    R.id.save_and_exit_button
            };

            for (int i = 0; i < arrBtnName.length; i++) {
                if (findViewById(arrBtnName[i]) instanceof Button) {
                    Button btn = (Button) menuLayout.findViewById(arrBtnName[i]);
                    btn.setEnabled(false);
                }
            }
        }
    }


    /**
     * Logs the time since construction or since the latest start() under functionName. end() does
     * not reset the start, so repeated calls all measure from the same point.
     */
    public class ElapseTime {
        Date ellapedTime;
        String functionName;

        public ElapseTime(String functionName) {
            this.functionName = functionName;
            start();
        }

        public void start() {
            ellapedTime = new Date();
        }

        public void end() {
            long controlTime = com.obvovan.ptouch.sdk.printdemo.a.b() - ellapedTime.getTime();

            com.obvovan.ptouch.sdk.printdemo.a.l(controlTime, 1000.0f,
                    new StringBuilder("ELAPSED TIME: ").append(functionName).append(": "), " second(s)",
                    "ElapseTime");
        }
    }

    /**
     * Returns a cropped copy of what v1 currently draws, or null if cropping fails.
     */
    public static Bitmap getScreenViewBitmap(FormEntryTabletActivity formEntryTabletActivity, View v1) {
        // The cache is copied before caching is turned off, because disabling the drawing cache
        // discards the cached bitmap.
        v1.setDrawingCacheEnabled(true);
        v1.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v1.getDrawingCache());

        v1.setDrawingCacheEnabled(false);

        Log.i("FormEntryTabletActivity", "getScreenViewBitmap thumbnail Path :" + b);
        Bitmap _bitmapScaled = null;

        if (b != null) {
            Matrix matrix = new Matrix();
            matrix.postScale(1f, 1f);
            _bitmapScaled = null;
            // A view 10 pixels or less in width or height makes the crop throw; the exception is
            // caught and the method returns null.
            try {
                // crop 10 pixels off the right and bottom edges
                _bitmapScaled = Bitmap.createBitmap(b, 0, 0, b.getWidth() - 10,
                        b.getHeight() - 10,
                        null,
                        false);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            // The cropped bitmap is a separate one, so the uncropped copy is recycled here whether
            // or not the crop succeeded.
            b.recycle();
            b = null;

        }

        return _bitmapScaled;

    }

}
