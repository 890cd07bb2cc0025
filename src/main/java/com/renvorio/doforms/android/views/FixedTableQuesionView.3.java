package com.renvorio.doforms.android.views;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.utilities.TextUtils2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.views.b_2;
import org.raltalor.collect.android.widgets.Y_2;
import org.raltalor.collect.android.widgets.q_2;

public final class FixedTableQuesionView extends b_2 implements
        FormElementWidget
{
    public final Hashtable<FormIndex, TableTextView> cellViews = new Hashtable<FormIndex, TableTextView>();
    public final Hashtable<FormIndex, q_2> questionViews = new Hashtable<FormIndex, q_2>();
    public FormIndex formIndex;
    public final Context context;
    public ScoreCardView$OnScoreCardChangeListener changeListener3;

    public boolean sequenceColumnDisplay;
    public boolean rowCountDisplay;
    public boolean[] columnVisible;
    public float[] columnWeights;
    public int currentCellWidth;
    public float totalWeight;
    public int[] columnWidths;
    public int cellPadding;
    public FormNode cachedElements;
    public final Hashtable<FormIndex, View> cellIndexMap;
    public c_2 formController;
    public int columnCount2;
    public int captionHeight;
    public boolean captionVertical;
    public boolean alternateShading;
    public int leadingColumnCount;

    public final String getDisplayValue(d_2 format)
    {
        String display = format.z();
        TreeElement q = format.e;

        if (q.bCalculate)
        {
            BigDecimal number = null;
            if (format.B() instanceof BigDecimalData)
                number = (BigDecimal) ((BigDecimalData) format.B()).getValue();
            else if (format.B() instanceof LongData)
                number = new BigDecimal(
                        ((Long) ((LongData) format.B()).getValue())
                                .longValue());
            else if ((format.B() instanceof DateData)
                    || (format.B() instanceof DateTimeData)
                    || (format.B() instanceof TimeData))
                display = DateUtils.formatDateTime(this.context, format);
            else if (format.B() instanceof StringData)
                try
                {
                    // A 100-digit precision context keeps long numeric strings from a calculation
                    // from being rounded at parse time. Rounding to the configured decimal places
                    // happens later.
                    MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);

                    // A non-numeric string throws here and goes to the catch, leaving number null.
                    number = new BigDecimal(display, mc);
                }
                catch (Exception e)
                {
                    // Not a number: try to show it as a time or a date-time
                    if (DateUtils.split(format.z(), ":", false).size() != 2)
                    {
                        // A value that splits into exactly two parts on ":" is shown unchanged.
                        // Anything else is tried first as a time, then as a date-time.
                        String format_s = "";
                        Date t = DateUtils.parseTime(format.z());
                        if (t != null)
                        {
                            // Non-military times get a 12-hour pattern with an AM/PM marker, e.g.
                            // "02:05:00 PM". Military times use the 24-hour pattern, e.g.
                            // "14:05:00".
                            if (!q.isMilitaryTime())
                                format_s = "hh:mm:ss aa";
                            else {
                                format_s = "HH:mm:ss";
                            }
                            display = TextUtils2.formatDate(t, new SimpleDateFormat(
                                    format_s));
                        }
                        else
                        {
                            Date dt = DateUtils.parseDateTime(format.z());
                            if (dt != null)
                            {
                                String format_sdt = DateUtils.formatDateTime(
                                        this.context, format);
                                display = TextUtils2.formatDate(dt,
                                        new SimpleDateFormat(format_sdt));
                            }
                        }
                    }
                }

            if (number != null)
            {
                if (q.isShowAsHM())
                {
                    display = DateUtils.formatHourAsHM(number);
                }
                else if (q.isShowAsHMS())
                {
                    display = DateUtils.formatHourAsHMS(number);
                }
                else
                {
                    // Locale.ENGLISH always gives "." as the decimal separator whatever the device
                    // locale. With grouping off, 12345.6 prints as "12345.6", not "12,345.6".
                    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
                    numberFormat.setMaximumFractionDigits(q.decPlace);
                    // With decPlace 2, 3.14159 becomes "3.14" and 3 becomes "3.00". When
                    // isDecPlaceNull() holds, the minimum is 0, so 3 stays "3".
                    numberFormat.setMinimumFractionDigits(q.isDecPlaceNull() ? 0 : q.decPlace);
                    numberFormat.setGroupingUsed(false);
                    if (q.isRoundDown())
                    {
                        // DOWN truncates toward zero instead of rounding: 2.349 with 2 places
                        // gives "2.34" rather than "2.35".
                        numberFormat.setRoundingMode(RoundingMode.DOWN);
                    }
                    display = numberFormat.format(number);
                }
            }
        }
        // This runs after the calculate block, so for these data types it replaces any display
        // computed above.
        if ((q.dataType == 4) || (q.dataType == 6)
                || (q.dataType == 5))
            display = DateUtils.formatDateTime(this.context, format);

        // Only non-blank displays get the currency treatment. Blank values fall through unchanged.
        if ((q.bUseCurrentcySymbol) && (display != null)
                && (!display.trim().equals("")))
        {
            if (q.dataType == 3)
            {
                // This formats the raw value again, so any decimal places applied above are
                // replaced. The pattern gives 2 to 6 decimals with grouping, e.g. 1234.5 becomes
                // "1,234.50". The separators come from the default locale.
                display = (format.B() != null) ? new DecimalFormat(
                        "#,###,##0.00####").format(format.B().getValue())
                        : display;
            }
            else if (q.dataType == 2)
            {
                // No fraction digits are allowed, so 1234567.8 becomes "1,234,568".
                display = (format.B() != null) ? new DecimalFormat(
                        "#,###,###").format(format.B().getValue())
                        : display;
            }

            display = android.device.a.k(
                    new StringBuilder(), q.currentcySymbol, display);
            return display;
        }

        return display;
    }

    /**
     * Returns one value per caption row: the largest measured caption extent in that row,
     * including padding on both sides.
     */
    public final int[] getMaxHeightForVerticalCaption(FormNode tableNode,
            c_2 model)
    {
        FormNode headerNode = tableNode.getChild(0);
        // The row count is rounded up, e.g. 7 captions in 3 columns give 3 rows. columnCount2 must
        // be non-zero.
        int rowCount = headerNode.children.size() / this.columnCount2;

        Y_2 labelWidget = null;

        int remainder = headerNode.children.size() % this.columnCount2;
        if (remainder != 0)
        {
            rowCount++;
        }
        int[] result = new int[rowCount];

        float padding = getContext().getResources().getDimension(
                R.dimen.shading_padding);
        int j = 0;
        int row = 0;
        int columnInRow = 1;
        while (true)
        {
            if (j >= headerNode.children.size())
            {
                break;
            }
            FormNode cellNode = headerNode.getChild(j);
            FormIndex cellIndex = cellNode.formIndex;
            if (cellIndex != null)
            {
                d_2 prompt = model.l(cellIndex);
                if (labelWidget == null)
                {
                    // One label widget is created on first use and reused to measure every
                    // caption.
                    labelWidget = new Y_2(getContext(), prompt, this);
                    setLabelTextAppearance(labelWidget);
                }
                String str = prompt.d();
                str = AppUtils.formatLabel(str);
                if (prompt.e.required)
                {
                    // The asterisk is added before measuring, so required captions are sized with
                    // it.
                    str = android.device.a.f(str,
                            "<font color=\"red\">*</font>");
                }
                TextView labelView = (TextView) labelWidget
                        .findViewById(R.id.label_question_text);

                // "&nbsp;" is swapped for two spaces before the HTML is parsed, so the measured
                // text matches plain spacing.
                labelView.setText(AppUtils.fromHtml(str.replace("&nbsp;", "  ")));
                float captionWidth = 2.0F * padding
                        + VerticalTextView.getApproxWidth(labelView,
                                getBoundWidth(labelView), this.captionHeight);

                result[row] = ((int) Math.max(result[row], captionWidth));
            }
            // Captions are laid out columnCount2 per row
            if (columnInRow == this.columnCount2)
            {
                columnInRow = 1;
                row++;
            }
            else
            {
                columnInRow += 1;
            }
            j++;
        }
        Log.i("FixedTableQuesionView", "getMaxHeightForVerticalCaption ret:"
                + Arrays.toString(result));
        return result;
    }

    public final q_2 findWidget(FormIndex index)
    {
        q_2 widget = null;
        // Keys are compared with equals in a linear scan. Returns null when no key matches.
        Enumeration<FormIndex> keys = this.questionViews.keys();
        while (keys.hasMoreElements())
        {
            FormIndex key = keys.nextElement();
            if (!key.equals(index))
                continue;
            widget = this.questionViews.get(key);
            break;
        }
        return widget;
    }

    /**
     * Returns the row's "sequence" attribute, or 0 when there is no such attribute or the first
     * cell after the leading columns is not a b_2.
     */
    public final int getRowSequence(TableRow tableRow)
    {
        int result = 0;
        int columnCount = 0;
        columnCount += this.leadingColumnCount;
        View firstCell = tableRow.getChildAt(columnCount);
        if ((firstCell instanceof b_2))
        {
            b_2 cellView = (b_2) firstCell;
            TreeReference ref1 = cellView.getFormIndex().getReference();
            // The parent of the cell's reference is the row's instance node, which carries the
            // attribute.
            TreeReference p1 = ref1.getParentRef();
            TreeReference p = p1;
            TreeElement parent = this.formController.a.getInstance()
                    .resolveReference(p);
            String sequence = parent.getAttributeValue(null, "sequence");
            // A non-numeric attribute throws NumberFormatException here.
            if (sequence != null)
                result = Integer.valueOf(sequence);
        }
        return result;
    }

    public final int getCellBackgroundColor(int rowIndex, int colIndex)
    {
        // -1 is returned for unshaded cells.
        int result = -1;
        if (isCellShaded(rowIndex, colIndex))
        {
            if (isLegacyFormVersion())
            {
                result = getContext().getResources().getColor(R.color.shading_fill_color);
            }
            d_2 sp = this.formController.c(this.formIndex).m();
            // Row 0 and the other rows are checked by separate conditions. When one holds, its
            // colour overrides the legacy fill.
            if ((rowIndex > 0) && (sp.S0(getContext())))
            {
                result = sp.l0(getContext());
            }
            else if ((rowIndex == 0) && (sp.R0(getContext())))
            {
                result = sp.S(getContext());
            }
        }
        return result;
    }

    public final View getViewForIndex(FormIndex index)
    {
        View view = null;
        Enumeration<FormIndex> keys = this.cellIndexMap.keys();
        while (keys.hasMoreElements())
        {
            FormIndex key = keys.nextElement();
            if (!key.equals(index))
                continue;
            view = this.cellIndexMap.get(key);
            break;
        }
        return view;
    }

    public final TableTextView getTextViewForIndex(FormIndex index)
    {
        TableTextView textView = null;
        Enumeration<FormIndex> keys = this.cellViews.keys();
        while (keys.hasMoreElements())
        {
            FormIndex key = keys.nextElement();
            if (!key.equals(index))
                continue;
            textView = this.cellViews.get(key);
            break;
        }
        return textView;
    }

    /**
     * Returns true unless both trees have the same shape and the same cell references or names. A
     * count mismatch or any exception, such as no cached tree, counts as changed.
     */
    public final boolean hasRepeatableSummaryChanged(FormNode newElements)
    {
        boolean bRet = true;
        String sMsg = "";
        try
        {
            FormNode oldElements = this.cachedElements;
            int oldCount = oldElements.children.size();
            int newCount = newElements.children.size();

            if (oldCount != newCount)
            {
                sMsg = " parent children count: "
                        + oldElements.children.size() + " vs "
                        + newElements.children.size();
            }
            else
            {
                boolean bChanged = false;
                for (int i = 0; i < newElements.children.size(); i++)
                {
                    FormNode oldChild = oldElements.getChild(i);
                    FormNode newChild = newElements.getChild(i);
                    // Leaf children are not compared. Only the cells under non-leaf children are.
                    if (!newChild.isLeaf())
                    {
                        if (oldChild.children.size() != newChild.children.size())
                        {
                            sMsg = "child [" + i + "] count:"
                                    + oldChild.children.size() + " vs "
                                    + newChild.children.size();
                            bChanged = true;
                            break;
                        }
                        for (int j = 0; j < newChild.children.size(); j++)
                        {
                            FormNode oldCell = oldChild.getChild(j);
                            FormIndex oldIndex = oldCell.formIndex;
                            String sOldVal = null;
                            // Cells without a form index are compared by name instead of
                            // reference.
                            if (oldIndex != null)
                            {
                                sOldVal = oldIndex.getReference()
                                        .toString();
                            }
                            else
                            {
                                sOldVal = oldCell.name;
                            }
                            FormNode newCell = newChild.getChild(j);
                            FormIndex newIndex = newCell.formIndex;
                            String sNewVal = null;
                            if (newIndex != null)
                            {
                                sNewVal = newIndex.getReference()
                                        .toString();
                            }
                            else
                            {
                                sNewVal = newCell.name;
                            }
                            if (!sOldVal.equals(sNewVal))
                            {
                                sMsg = "child [" + i + "][" + j + "] val:"
                                        + sOldVal + " vs " + sNewVal;

                                bChanged = true;
                                break;
                            }
                        }
                    }
                    if (bChanged)
                        break;
                }
                bRet = bChanged;
            }

        }
        catch (Exception e)
        {
            sMsg = e.getMessage();
        }
        Log.i("FixedTableQuesionView",
                TextUtils2.buildStringWithFlag("hasRepeatableSummaryChanged ret:",
                        ", ref:", bRet).append(newElements.formIndex.getReference()).append(", ").append(sMsg).toString());
        return bRet;
    }

    /**
     * True only when row counts are displayed and the weight array has exactly one entry per
     * column plus the leading columns.
     */
    public final boolean hasRowCountColumnWeight()
    {
        boolean bWithCount = false;

        TreeElement localTreeElement = this.formController.c(this.formIndex).m().e;
        int n;
        if (localTreeElement.isRepeatableSummary())
        {
            // A repeatable summary counts its comma-separated columns, e.g. "a,b,c" with one
            // leading column gives n = 4.
            n = localTreeElement.getRepeatableColumns().split(",").length;
            n += this.leadingColumnCount;
            if (this.rowCountDisplay) {
                if (localTreeElement.getColumnWeight() != null) {
                    if (localTreeElement.getColumnWeight().length == n) {
                        bWithCount = true;
                    }
                }
            }
        }
        else
        {
            // Otherwise one child is excluded from the column count.
            n = localTreeElement.getNumChildren() - 1;
            n += this.leadingColumnCount;
            if (this.rowCountDisplay) {
                if (localTreeElement.getColumnWeight() != null) {
                    if (localTreeElement.getColumnWeight().length == n) {
                        bWithCount = true;
                    }
                }
            }
        }
        android.device.a.x(
                "hasRowCountColumnWeight ret:", "FixedTableQuesionView", bWithCount);
        return bWithCount;
    }

    /**
     * Same length rule as the row-count check, but gated by sequenceColumnDisplay.
     */
    public final boolean hasSequenceColumnWeight()
    {
        boolean bWithSequence = false;
        TreeElement localTreeElement = this.formController.c(this.formIndex).m().e;
        int n;
        if (localTreeElement.isRepeatableSummary())
        {
            n = localTreeElement.getRepeatableColumns().split(",").length;
            n += this.leadingColumnCount;
            if (this.sequenceColumnDisplay) {
                if (localTreeElement.getColumnWeight() != null)
                    if (localTreeElement.getColumnWeight().length == n) {
                        bWithSequence = true;
                    }
            }
        }
        else
        {
            n = localTreeElement.getNumChildren() - 1;
            n += this.leadingColumnCount;
            if (this.sequenceColumnDisplay) {
                if (localTreeElement.getColumnWeight() != null)
                    if (localTreeElement.getColumnWeight().length == n)
                        bWithSequence = true;
            }
        }
        android.device.a.x(
                "hasSequenceColumnWeight ret:", "FixedTableQuesionView", bWithSequence);
        return bWithSequence;
    }

    public final void initColumnVisibleList()
    {
        // With no widths, columnVisible is left as it was.
        if (this.columnWidths != null)
        {
            // Every column starts visible, one flag per width entry.
            this.columnVisible = new boolean[this.columnWidths.length];

            int loopCount = this.columnVisible.length;
            for (int i = 0; i < loopCount; i++)
            {
                this.columnVisible[i] = true;
            }
            StringBuilder localStringBuilder = new StringBuilder("initColumnVisibledList length:");
            com.obvovan.ptouch.sdk.printdemo.a.o(this.columnWidths.length, "FixedTableQuesionView",
                    localStringBuilder);
        }
    }
}
