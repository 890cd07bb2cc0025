package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormNode;
import java.util.ArrayList;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.b_2;
import org.raltalor.collect.android.widgets.Y_2;
import org.raltalor.collect.android.widgets.q_2;

/**
 * Question view that lays a group's questions out as a fixed table, either as a grid of cells
 * (buildGrid) or as score-card rows (buildScoreCard), with all rows added to the table_body
 * layout.
 */
public final class FixedTableQuesionView extends b_2 implements
        BorderedCell {

    public final Hashtable indexedViews = new Hashtable<>();
    public final Hashtable widgetsByIndex = new Hashtable<>();
    public boolean equallySpaceColumns;
    public boolean captionVertical;
    public float adjustWidth;
    public int columnCount;
    public boolean[] columnFlags;
    public int currentCellWidth;
    public FormIndex formIndex;
    public final Hashtable cellIndexMap;
    public ScoreCardView.OnScoreCardChangeListener changeListener3;
    public org.elrovex.form.api.c_2 formController;
    public int[] columnWidths;
    public boolean[] columnVisible;
    public TreeElement.ShadedType shadedType;
    public int columnCount2;
    public CaptionBasedGridType captionBasedGridType;
    public final ArrayList rowDrawables;
    public boolean buttonGrid;
    public final QuestionView.OnQuestionViewChangeListener changeListener2;

    /**
     * Builds the grid from the first child of root, placing its children left to right,
     * columnCount2 per row. If that child is a leaf, nothing is built. columnCount2 must be above
     * zero, or the modulo below throws.
     */
    public final void buildGrid(FormNode root,
            org.elrovex.form.api.c_2 formController,
            QuestionView.OnQuestionViewChangeListener changeListener) {
        Log.i("FixedTableQuesionView", "buildJLLGrid2");
        FormNode node = root.getChild(0);
        if (node.isLeaf())
            return;

        int childCnt = node.children.size();
        // Pads the children to a whole number of rows so the last row is always completed and
        // added. Example: 7 questions with 3 columns gives 7 % 3 = 1, so 3 - 1 = 2 dummy cells,
        // for 9 cells in 3 rows.
        if (childCnt % columnCount2 != 0) {
            // fill the last row with dummy cells
            int dummyCell = columnCount2 - node.children.size() % columnCount2;
            Log.i("FixedTableQuesionView", "buildJLLGrid2 table not-completed : num of question:"
                    + node.children.size() + ", num of column: " + columnCount2
                    + ", create dummy cell: " + dummyCell);
            for (int i = 0; i < dummyCell; i++) {
                FormNode questionNode = new FormNode("dummy");
                node.addChild(questionNode, false);
            }
        }

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableLayout layout = (TableLayout) findViewById(R.id.table_body);

        int width = getLayoutWidth();
        int cellCount = 0;
        TableRow.LayoutParams[] params = null;
        TableRow row = null;

        // The size is read after padding, so it is a multiple of columnCount2 and every row
        // reaches its last column.
        for (int i = 0; i < node.children.size(); i++) {
            FormNode question = node.getChild(i);
            int currentCol = i % columnCount2;

            // ------------------------------------
            // generate new row
            // ------------------------------------
            if (currentCol == 0) {
                // cellCount counts finished rows, so even rows use row_1 and odd rows use row_0.
                if (cellCount % 2 == 0) {
                    row = (TableRow) inflater.inflate(
                            R.layout.tablet_fixed_table_row_1, null, true);
                } else {
                    row = (TableRow) inflater.inflate(
                            R.layout.tablet_fixed_table_row_0, null, true);
                }
            }

            // Called for every cell, so each row's minimum height is set again once per column.
            // The half height set further down for caption-less labels can be overridden by the
            // next cell's call.
            setRowMinHeight(row);

            // Allocated on the first cell only. The params array is shared by all rows, so a
            // column's width carries from row to row.
            if (params == null) {
                params = new TableRow.LayoutParams[columnCount2];
                columnWidths = new int[columnCount2];
                columnFlags = new boolean[columnCount2];
            }
            StringBuffer buff = new StringBuffer();
            buff.append("row[" + cellCount + "]: ");

            // ------------------------------------
            // create cell
            // ------------------------------------
            if (question.formIndex != null) {
                org.elrovex.form.api.d_2 fp = formController
                        .l(question.formIndex);
                buff.append(question.name + ": " + fp.z() + ", ");

                b_2 view = new b_2(getContext(), fp,
                        this.i_2, changeListener);

                boolean isAnswerWidget = view.getWidgetClass() instanceof q_2;
                TreeElement node2 = fp.e;
                int cellWidth = this.currentCellWidth;
                if (isAnswerWidget) {
                    q_2 widget = (q_2) view.getWidgetClass();
                    this.widgetsByIndex.put(fp.b, widget);
                    // Overwritten by every answer widget, so the last widget built decides the
                    // value.
                    equallySpaceColumns = fp.D0();
                    if (hasFloatWidth(currentCol)) {
                        float w = getColumnWeight(currentCol);
                        cellWidth = getColumnWidthByWeight(w);

                        if (widget instanceof Y_2) {
                            setLabelTextAppearance((Y_2) widget);
                            // INVISIBLE rather than GONE, so the hidden view still takes its space
                            // and the column width is kept.
                            if (!node2.dispMobile){
                                ((View) widget.getQuesionView().getWidgetClass()).setVisibility(View.INVISIBLE);
                            }
                        }

                        Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidth[" + currentCol
                                + "]:" + cellWidth);

                    } else if (widget instanceof Y_2) {
                        Y_2 lw = (Y_2) widget;
                        setLabelTextAppearance(lw);
                        if (!node2.dispMobile){
                            ((View) lw.getQuesionView().getWidgetClass()).setVisibility(View.INVISIBLE);
                        }
                        TextView mTable_question_text = lw.getQuestionText();
                        int paddingLfRt = lw.getPaddingLeft()
                                + lw.getPaddingRight();
                        if (AppConstants.isOffline) {
                            Log.i("FixedTableQuesionView", "buildJLLGrid2 paddingLfRt "
                                    + paddingLfRt);
                        }
                        // The width is the caption's bound width plus horizontal padding. Example:
                        // 180 + 16 = 196, clamped below to the layout width.
                        cellWidth = getBoundWidth(mTable_question_text)
                                + paddingLfRt;

                        if (cellWidth > width) {
                            cellWidth = width;
                        }
                        if (AppConstants.isOffline)
                            Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidths "
                                    + cellWidth + ", caption:$"
                                    + mTable_question_text.getText() + "$");
                    } else if (buttonGrid
                            && (widget instanceof org.raltalor.collect.android.widgets.a
                            || widget instanceof org.raltalor.collect.android.widgets.I_2)) {
                        org.raltalor.collect.android.widgets.a aw = (org.raltalor.collect.android.widgets.a) widget;
                        cellWidth = aw.getBitmapWidth();
                        // No bitmap width, so the cell falls back to an equal share. Example:
                        // width 600 with 4 columns gives 150.
                        if (cellWidth <= 0) {
                            cellWidth = width / columnCount2;// default cell
                        }
                    } else if (buttonGrid
                            && widget instanceof org.raltalor.collect.android.widgets.o_2) {
                        org.raltalor.collect.android.widgets.o_2 aw = (org.raltalor.collect.android.widgets.o_2) widget;
                        cellWidth = aw.getBitmapWidth();
                        if (cellWidth <= 0) {
                            cellWidth = width / columnCount2;// default cell
                        }
                    }

                } else {
                    Log.i("FixedTableQuesionView", "buildJLLGrid2 widget class "
                            + view.getWidgetClass());
                }

                // a column keeps the widest width seen so far
                TableRow.LayoutParams previous = params[currentCol];
                // Example: a column measured 120 in row 0 and 90 in row 1 keeps 120. Only the
                // params built from now on carry the wider value.
                if (previous != null) {
                    if (cellWidth < previous.width) {
                        cellWidth = previous.width;
                    }
                }
                params[currentCol] = new TableRow.LayoutParams(
                        cellWidth, TableRow.LayoutParams.FILL_PARENT);

                if (view.getWidgetClass() instanceof q_2) {
                    q_2 widget2 = (q_2) view.getWidgetClass();

                    if (widget2 instanceof Y_2) {
                        View lw = (Y_2) widget2;
                        TextView q = (TextView) lw
                                .findViewById(R.id.label_question_text);
                        ((LinearLayout.LayoutParams) q.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL
                                | Gravity.LEFT;

                        TextView help = (TextView) lw
                                .findViewById(R.id.label_help_text);
                        ((LinearLayout.LayoutParams) help.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL
                                | Gravity.LEFT;

                        LinearLayout.LayoutParams rlParams = (LinearLayout.LayoutParams) lw
                                .getLayoutParams();
                        rlParams.gravity = Gravity.CENTER_VERTICAL
                                | Gravity.LEFT;
                        lw.setLayoutParams(rlParams);

                        // Justification 1 drops the left and right padding and keeps the top and
                        // bottom padding.
                        if (node2.getCaptionJustification() == 1) {
                            lw.setPadding(0, lw.getPaddingTop(), 0,
                                    lw.getPaddingBottom());
                        }

                        if (AppConstants.isOffline) {
                            Log.i("FixedTableQuesionView",
                                    "buildJLLGrid2 Change layout LEFT and CENTER_VERTICAL if TableLabelWiget "
                                            + rlParams.gravity);
                        }

                        // A label with neither caption nor help text halves the row's minimum
                        // height.
                        if (q.getVisibility() == View.GONE
                                && help.getVisibility() == View.GONE) {
                            row.setMinimumHeight((int) getResources()
                                    .getDimension(R.dimen.table_row_min_height) / 2);
                        }

                        applyJustification(fp, q, help);

                    } else {
                        setCenterVertical(view);
                    }
                    // This checks column 0 only. A weighted first column turns the width
                    // replacement off for every column, and button grids never use it.
                    if (!this.buttonGrid && !hasFloatWidth(0)) {
                        replaceColWidthIfNeeded(view, currentCol,
                                params[currentCol]);
                    }
                }

                // This records the width actually used for the column, after widening and any
                // replacement.
                columnWidths[currentCol] = params[currentCol].width;
                row.addView(view, params[currentCol]);
            } else {
                // Cells without a form index set the column width only on the first row. Later
                // rows reuse params[currentCol] from earlier rows.
                if (cellCount == 0) {
                    int cellWidth = width / columnCount2;// default cell
                    if (hasFloatWidth(currentCol)) {
                        float w = getColumnWeight(currentCol);
                        cellWidth = getColumnWidthByWeight(w);
                        Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidth["
                                + currentCol + "]:" + cellWidth);

                    }
                    Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidths " + cellWidth);

                    params[currentCol] = new TableRow.LayoutParams(cellWidth,
                            TableRow.LayoutParams.FILL_PARENT);
                    columnWidths[currentCol] = params[currentCol].width;
                }

                TextView tv = (TextView) inflater.inflate(
                        R.layout.tablet_fixed_table_cell_header, null, true);

                // In a button grid, empty cells have no background.
                if (buttonGrid) {
                    tv.setBackgroundDrawable(null);
                }

                row.addView(tv, params[currentCol]);
                Log.i("FixedTableQuesionView", "buildJLLGrid2 create dummy cell at col: "
                        + currentCol);
            }

            // add view on row at end of row
            if (currentCol == columnCount2 - 1) {
                layout.addView(row, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                cellCount++;
            }

            if (AppConstants.isOffline)
                Log.i("FixedTableQuesionView", "buildJLLGrid2 " + buff.toString());
        }
    }

    /**
     * Builds one table row per question in the first child of root whose F() is 2 or 3. Each row
     * holds the question text and a ScoreCardRowView. A header row comes first when the first
     * child qualifies.
     */
    public final void buildScoreCard(FormNode root,
            org.elrovex.form.api.c_2 formController,
            QuestionView.OnQuestionViewChangeListener changeListener) {
        Log.i("FixedTableQuesionView", "buildScoreCard");

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FormNode node = root.getChild(0);
        TableLayout layout = (TableLayout) findViewById(R.id.table_body);

        if (!node.isLeaf()) {
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < node.children.size(); i++) {
                FormIndex questionIndex = node.getChild(i).formIndex;

                org.elrovex.form.api.d_2 fp = formController
                        .l(questionIndex);
                if (fp.F() == 2 || fp.F() == 3) {

                    // A field shared with the listener below. Each listener reads it when the
                    // event fires, so all rows see the value from the last prompt processed.
                    equallySpaceColumns = fp.D0();
                    org.elrovex.form.api.d_2 commentPrompt = null;

                    // a following free text question is used as the comment
                    if (i + 1 < node.children.size()) {
                        FormIndex commentIndex = node.getChild(i + 1).formIndex;
                        // The comment question is still visited in its own iteration and only gets
                        // a row if its own F() is 2 or 3.
                        if (formController.l(commentIndex).F() == 1) {
                            commentPrompt = formController.l(commentIndex);
                        }
                    }

                    if (fp.n0() != null) {
                        // build header view
                        if (i == 0) {

                            TableRow header_row = (TableRow) inflater.inflate(
                                    R.layout.tablet_fixed_table_row_1, null, true);
                            setRowMinHeight(header_row);
                            Context context = getContext();
                            this.formController.c(formIndex).m().R0(getContext());
                            int headingTextColor = getHeadingTextColor();
                            ScoreCardRowView header = new ScoreCardRowView(context,
                                    fp, commentPrompt, headingTextColor, true);
                            header_row.addView(new LinearLayout(getContext()));
                            header_row.addView(header, params);
                            layout.addView(header_row, tableLayoutParams);

                        }

                        // build body views
                        TableRow row;
                        // Parity comes from the child index, not the row count. Interleaved
                        // comment questions therefore affect which layout a row gets, and the
                        // mapping is the reverse of buildGrid's.
                        if (i % 2 == 0) {
                            row = (TableRow) inflater.inflate(
                                    R.layout.tablet_fixed_table_row_0, null, true);
                        } else {
                            row = (TableRow) inflater.inflate(
                                    R.layout.tablet_fixed_table_row_1, null, true);
                        }

                        setRowMinHeight(row);

                        Context context = getContext();
                        this.formController.c(formIndex).m().R0(getContext());
                        int headingTextColor = getHeadingTextColor();
                        ScoreCardRowView view = new ScoreCardRowView(context,
                                fp, commentPrompt, headingTextColor, false);

                        view.setOnScoreCardChangeListener(changeListener3);
                        Hashtable indexMap = this.cellIndexMap;
                        if (commentPrompt != null) {
                            view.setOnScoreCardCommentChangeListener(changeListener3);
                            doFormsEditText commentEditText = view.getCommentEditText();
                            indexMap.put(commentPrompt.b, commentEditText);
                        }

                        view.setOnScoreCardChangeListener(new ScoreCardView.OnScoreCardChangeListener() {

                            public void scoreCardChanged(IAnswerable selectedScoreCard) {
                                // When equallySpaceColumns is set, every IAnswerable among the
                                // children of the score card's grandparent is notified of the
                                // selection.
                                if (equallySpaceColumns) {
                                    Log.i("FixedTableQuesionView", "changeListener3 equallySpaceColumns2");
                                    for (int i = 0; i < ((LinearLayout) selectedScoreCard
                                            .getParent().getParent())
                                            .getChildCount(); i++) {

                                        if (((LinearLayout) selectedScoreCard
                                                .getParent().getParent())
                                                .getChildAt(i) instanceof IAnswerable) {
                                            Log.i("FixedTableQuesionView", "changeListener3 set selected "
                                                    + (changeListener2 == null));
                                            ((IAnswerable) ((LinearLayout) selectedScoreCard
                                                    .getParent().getParent())
                                                    .getChildAt(i))
                                                    .onSelected(changeListener2);

                                        }
                                    }
                                }

                            }
                        });

                        // build question view
                        LinearLayout view2 = (LinearLayout) inflater.inflate(
                                R.layout.tablet_scorecard_question_view, null,
                                true);
                        TableTextView questionText = ((TableTextView) view2
                                .findViewById(R.id.question_text));
                        FormIndex index = fp.b;
                        questionText.setFormIndex(index);
                        TableTextView helpText = ((TableTextView) view2
                                .findViewById(R.id.help_text));
                        helpText.setFormIndex(index);

                        int padding = (int) getContext().getResources()
                                .getDimension(R.dimen.shading_padding);
                        int padding2 = (int) getContext().getResources()
                                .getDimension(R.dimen.shading_half_padding);
                        view2.setPadding(padding, padding2, padding, padding2);

                        questionText
                                .setTextAppearance(getContext(), R.style.TabletStringWidgetText);

                        String _questionTxt = AppUtils.formatQuestionText(fp.d());
                        // Required questions show a red asterisk after the text.
                        if (fp.e.required) {
                            questionText.setText(AppUtils.fromHtml(_questionTxt
                                    + " <font color=\"red\">*</font>"));
                        } else {
                            questionText.setText(AppUtils.fromHtml(_questionTxt));
                        }

                        helpText.setHorizontallyScrolling(false);
                        // Help text that is empty or only whitespace hides the help view.
                        if (!fp.U().trim().equals("")) {
                            helpText.setText(AppUtils.fromHtml(fp.U()));
                        } else {
                            helpText.setVisibility(View.GONE);
                        }

                        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                        row.addView(view2, params);
                        // This applies only when the row is the second-to-last child, which with a
                        // comment means the comment is the last child. Then the comment field is
                        // passed to the change listener.
                        if (view.getCommentEditText() != null
                                && i == node.children.size() - 2) {
                            changeListener.setOnEditorActionListener(null, view
                                    .getCommentEditText());
                        }

                        view.setSelectedText(questionText);
                        row.addView(view, params);

                        layout.addView(row, tableLayoutParams);
                        // cellIndexMap maps each question's index to its row view and each
                        // comment's index to its edit text.
                        indexMap.put(questionIndex, view);

                    }
                }

            }
        }
        BorderStyle style = BorderStyle.ALL;
        buildBorder();

    }

    /**
     * Both label_question_text and label_help_text must exist in the label, or the style calls
     * fail on null.
     */
    public final void setLabelTextAppearance(Y_2 label) {
        TextView q = (TextView) label
                .findViewById(R.id.label_question_text);
        TextView help = (TextView) label
                .findViewById(R.id.label_help_text);
        q.setTextAppearance(this.getContext(), R.style.TabletQuestionText);
        help.setTextAppearance(this.getContext(), R.style.TabletHelpText);
    }

    /**
     * Every child of table_body must be a TableRow for the cast. Only b_2 cells with a q_2 widget
     * are cleaned, and dummy header cells are skipped.
     */
    public final void cleanUpChildren() {
        TableLayout bodyView = (TableLayout) this
                .findViewById(R.id.table_body);
        Log.i("FixedTableQuesionView", "cleanUp child view ");
        for (int l0 = 0; l0 < bodyView.getChildCount(); l0++) {
            TableRow row = (TableRow) bodyView.getChildAt(l0);
            for (int l1 = 0; l1 < row.getChildCount(); l1++) {

                View view = row.getChildAt(l1);
                if (!(view instanceof b_2))
                    continue;

                b_2 qWidget = (b_2) view;
                if (qWidget.getWidgetClass() instanceof q_2) {
                    q_2 widget = (q_2) qWidget
                            .getWidgetClass();
                    widget.cleanUp();
                    if (AppConstants.isOffline) {
                        Log.i("FixedTableQuesionView", "cleanUp widget: " + widget
                                + " CLEANED UP");
                    }

                    // The form entry prompt is detached only when isRelease is set.
                    if (AppConstants.isRelease) {
                        qWidget.setFormEntryPrompt(null);
                    }
                }
            }
        }

    }

    public final void clearPaddingTop() {
        TextView mCaptionText = (TextView) findViewById(R.id.question_text);
        Log.i("FixedTableQuesionView", "clearPaddingTop captionText: "
                + mCaptionText.getText());
        // An empty caption hides the caption view. Otherwise its top margin is set to 0.
        if (mCaptionText.getText().equals("")) {
            findViewById(R.id.question_text).setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams qParams = (LinearLayout.LayoutParams) mCaptionText
                    .getLayoutParams();
            qParams.setMargins(qParams.topMargin, 0, qParams.rightMargin,
                    qParams.bottomMargin);
            mCaptionText.setLayoutParams(qParams);
        }

        // Zeroes the left, top and right padding and keeps the bottom padding.
        this.setPadding(0, 0, 0, this.getPaddingBottom());

    }

    /**
     * Restores each cell's saved background. If fewer backgrounds were saved than the row has
     * cells, the whole row is set to white instead.
     */
    public final void clearRowHoverColor(TableRow row) {
        ArrayList rowDrawables = this.rowDrawables;
        Log.i("FixedTableQuesionView", "clearRowHoverColor rowDrawables.size():" + rowDrawables.size());
        // restore the saved cell backgrounds, or fall back to a plain white row
        if (rowDrawables.size() >= row.getChildCount()) {
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).setBackgroundDrawable((Drawable) rowDrawables.get(i));
            }
        } else {
            row.setBackgroundColor(Color.WHITE);
        }
        // The list is emptied in both cases, so the next hover starts from no saved backgrounds.
        rowDrawables.clear();
    }

    /**
     * True if the index has a text view, a widget or a view in any of the three lookups.
     */
    public final boolean hasViewForIndex(FormIndex index) {
        return getTextViewForIndex(index) != null || getWidgetForIndex(index) != null
                || getViewForIndex(index) != null;
    }
}
