/*
 * Abstract Android table view that lays out a form group as a grid of header cells and question
 * views, and sizes, shades and borders its columns. It keeps the form model, the group's FormIndex
 * and per-table settings in public fields that callers fill in before layout. getFillColor,
 * getShadedTextColor and getHeadingTextColor read the group's prompt at formIndex, so
 * formController and formIndex must be set before drawing. setColumnWidths computes widths from
 * weights or measured captions and writes them into each cell's layout params.
 * setTableBackgroundDrawable then draws fills and grid lines per visible row. Walks over the form
 * with increment conditions find the add-new-repeat prompt or the index of a given tree element.
 */
package com.renvorio.doforms.android.views;

import com.renvorio.doforms.android.utilities.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.utilities.AppConstants;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeElement.ShadedType;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.MinimumWidthProvider;
import org.raltalor.collect.android.widgets.ShadedWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableSignatureWidget;

public abstract class doFormsTableLayout extends TableLayout
{
    /**
     * Per-column pixel widths, overwritten in place by setColumnWidths; a 0 marks a hidden or
     * empty column, which the right-border search skips.
     */
    public int[] columnWidths = null;
    
    /**
     * Per-column weights out of totalWeight; a column that has a weight gets its width from the
     * layout width instead of from its caption.
     */
    public float[] columnWeights = null;
    
    /**
     * When true, every visible column is given the widest computed column width.
     */
    public boolean equallySpaceColumns = true;
    
    /**
     * When true and the columns add up to less than the layout width, cells are stretched
     * proportionally to fill it.
     */
    public boolean fitToWidth = true;
    
    public final float totalWeight = 100;
    
    public FormIndex formIndex;
    
    /**
     * Chooses which cells isShaded marks; by default rows 0, 2, 4 and so on.
     */
    public ShadedType shadedType = ShadedType.EVR_OTHER_ROW;
    
    /**
     * Multiplier on the layout width, applied only to weighted columns.
     */
    public float adjustWidth = 1;
    
    /**
     * Header captions by column index, read as Strings for every visible unweighted column, so
     * such columns need an entry here.
     */
    public ArrayList captionTexts = new ArrayList();
    
    public FormEntryModel formController;
    
    public String formPath;
    
    public QuestionView.OnQuestionViewChangeListener questionViewListener;
    
    /**
     * Walks forward from formIndex and returns the first index the form model reports as a
     * new-repeat prompt, or null if the walk leaves the form or an error is caught.
     */
    public FormIndex getAddNewFormIndex()
    {
        FormIndex ret = null;
        try
        {
            // Passes on repeat groups that have no instance yet.
            FormDef.IncrementCondition condition = new FormDef.IncrementCondition()
            {
                @Override
                public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef def)
                {
                    // An empty index vector is the form root, which never passes.
                    int currentChild = indexes.size() - 1;
                    if (currentChild == -1 || elements.elementAt(currentChild) instanceof GroupDef)
                    {
                        if (currentChild >= 0 && ((GroupDef) elements.elementAt(currentChild)).getRepeat())
                        {
                            TreeReference ref = def.getChildInstanceRef(elements, multiplicities);
                            TreeElement element = def.getInstance().resolveReference(ref);
                            // A repeat with no instance node at these multiplicities is where the
                            // model offers to add a new one.
                            if (element == null)
                            {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            
            FormIndex index = formIndex;
            // Each step asks the form definition to advance under the condition; the result is
            // kept only if the model reports a new-repeat prompt there.
            do
            {
                index = formController.formDef.incrementIndexByCondition(index, condition);
                // new repeat prompt
                if (formController.getElementType(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT)
                {
                    ret = index;
                    break;
                }
            }
            while (index.isInForm());
        }
        catch (OutOfMemoryError oom)
        {
            // Errors here are logged and swallowed, so the caller sees null as if no prompt
            // existed.
            Log.i("doFormsTableLayout", "getAddNewFormIndex OutOfMemoryError");
        }
        catch (StackOverflowError oom)
        {
            oom.printStackTrace();
            Log.i("doFormsTableLayout", "getAddNewFormIndex StackOverflowError");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        Log.i("doFormsTableLayout", "getAddNewFormIndex ret: " + ret);
        return ret;
    }
    
    /**
     * Resolves a form index to its node in the live instance; whether a node exists depends on the
     * instance.
     */
    public final TreeElement getTreeElement(FormIndex index)
    {
        TreeReference treeReference = this.formController.formDef.getChildInstanceRef(index);
        return formController.formDef.getInstance().resolveReference(treeReference);
    }
    
    /**
     * Returns formIndex itself when it already points at te; otherwise steps forward with
     * ElementMatchCondition until a repeat or question event, giving null when the form ends or an
     * error is caught.
     */
    public final FormIndex findFormIndexByTreeElement(final TreeElement te)
    {
        FormIndex ret = null;
        try
        {
            FormDef.IncrementCondition condition = new ElementMatchCondition(this, te);
            // The loop below tests only indexes it has stepped to, so the starting index is
            // checked here first.
            if (this.getTreeElement(this.formIndex) == te)
            {
                Log.i("doFormsTableLayout", "findFormIndexByTreeElement ret: null");
                return this.formIndex;
            }
            else
            {
                FormIndex index = this.formIndex;
                do
                {
                    // Stops only on repeat or question events, the two kinds ElementMatchCondition
                    // can pass.
                    index = formController.formDef.incrementIndexByCondition(index, condition);
                    // repeat or question element
                    if (formController.getElementType(index) == FormEntryController.EVENT_REPEAT || formController.getElementType(index) == FormEntryController.EVENT_QUESTION)
                    {
                        ret = index;
                        break;
                    }
                }
                while (index.isInForm());
            }
        }
        catch (OutOfMemoryError oom)
        {
            Log.i("doFormsTableLayout", "findFormIndexByTreeElement OutOfMemoryError");
        }
        catch (StackOverflowError oom)
        {
            oom.printStackTrace();
            Log.i("doFormsTableLayout", "findFormIndexByTreeElement StackOverflowError");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        Log.i("doFormsTableLayout", "findFormIndexByTreeElement ret: " + ret);
        return ret;
    }
    
    /**
     * Shading by grid position for each ShadedType; any other type shades nothing. Example:
     * EVR_OTHER_ROW shades rows 0, 2 and 4, TOP_ROW only row 0, FIRST_COL only column 0.
     */
    public boolean isShaded(int row, int col)
    {
        if (this.shadedType == ShadedType.TOP_ROW)
        {
            return row == 0;
        }
        else if (this.shadedType == ShadedType.EVR_OTHER_ROW)
        {
            return (row % 2) == 0;
        }
        else if (this.shadedType == ShadedType.FIRST_COL)
        {
            return col == 0;
        }
        else if (this.shadedType == ShadedType.EVR_OTHER_COL)
        {
            return (col % 2) == 0;
        }
        
        return false;
    }
    
    /**
     * Returns -1 for unshaded cells. For shaded ones, the prompt's row color is used for body rows
     * and its heading color for header or column cells when the prompt enables them. Otherwise the
     * resource shading color applies for forms with no version, an empty version or "3.0", and -1
     * for any other version.
     */
    public int getFillColor(int row, int col)
    {
        if (isShaded(row, col))
        {
            String formVersion = formController.formDef.getInstance().formVersion;
            int color = -1;
            if (formVersion == null || formVersion.equals("") || formVersion.equals("3.0"))
            {
                color = this.getContext().getResources().getColor(R.color.shading_fill_color);
            }
            // The prompt of the group at formIndex carries the table's color settings, so
            // formIndex must point at that group.
            FormEntryPrompt p = formController.getElement(formIndex).toEntryPrompt();
            if (isShadedRow(row) && p.isShadedRow(getContext()))
            {
                return p.getRowBackgroundColor(getContext());
            }
            else if (isShadedBorder(row, col) && p.isShadedHeading(getContext()))
            {
                return p.getHeadingColor(getContext());
            }
            return color;
        }
        return -1;
    }
    
    /**
     * Heading text uses the prompt's text color only when shaded headings are on, and black
     * otherwise.
     */
    public int getHeadingTextColor()
    {
        FormEntryPrompt p = formController.getElement(formIndex).toEntryPrompt();
        return p.isShadedHeading(getContext()) ? p.getTextColor(getContext()) : Color.BLACK;
    }
    
    /**
     * Follows the same row-versus-heading choice as getFillColor so the text matches the fill
     * behind it.
     */
    public ColorStateList getShadedTextColor(int row, int col)
    {
        FormEntryPrompt p = formController.getElement(formIndex).toEntryPrompt();
        if (isShadedRow(row) && p.isShadedRow(getContext()))
        {
            return p.getRowTextColorList(getContext(), false);
        }
        else if (isShadedBorder(row, col) && p.isShadedHeading(getContext()))
        {
            return p.getHeadingTextColor(getContext(), false);
        }
        else
        {
            // A negated attribute matches the not-enabled state, so disabled text uses the
            // resource color and enabled text black.
            int[][] state = { { -android.R.attr.state_enabled }, { android.R.attr.state_enabled } };
            int[] clrsEnabled = { this.getContext().getResources().getColor(R.color.shading_disable_text_color), Color.BLACK };
            return new ColorStateList(state, clrsEnabled);
        }
    }
    
    /**
     * True for every row below the header under row-based shading, whether or not isShaded marks
     * that row.
     */
    public final boolean isShadedRow(int row)
    {
        if (row > 0)
        {
            if (this.shadedType == ShadedType.TOP_ROW || this.shadedType == ShadedType.EVR_OTHER_ROW)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True for the header row under row-based shading, for column 0 under FIRST_COL, and for every
     * cell under EVR_OTHER_COL.
     */
    public final boolean isShadedBorder(int row, int col)
    {
        if (row == 0)
        {
            if (this.shadedType == ShadedType.TOP_ROW || this.shadedType == ShadedType.EVR_OTHER_ROW)
            {
                return true;
            }
        }
        if ((col == 0 && this.shadedType == ShadedType.FIRST_COL) || this.shadedType == ShadedType.EVR_OTHER_COL)
        {
            return true;
        }
        return false;
    }
    
    public FormIndex getFormIndex()
    {
        return this.formIndex;
    }
    
    public void setFormIndex(FormIndex index)
    {
        this.formIndex = index;
    }
    
    public doFormsTableLayout(Context context)
    {
        super(context);
    }
    
    public doFormsTableLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setRowMinHeight(TableRow row)
    {
        row.setMinimumHeight((int) getResources().getDimension(R.dimen.table_row_min_height));
    }
    
    /**
     * Gives each cell of the selected visible rows a ShadingShape2 background and widens its
     * padding by the border width so content stays clear of the lines. ALL styles every visible
     * row, ABOVE only the first visible row and BELOW only the last. Every cell gets a left
     * border; top, right and bottom borders and the fill are added by style and position.
     */
    public void setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle borderStyle)
    {
        Log.i("doFormsTableLayout", "setTableBackgroundDrawable " + borderStyle);
        float borderWidth = this.getResources().getDimension(R.dimen.shading_border_width);
        int[] states = {};
        
        // The visible rows are counted first so the last visible row can be recognized during the
        // second pass.
        int visibleRowCount = 0;
        for (int row = 0; row < getChildCount(); row++)
        {
            TableRow tableRow = (TableRow) getChildAt(row);
            if (tableRow.getVisibility() == VISIBLE)
            {
                visibleRowCount++;
            }
        }
        // visibleRow counts only shown rows, so stripes alternate over what is visible and hidden
        // rows don't shift them.
        int visibleRow = -1;
        for (int row = 0; row < getChildCount(); row++)
        {
            TableRow tableRow = (TableRow) getChildAt(row);
            if (tableRow.getVisibility() == VISIBLE)
            {
                visibleRow++;
            }
            else
            {
                continue;
            }
            if (borderStyle.equals(FixedTableQuesionView.BorderStyle.ABOVE) && visibleRow > 0)
            {
                // Under ABOVE, every row after the first visible one is left alone.
                break;
            }
            if (borderStyle.equals(FixedTableQuesionView.BorderStyle.BELOW) && visibleRow < visibleRowCount - 1)
            {
                continue;
            }
            // A transparent row background lets the per-cell shapes show.
            tableRow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            for (int col = 0; col < tableRow.getChildCount(); col++)
            {
                // Left borders on every cell plus a right border only on the last cell means
                // neighbouring cells share one line.
                int iTopDefault = (int) borderWidth;
                int itop = iTopDefault;
                int ileft = (int) borderWidth;
                int iright = 0;
                int ibottom = 0;
                EnumSet<ShadingShape.FillStyle> fillStyles = EnumSet.of(ShadingShape.FillStyle.BORDER_LEFT);
                
                if (borderStyle.equals(FixedTableQuesionView.BorderStyle.ALL))
                {
                    fillStyles.add(ShadingShape.FillStyle.BORDER_TOP);
                }
                if (borderStyle.equals(FixedTableQuesionView.BorderStyle.BELOW) && visibleRow == visibleRowCount - 1)
                {
                    fillStyles.add(ShadingShape.FillStyle.BORDER_TOP);
                }
                // The right border only goes on the last cell that has a visible, non-empty column.
                boolean lastColumn = true;
                // Example: with widths {120, 0, 80} and all cells visible, columns 0 and 1 both
                // find column 2 at 80 px and get no right border, and column 2 has nothing after
                // it and gets one.
                for (int remainingCol = col + 1; remainingCol < tableRow.getChildCount(); remainingCol++)
                {
                    View nextCell = tableRow.getChildAt(remainingCol);
                    if (remainingCol < this.columnWidths.length && this.columnWidths[remainingCol] > 0 && nextCell.getVisibility() == VISIBLE)
                    {
                        iright = 0;
                        lastColumn = false;
                        break;
                    }
                }
                if (lastColumn)
                {
                    fillStyles.add(ShadingShape.FillStyle.BORDER_RIGHT);
                    iright = (int) borderWidth;
                }
                // Only ALL closes the table with a bottom border, on its last visible row.
                if ((visibleRow == visibleRowCount - 1) && (borderStyle.equals(FixedTableQuesionView.BorderStyle.ALL)))
                {
                    fillStyles.add(ShadingShape.FillStyle.BORDER_BOTTOM);
                    ibottom = (int) borderWidth;
                }
                
                View cell = tableRow.getChildAt(col);
                // The visible-row index, not the child index, drives the fill so hidden rows don't
                // shift the stripes.
                int fillColor = this.getFillColor(visibleRow, col);
                if (!isShaded(visibleRow, col))
                {
                    fillStyles.remove(ShadingShape.FillStyle.FILL);
                }
                else
                {
                    fillStyles.add(ShadingShape.FillStyle.FILL);
                }
                if (cell != null)
                {
                    ShadingShape2 shape = new ShadingShape2(fillColor, getContext().getResources().getColor(R.color.table_grid_line_color), borderWidth, fillStyles);
                    cell.setBackgroundDrawable(new ShapeDrawable(shape));
                    // Top padding is added only where a top border is drawn; otherwise it is 0.
                    if (fillStyles.contains(ShadingShape.FillStyle.BORDER_ALL) || fillStyles.contains(ShadingShape.FillStyle.BORDER_TOP))
                    {
                        itop = iTopDefault;
                    }
                    else
                    {
                        itop = 0;
                    }
                    // TextViews first get the table text padding and then the border insets on top
                    // of it; other views get the insets alone.
                    if (cell instanceof TextView)
                    {
                        TextView textView = (TextView) cell;
                        StringWidget.setTablePadding(getContext(), textView);
                        cell.setPadding(cell.getPaddingLeft() + ileft, cell.getPaddingTop() + itop, cell.getPaddingRight() + iright, cell.getPaddingBottom() + ibottom);
                    }
                    else
                    {
                        cell.setPadding(ileft, itop, iright, ibottom);
                    }
                    
                    if (cell instanceof QuestionView)
                    {
                        QuestionView textView = (QuestionView) cell;
                        AnswerWidget ans = (AnswerWidget) textView.getWidgetClass();
                        // Question cells not in table mode and not image, signature or geopoint
                        // widgets get a state list with a thicker answer-colored border when
                        // selected and the plain shape otherwise.
                        if (!textView.tableMode && !(ans instanceof TableImageWidget) && !(ans instanceof TableSignatureWidget) && !(ans instanceof org.raltalor.collect.android.widgets.GeoPointWidget))
                        {
                            StateListDrawable stateList = new StateListDrawable();
                            FormEntryPrompt p = this.formController.getQuestionPrompt(textView.getFormIndex());
                            {
                                int[] state_selected = new int[] { android.R.attr.state_selected };
                                ShadingShape shape2 = new ShadingShape(fillColor, getContext().getResources().getColor(R.color.table_grid_line_color), p.getBorderAnswerColor(getContext()), borderWidth, fillStyles, borderWidth * 1.5f);
                                stateList.addState(state_selected, new ShapeDrawable(shape2));
                            }
                            {
                                ShadingShape2 defaultShape = new ShadingShape2(fillColor, getContext().getResources().getColor(R.color.table_grid_line_color), borderWidth, fillStyles);
                                // The empty state set matches any state, so it is added after the
                                // selected state, which would never be reached otherwise.
                                stateList.addState(states, new ShapeDrawable(defaultShape));
                            }
                            // Padding is saved before and restored after the background swap so
                            // the border insets set above are kept.
                            int paddingLeft = cell.getPaddingLeft();
                            int paddingTop = cell.getPaddingTop();
                            int paddingRight = cell.getPaddingRight();
                            int paddingBottom = cell.getPaddingBottom();
                            cell.setBackgroundDrawable(stateList);
                            cell.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        }
                        // Widgets that draw their own text get a color matching the cell: the
                        // shaded list for shaded cells, else disabled color or black.
                        if (ans instanceof ShadedWidget)
                        {
                            if (isShaded(visibleRow, col))
                            {
                                ((ShadedWidget) ans).setShadedTextColor(getShadedTextColor(visibleRow, col));
                            }
                            else
                            {
                                int[][] state = { { -android.R.attr.state_enabled }, { android.R.attr.state_enabled } };
                                int[] clrsEnabled = new int[] { this.getContext().getResources().getColor(R.color.shading_disable_text_color), Color.BLACK };
                                ((ShadedWidget) ans).setShadedTextColor(new ColorStateList(state, clrsEnabled));
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Visibility comes from the header row (child 0); an empty table, or a column past that row's
     * cell count, counts as visible.
     */
    public final boolean isColumnVisible(int column)
    {
        if (getChildAt(0) != null)
        {
            TableRow row = (TableRow) getChildAt(0);
            if (row != null && row.getChildCount() > column)
            {
                return row.getChildAt(column).getVisibility() == View.VISIBLE ? true : false;
            }
        }
        return true;
    }
    
    public int getLayoutWidth()
    {
        // The context must be an Activity for the display lookup.
        Activity act = (Activity) getContext();
        int width = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
        // Example: a 1080 px display with container padding 16 + 16 and table padding 8 + 8 gives
        // 1080 - 32 - 16 = 1032.
        width = act.getWindowManager().getDefaultDisplay().getWidth() - width - this.getPaddingLeft() - this.getPaddingRight();
        Log.i("doFormsTableLayout", "getLayoutWidth " + width);
        return width;
    }
    
    /**
     * Measures the view unconstrained, subtracts its padding and adds a border width on each side,
     * rounded. Example: measured 140, padding 10 + 10, border 1 gives 120 + 2 = 122.
     */
    public final int getBoundWidth(TextView question)
    {
        float borderWidth = getResources().getDimension(R.dimen.shading_border_width);
        String text = question.getText().toString();
        question.measure(0, 0);
        // Multi-line text is measured a second time and both widths are logged; the result uses
        // the second measurement.
        if (text.contains("\n"))
        {
            int mW = question.getMeasuredWidth();
            question.measure(0, 0);
            Log.i("doFormsTableLayout", "getBoundWidthNew " + mW + ">>" + question.getMeasuredWidth());
        }
        int newWidth = question.getMeasuredWidth() - question.getPaddingLeft() - question.getPaddingRight();
        Log.i("doFormsTableLayout", "getBoundWidthNew " + text + ", " + newWidth + ", L:" + question.getPaddingLeft() + ", R:" + question.getPaddingRight());
        int w = Math.round(newWidth + borderWidth * 2);
        return w;
    }
    
    public TextView createHeaderCell(int row, int col, String caption)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this table for layout params but not attached; the caller decides where
        // the cell goes.
        TextView cell = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, this, false);
        cell.setTextAppearance(getContext(), R.style.TabletQuestionText);
        if (isShaded(row, col))
        {
            cell.setTextColor(getHeadingTextColor());
        }
        cell.setText(AppUtils.instance.toDisplayText(caption));
        cell.setBackgroundDrawable(new ShapeStateListDrawable(getContext()));
        
        StringWidget.setTablePadding(getContext(), cell);
        
        return cell;
    }
    
    /**
     * Builds the question cell with this table's form path and listener. Action widgets lose their
     * question text, and their button is centred with twice the image-button margin on every side.
     */
    public final QuestionView createQuestionView(FormEntryPrompt prompt)
    {
        QuestionView questionView = new QuestionView(getContext(), prompt, formPath, questionViewListener);
        AnswerWidget widget = (AnswerWidget) questionView.getWidgetClass();
        if (widget instanceof ActionWidget)
        {
            // Hide the question text and center the action button inside the cell.
            questionView.findViewById(R.id.question_container2).setVisibility(View.GONE);
            float margin = getContext().getResources().getDimension(R.dimen.table_image_button_margin) * 2.0F;
            LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) ((Button) questionView.findViewById(R.id.action_button)).getLayoutParams();
            int marginPx = (int) margin;
            buttonLayoutParams.topMargin = marginPx;
            buttonLayoutParams.leftMargin = marginPx;
            buttonLayoutParams.rightMargin = marginPx;
            buttonLayoutParams.bottomMargin = marginPx;
            buttonLayoutParams.gravity = Gravity.CENTER;
        }
        // The tag ties the view to its prompt's data node.
        questionView.setTag(prompt.mTreeElement);
        return questionView;
    }
    
    /**
     * Computes columnWidths in place, then applies them. Each column gets a weighted share of the
     * layout width or its caption's measured width capped at the layout width. Without weights,
     * columns of row 1 are widened to special widgets' minimum widths. Columns may then be
     * equalized, and finally every cell's TableRow layout params are set, stretched to fill the
     * width when fitToWidth allows.
     */
    public void setColumnWidths()
    {
        int newWidth = getLayoutWidth();
        Log.i("doFormsTableLayout", "setColumnWidth " + (this.formIndex != null ? this.formIndex.getReference() : "null") + ", bEquallySpaceColumns: " + equallySpaceColumns + ", newWidth: " + newWidth + ", isUseColumnWeight:" + (columnWeights != null && columnWeights.length > 0) + ", mAdjustWidth:" + adjustWidth + ", isFitToWidth:" + this.fitToWidth);
        int[] widths = this.columnWidths;
        int totalColWidth = 0;
        
        int maxWidth = 0;
        float shadingPadding = this.getContext().getResources().getDimension(R.dimen.shading_padding);
        
        for (int i = 0; i < widths.length; i++)
        {
            // Weights apply column by column, so a shorter weight array leaves the trailing
            // columns sized by caption.
            boolean isUseColumnWeight = columnWeights != null && columnWeights.length > i ? true : false;
            if (isUseColumnWeight)
            {
                if (isColumnVisible(i))
                {
                    float weight = columnWeights != null && columnWeights.length > i ? columnWeights[i] : 100;
                    if (AppConstants.isOffline)
                    {
                        Log.i("doFormsTableLayout", "getColumWeight " + weight);
                    }
                    // Example: layout width 1000, adjustWidth 1 and weight 25 give 1000 * 1 * 25 /
                    // 100 = 250 px.
                    widths[i] = (int) (getLayoutWidth() * adjustWidth * weight / totalWeight);
                    // A weight too small to yield one pixel, or a negative one, leaves the column
                    // at 0.
                    if (widths[i] < 1)
                    {
                        Log.i("doFormsTableLayout", "getColumnWidthByWeight REPLACE : " + widths[i] + " with 0 ");
                        widths[i] = 0;
                    }
                    Log.i("doFormsTableLayout", "getColumnWidthByWeight  " + widths[i]);
                    totalColWidth += widths[i];
                    maxWidth = Math.max(widths[i], maxWidth);
                }
                else
                {
                    Log.i("doFormsTableLayout", "setColumnWidth invisible [" + i + "]");
                    widths[i] = 0;
                }
            }
            else
            {
                if (!isColumnVisible(i))
                {
                    Log.i("doFormsTableLayout", "setColumnWidth invisible [" + i + "]");
                    widths[i] = 0;
                    continue;
                }
                // A throwaway header cell is built only to measure the caption, and shading
                // padding is added on both sides.
                String captionText = (String) captionTexts.get(i);
                TextView headerCell = createHeaderCell(0, 0, captionText);
                int boundWidth = getBoundWidth(headerCell) + (int) (2 * shadingPadding);
                Log.i("doFormsTableLayout", "setColumnWidth captionText: " + captionText + ", boundWidth: " + boundWidth);
                if (boundWidth < newWidth)
                {
                    widths[i] = boundWidth;
                }
                else
                {
                    widths[i] = newWidth;
                }
                totalColWidth += widths[i];
                maxWidth = Math.max(widths[i], maxWidth);
            }
        }

        // Row 1 is the first row below the header; its cells are matched to columns by child
        // position.
        if ((columnWeights == null || columnWeights.length <= 0) && getChildAt(1) != null)
        {
            // Go through all the fields in the 2nd row, if they are special
            // width question types, adjust the column width.
            TableRow tr = (TableRow) getChildAt(1);
            for (int i = 0; i < tr.getChildCount(); i++)
            {
                View v = tr.getChildAt(i);
                if (!((v.getVisibility() == VISIBLE) && (v instanceof QuestionView)))
                    continue;
                QuestionView questionView = (QuestionView) v;
                if (questionView.getWidgetClass() instanceof MinimumWidthProvider)
                {
                    int width = ((MinimumWidthProvider) questionView.getWidgetClass()).getMinimumWidth();
                    int nOldWidth = widths[i];
                    widths[i] = Math.max(nOldWidth, width);
                    // The total grows by only the widening, so it stays the sum of the widths.
                    int nDelta = widths[i] - nOldWidth;
                    totalColWidth += nDelta;
                    maxWidth = Math.max(widths[i], maxWidth);
                    Log.i("doFormsTableLayout", "setColumnWidth special[" + i + "]: " + widths[i]);
                }
            }
        }

        // The total is rebuilt because every visible column now takes maxWidth, and hidden ones
        // keep their 0.
        if (this.equallySpaceColumns)
        {
            totalColWidth = 0;
            for (int i = 0; i < widths.length; i++)
            {
                if (isColumnVisible(i))
                {
                    widths[i] = maxWidth;
                    totalColWidth += widths[i];
                }
            }
        }

        String strColumnWidths = "";
        for (int i = 0; i < widths.length; i++)
        {
            strColumnWidths = strColumnWidths + widths[i] + ",";
        }
        Log.i("doFormsTableLayout", "setColumnWidth totalColWidth: " + totalColWidth + ", maxWidth: " + maxWidth + ", mColumnWidths: " + strColumnWidths);

        for (int i = 0; i < this.getChildCount(); i++)
        {
            TableRow row = (TableRow) this.getChildAt(i);
            int colWidth = 0;
            for (int j = 0; j < row.getChildCount(); j++)
            {
                View child = row.getChildAt(j);
                if (child != null)
                {
                    android.widget.TableRow.LayoutParams childLayoutParams = (android.widget.TableRow.LayoutParams) child.getLayoutParams();
                    // Stretching runs only when there is something to scale and the columns fall
                    // short of the layout width; otherwise cells take their computed widths as
                    // they are.
                    if (this.fitToWidth && totalColWidth > 0 && (totalColWidth < newWidth))
                    {
                        // "Over-value" all the columns to force the width to
                        // fit...
                        float percent = this.columnWidths[j] * newWidth / totalColWidth;
                        if (j == this.columnWidths.length - 1)
                        {
                            childLayoutParams.width = newWidth - colWidth;
                        }
                        else
                        {
                            childLayoutParams.width = Float.valueOf(percent).intValue();
                            colWidth += childLayoutParams.width;
                        }
                    }
                    else
                    {
                        childLayoutParams.width = this.columnWidths[j];
                    }
                    child.setLayoutParams(childLayoutParams);
                }
            }
        }
    }
    
    /**
     * Widths are recomputed after a configuration change such as rotation, since getLayoutWidth
     * reads the current display width; hidden tables are skipped.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.i("doFormsTableLayout", "onConfigurationChanged newConfig:" + newConfig);
        if (this.getVisibility() == View.VISIBLE)
        {
            this.setColumnWidths();
        }
    }
}
