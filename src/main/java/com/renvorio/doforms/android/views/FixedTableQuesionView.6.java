package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.FormNode;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.Resettable;
import org.raltalor.collect.android.widgets.TableLabelWidget;

/**
 * A table question whose rows are built from the non-leaf children of a FormNode; each leaf
 * grandchild becomes one cell. Border drawing comes from BorderedCell.
 */
public final class FixedTableQuesionView extends QuestionView implements BorderedCell {

    public View headerView;
    public final Hashtable cellViews = new Hashtable<>();
    public final Hashtable questionViews = new Hashtable<>();
    public boolean bluetoothEnabled;
    public boolean enabled;
    public boolean[] columnVisible;
    public int currentCellWidth;
    public FormIndex formIndex;
    public final Hashtable cellIndexMap;
    public c_2 formController;
    public int[] columnWidths;
    public boolean[] columnFlags;
    public TreeElement.ShadedType shadedType;
    public boolean alternateShading;
    public FormNode cachedElements;
    public final ArrayList rowList;
    public boolean gridMode;
    public boolean answerBorderCached;
    public boolean rowCountDisplay;
    public boolean sequenceColumnDisplay;
    public int leadingColumnCount;
    public int countColWidth;
    public final OnQuestionViewChangeListener changeListener2;
    public final Context context;

    /**
     * A selected cell shows its top border.
     */
    @Override
    public final void setSelectedStyle(boolean isSelected) {

        setBorderVisible(BorderStyle.ABOVE, isSelected);
    }

    @Override
    public final boolean isHeaderStyle() {
        return enabled;
    }

    /**
     * Refreshes cells already on screen in place and builds cells that are not there yet. It then
     * drops rows whose instance node no longer resolves and shows or hides the table and its
     * question text.
     */
    public final void populateTable(FormNode formNode, c_2 model) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        d_2 question = model.c(formIndex).m();
        TableRow.LayoutParams layoutParams;
        final int childCount = formNode.children.size();
        boolean changed = false;
        for (int triIndex = 0; triIndex < childCount; triIndex++) {
            FormNode triples = formNode.getChild(triIndex);
            if (!triples.isLeaf()) {
                TableRow row;
                // Even and odd positions inflate different row layouts. TriIndex also counts leaf
                // children, so the alternation follows child position, not the number of rows
                // added.
                if (triIndex % 2 == 0) {
                    row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
                } else {
                    row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_1, null, true);
                }
                boolean isViewAdded = false;

                for (int cellIndex = 0; cellIndex < triples.children.size(); cellIndex++) {
                    FormNode cellNode = triples.getChild(cellIndex);
                    FormIndex questionIdx = cellNode.formIndex;
                    // A cell with no index or named "dummy" ends the whole pass at once. Later
                    // rows, the row cleanup and the visibility updates below are not run.
                    if (questionIdx == null || cellNode.name.equals("dummy")) {
                        com.obvovan.ptouch.sdk.printdemo.a.B(new StringBuilder("setAnswer exit due to cell [")
                                .append(cellNode.name).append("] of "), triples.name, "FixedTableQuesionView");
                        return;
                    }
                    d_2 prompt = model.l(questionIdx);
                    if (!cellNode.isLeaf() || prompt.e == null) {
                        Log.i("FixedTableQuesionView", "setAnswer " + prompt.b.getReference() + ", getTreeElement:" + prompt.e);
                        continue;
                    }
                    TextView view = getTextViewForIndex(questionIdx);
                    AnswerWidget widget = findWidget(questionIdx);

                    Log.i("FixedTableQuesionView", "setAnswer "
                            + ((prompt.e.isVisible()) ? "show " : "hide ")
                            + ", hideInMobile:" + prompt.e.hideInMobile + ", "
                            + questionIdx.getReference());
                    OnQuestionViewChangeListener listener = changeListener2;

                    if (widget != null) {
                        QuestionView exQV = widget.getQuesionView().getExtraQv();

                        // Shown only when the element is visible, not hidden on mobile, relevant,
                        // and either its data type is not 15 or dispMobile is set. INVISIBLE keeps
                        // the cell's space in the row.
                        if (prompt.e.isVisible() && !prompt.e.hideInMobile && prompt.e.isRelevant()
                                && (prompt.e.dataType != 15 || prompt.e.dispMobile)) {
                            ((View) widget).setVisibility(View.VISIBLE);
                            // The focused child and any table label in the extra view follow the
                            // widget's visibility.
                            if (((View) widget).findFocus() != null) ((View) widget).findFocus().setVisibility(View.VISIBLE);
                            if (exQV != null && exQV.getWidgetClass() instanceof TableLabelWidget) ((View) exQV.getWidgetClass()).setVisibility(View.VISIBLE);
                        } else {
                            ((View) widget).setVisibility(View.INVISIBLE);
                            if (((View) widget).findFocus() != null) ((View) widget).findFocus().setVisibility(View.INVISIBLE);
                            if (exQV != null && exQV.getWidgetClass() instanceof TableLabelWidget) ((View) exQV.getWidgetClass()).setVisibility(View.INVISIBLE);
                        }

                        // The cell is replaced by a fresh view. Widget is cleared first so that a
                        // non-null result from the search marks the match and stops both loops.
                        if (prompt.e.isEnableChanged()) {
                            // Rebuild the cell so that the changed read-only state takes effect
                            TableLayout table = (TableLayout) findViewById(R.id.table_body);
                            widget = null;
                            for (int trIndex = 0; trIndex < table.getChildCount(); trIndex++) {
                                TableRow tableRow = (TableRow) table.getChildAt(trIndex);
                                for (int childIdx = 0; childIdx < tableRow.getChildCount(); childIdx++) {
                                    // Children before leadingColumnCount are skipped, the same
                                    // offset the row cleanup below uses to find a row's first
                                    // question cell.
                                    if (childIdx < this.leadingColumnCount) continue;
                                    View cell = tableRow.getChildAt(childIdx);
                                    if (!(cell instanceof QuestionView)) continue;
                                    QuestionView qv = ((QuestionView) cell);
                                    if (!questionIdx.equals(qv.getFormIndex())) continue;
                                    if (qv.getWidgetClass() instanceof TableLabelWidget) continue;//don't update table label

                                    ViewGroup.LayoutParams layoutParams1 = cell.getLayoutParams();
                                    // The column width is used only when a width exists for this
                                    // position; otherwise the old cell's layout params are reused.
                                    if (this.columnWidths != null && childIdx < this.columnWidths.length)
                                        layoutParams1 = new TableRow.LayoutParams(this.columnWidths[childIdx], TableLayout.LayoutParams.MATCH_PARENT);
                                    tableRow.removeView(cell);
                                    View cellView = this.buildQuestionView(prompt, listener);
                                    Log.i("FixedTableQuesionView", "reCreateCellByIndex re-create cell due to read only condition change ref:" + questionIdx.getReference());
                                    // The old background is carried over so the row's shading and
                                    // borders stay the same.
                                    cellView.setBackgroundDrawable(cell.getBackground());
                                    tableRow.addView(cellView, childIdx, layoutParams1);

                                    // Looked up again so the steps below update the new cell, not
                                    // the removed one.
                                    widget = findWidget(questionIdx);
                                    break;
                                }
                                if (widget != null) break;
                            }
                        }

                    } else
                        com.obvovan.ptouch.sdk.printdemo.a.D(questionIdx, new StringBuilder("setAnswer widget = null "), "FixedTableQuesionView");

                    View textView = getViewForIndex(questionIdx);
                    if (view != null) {
                        // A null or empty answer is shown as a single space instead of empty text.
                        if ((prompt.z() == null) || (prompt.z().equals(""))) {
                            view.setText(" ");

                        } else {
                            view.setText(formatAnswerText(prompt));

                        }
                    } else if (textView instanceof com.renvorio.doforms.android.views.ScoreCardView) {

                        com.renvorio.doforms.android.views.ScoreCardView scoreCardView = (com.renvorio.doforms.android.views.ScoreCardView) textView;
                        if (AppConstants.isOffline)
                            Log.i("FixedTableQuesionView", "setAnswer ScoreCardView: " + prompt.M() + ", relevant: " + model.p(scoreCardView.getFormIndex()));

                        IAnswerData oldAnswer = scoreCardView.getAnswer();
                        IAnswerData newAnswer = prompt.B();
                        TableRow tr = ((TableRow) scoreCardView.getParent());
                        int oldVisib = tr.getVisibility();
                        // True when exactly one answer is null. When both are present, it is true
                        // only if the value and the display text both differ.
                        boolean isAnswerChanged = (oldAnswer == null && newAnswer != null) || (oldAnswer != null && newAnswer == null) || (oldAnswer != null && newAnswer != null && !oldAnswer.getValue().equals(newAnswer.getValue()) && !oldAnswer.getDisplayText().equals(newAnswer.getDisplayText()));
                        scoreCardView.setAnswer(prompt);

                        // When model.p is false, the whole row collapses and its minimum height is
                        // cleared so it takes no space. Otherwise the row is shown and its minimum
                        // height is set again.
                        if (!model.p(scoreCardView.getFormIndex())) {
                            tr.setVisibility(View.GONE);
                            ((TableRow) scoreCardView.getParent()).setMinimumHeight(0);
                        } else {
                            tr.setVisibility(View.VISIBLE);
                            setRowMinHeight((TableRow) scoreCardView.getParent());
                        }

                        // Only the first change is recorded. It later decides whether the score
                        // card is invalidated.
                        if (!changed) {//log only the first change
                            changed = (isAnswerChanged || oldVisib != tr.getVisibility());
                            if (changed)
                                com.obvovan.ptouch.sdk.printdemo.a.o(oldVisib, "FixedTableQuesionView",
                                        new StringBuilder("setAnswer ScoreCardView ").append(prompt.M())
                                                .append(", new:").append((newAnswer != null) ? newAnswer.getDisplayText() : "null")
                                                .append(", old:").append((oldAnswer != null) ? oldAnswer.getDisplayText() : "null")
                                                .append(", newVisb:").append(scoreCardView.getVisibility())
                                                .append(", oldVisb:"));
                        }
                    } else if (textView instanceof com.renvorio.doforms.android.views.doFormsEditText) {

                        com.renvorio.doforms.android.views.doFormsEditText doFormsEditText = (com.renvorio.doforms.android.views.doFormsEditText) textView;
                        d_2 editTextPrompt = model.l(doFormsEditText.getFormIndex());
                        if (AppConstants.isOffline)
                            Log.i("FixedTableQuesionView", "setAnswer doFormsEditText: " + editTextPrompt.M() + ", value: " + editTextPrompt.z());
                        doFormsEditText.setText(editTextPrompt.z());

                    } else if (widget != null) {

                        d_2 tempprompt = model.l(widget.getQuesionView().getFormIndex());
                        if (AppConstants.isOffline)
                            Log.i("FixedTableQuesionView", "setAnswer QuestionView: " + tempprompt.M() + ", value: " + tempprompt.z());

                        IAnswerData oldAnswer = widget.getQuesionView().getAnswer();
                        IAnswerData newAnswer = tempprompt.B();
                        // Same rule as for score cards: with both answers present, value and
                        // display text must both differ.
                        boolean isAnswerChanged = (oldAnswer == null && newAnswer != null) || (oldAnswer != null && newAnswer == null) || (oldAnswer != null && newAnswer != null && !oldAnswer.getValue().equals(newAnswer.getValue()) && !oldAnswer.getDisplayText().equals(newAnswer.getDisplayText()));

                        // An unchanged answer is not pushed to the widget again.
                        if (isAnswerChanged) {
                            Log.i("FixedTableQuesionView", "setAnswer to new: " + tempprompt.z() + ", old:" + ((oldAnswer != null) ? oldAnswer.getDisplayText() : "null"));
                            widget.setAnswer(tempprompt);
                            // For a repeatable summary, a Resettable widget is reset after the new
                            // answer is set. A cell hidden on mobile is then shown again,
                            // overriding the visibility chosen above.
                            if (question.e.isRepeatableSummary() && widget instanceof Resettable) {
                                ((Resettable) widget).reset();
                                if (prompt.e.hideInMobile) {
                                    com.obvovan.ptouch.sdk.printdemo.a.D(questionIdx, new StringBuilder("setAnswer re-show due to Rep-Summary :"), "FixedTableQuesionView");
                                    ((View) widget).setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    } else {

                        // In grid mode, or when answerBorderCached is set, a missing widget is
                        // skipped rather than built here.
                        if (gridMode || this.answerBorderCached) {
                            com.obvovan.ptouch.sdk.printdemo.a.D(questionIdx, new StringBuilder("setAnswer widget = null in grid ref:"), "FixedTableQuesionView");
                            continue;
                        }
                        // Needs columnWidths to be non-null and longer than cellIndex.
                        layoutParams = new TableRow.LayoutParams(this.columnWidths[cellIndex], TableLayout.LayoutParams.MATCH_PARENT);
                        row.addView(this.buildQuestionView(prompt, listener), layoutParams);
                        isViewAdded = true;
                    }

                }
                // A row is attached only if at least one new cell was built for it. Rows whose
                // cells were all refreshed in place already exist.
                if (isViewAdded) {
                    final TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
                    final TableLayout.LayoutParams layout = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    tableLayout.addView(row, layout);

                    if (this.sequenceColumnDisplay) {
                        setDragDrop(row);
                        final ImageView imageView = new ImageView(this.getContext());
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.drag_indicator));
                        layoutParams = new TableRow.LayoutParams(this.getSequenceColWidth(), TableRow.LayoutParams.MATCH_PARENT);
                        row.addView(imageView, this.getSequenceColumnPos(), layoutParams);
                    }

                    if (this.rowCountDisplay) {
                        TextView rowCountView = (TextView) inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
                        // One-based child position, so the third child shows "3".
                        rowCountView.setText(String.valueOf(triIndex + 1));

                        final int adjustedWidth = getCountColWidth(triIndex + 1);
                        row.addView(rowCountView, this.getRowCountPos(), new TableRow.LayoutParams(adjustedWidth, TableRow.LayoutParams.MATCH_PARENT));

                        // When the width for this count differs from the stored one, it is stored
                        // and all column widths are recomputed.
                        if (this.countColWidth != adjustedWidth) {
                            countColWidth = adjustedWidth;
                            resetColumnWidths();
                        }
                    }

                    setTableBackgroundDrawable(BorderStyle.ALL);

                    addDummyCells();
                }

            }
        }

        updateColumnsVisibility();


        final TableLayout table = (TableLayout) findViewById(R.id.table_body);
        // Remove rows whose instance node can no longer be resolved
        try {
            final ArrayList tobeDeletedRow = new ArrayList();
            for (int index = 0; index < table.getChildCount(); index++) {
                TableRow tableRow = (TableRow) table.getChildAt(index);
                // Only the first cell after the leading columns is checked. Rows without a
                // QuestionView there are kept.
                View cell = tableRow.getChildAt(this.leadingColumnCount);
                if (cell instanceof QuestionView) {
                    TreeReference idx = ((QuestionView) cell).getFormIndex().getReference();
                    TreeElement el = formController.a.getInstance().resolveReference(idx);
                    if (el == null) {
                        tobeDeletedRow.add(tableRow);
                        // Cached question views matching this row's reference through
                        // ParentReferencePredicate are dropped with the row.
                        this.questionViews.keySet().removeIf(new ParentReferencePredicate(idx));
                        Log.i("FixedTableQuesionView", "clearEmptyRows delete row:" + idx.getParentRef() + ", mQuestionViewList.size:" + questionViews.size());
                    }
                }
            }
            // Rows are collected first and removed afterwards, so the scan above does not skip
            // rows as indexes shift.
            if (tobeDeletedRow.size() > 0) {
                Iterator tor = tobeDeletedRow.iterator();
                while (tor.hasNext()) {
                    table.removeView((TableRow) tor.next());
                }
                setTableBackgroundDrawable(BorderStyle.ALL);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);

        // With no rows, or none visible, the table is hidden. The question text and scroll view
        // are hidden too, unless this is a repeatable summary.
        if (tableLayout.getChildCount() == 0 || getVisibleRowCount() == 0) {
            if (!question.e.isRepeatableSummary()) {
                findViewById(R.id.question_text).setVisibility(GONE);
                if (findViewById(R.id.HorizontalScrollView01) != null)
                    findViewById(R.id.HorizontalScrollView01).setVisibility(View.GONE);
            }
            tableLayout.setVisibility(GONE);

        } else {
            // Empty question text hides the header and zeroes the table's top margin. The table's
            // layout params must be LinearLayout.LayoutParams.
            if ((question.d()).equals("")) {
                findViewById(R.id.question_text).setVisibility(GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tableLayout.getLayoutParams();
                params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
            } else if (!this.answerBorderCached) {
                findViewById(R.id.question_text).setVisibility(VISIBLE);
                // Alternate shading removes the bottom padding of the question text.
                if (this.alternateShading)
                    ((TextView) findViewById(R.id.question_text)).setPadding(
                            ((TextView) findViewById(R.id.question_text)).getPaddingLeft(),
                            ((TextView) findViewById(R.id.question_text)).getPaddingTop(),
                            ((TextView) findViewById(R.id.question_text)).getPaddingRight(), 0);
            }
            if (findViewById(R.id.HorizontalScrollView01) != null)
                findViewById(R.id.HorizontalScrollView01).setVisibility(View.VISIBLE);
            tableLayout.setVisibility(VISIBLE);
        }
        // The score card is invalidated only for a cached answer border when some score card's
        // answer or row visibility changed.
        if (answerBorderCached && changed) {
            BorderStyle style = BorderStyle.ALL;
            invalidateScoreCard();
        }
    }

}
