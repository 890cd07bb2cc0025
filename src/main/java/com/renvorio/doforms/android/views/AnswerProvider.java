/*
 * Builds a printable label layout for one form question whose action parameter describes a grid of
 * cells, each naming a form path, a type string and print options. The constructor sets padding
 * and size from the print type or the static paper, then calls buildRows, which parses the
 * parameter into cells, walks the form with CellCondition to bind each cell to a FormIndex, and
 * adds one horizontal row per grid row. createTextCell renders a bound cell as styled text, a
 * scaled image, a barcode from encodeStringToBitmap, or a bitmap snapshot of a repeat table. Pixel
 * widths come from getLayoutWidth; printPaper is static and shared until cleanUp.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvovan.ptouch.sdk.Paper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableSignatureWidget;

public final class AnswerProvider extends doFormsTableLayout {
    /**
     * Static, so a paper set by one instance stays in effect for later instances until cleanUp;
     * when non-null it replaces the built-in width table in getPrinterWidth and makes
     * getPrinterMargin return 0.
     */
    public static Paper printPaper;
    /**
     * Set from the caller; CellCondition uses it as the position among a path's expanded
     * instances, so it selects which repeat instance the cells bind to.
     */
    public int labelWidth = 0;
    /**
     * Grid indexed [row][column], allocated once in buildRows; an entry stays null where its item
     * failed to parse.
     */
    public ZebraPrintView.PrintObj[][] cells = null;
    /**
     * Handoff slot: CellCondition.passed sets it when the walk stops, and buildRows binds every
     * matching cell to that index and then clears it.
     */
    public ZebraPrintView.PrintObj pendingCell = null;

    public AnswerProvider(Context context, FormEntryModel formController, FormIndex index, OnQuestionViewChangeListener questionViewListener, String str, Paper paper, int labelWidth) {
        super(context);
        new ArrayList<>();
        this.cells = null;
        this.pendingCell = null;
        // Only updated when the helper reports that printer kind; otherwise any paper left by an
        // earlier instance stays in effect.
        if (AppUtils.instance.isBrotherRj_TdPrinter(context)) {
            printPaper = paper;
        }
        this.formController = formController;
        this.formIndex = index;
        this.questionViewListener = questionViewListener;
        this.formPath = str;
        this.fitToWidth = true;
        this.equallySpaceColumns = false;
        // Default is two equal columns; a one-column print gets a single full weight instead.
        this.columnWeights = new float[]{50.0f, 50.0f};
        TreeElement treeElement = formController.getQuestionPrompt(index).mTreeElement;
        if (treeElement.getPrintColumns() == 1) {
            this.columnWeights = new float[]{100.0f};
        }
        // One width slot per print column; the actual cell widths come from the percentages parsed
        // in buildRows.
        this.columnWidths = new int[treeElement.getPrintColumns()];
        this.labelWidth = labelWidth;
        // A horizontal print gets 25 pixels of top padding; left and right padding both come from
        // the print type.
        int verticalPadding = treeElement.isHorizontalPrint() ? 25 : 0;
        int padding = getPrinterMargin(treeElement.getPrintType());
        setPadding(padding, verticalPadding, padding, 0);
        // In landscape horizontal print the view height is fixed to the printer width less the
        // side padding, e.g. a 592-dot width with zero margins gives 592. createTextCell later
        // reads this height to center text vertically.
        if (treeElement.isHorizontalPrint() && AppUtils.isLandscapePrint(context)) {
            int printerWidth = getPrinterWidth(treeElement.getPrintType());
            int paddingLeft = getPaddingLeft();
            int paddingHeight = printerWidth - (getPaddingRight() + paddingLeft);
            Log.i("q", "ZebraPrintView setLayoutParams with height: " + paddingHeight);
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddingHeight));
        }
        // Must run last: buildRows and CellCondition read formController, formIndex and
        // labelWidth, which are all set above.
        buildRows();
    }

    /**
     * Returns how many nodes the first repeated cell path expands to, scanning cells row by row. A
     * cell is skipped when its path, put in the context of formIndex, resolves to one node or when
     * its type is "Table"; the first remaining cell with a non-empty expansion gives the count,
     * e.g. 3 for three repeat instances. Returns 0 when no cell qualifies, and needs cells already
     * built.
     */
    public int getRowByRowCount() {
        int rowCount = 0;
        FormDef formDef = this.formController.formDef;
        int i = 0;
        while (true) {
            if (i >= this.cells.length) {
                break;
            }
            boolean flag = false;
            ZebraPrintView.PrintObj[] printObjs = this.cells[i];
            int length = printObjs.length;
            int j = 0;
            while (true) {
                if (j >= length) {
                    break;
                }
                ZebraPrintView.PrintObj printObj = printObjs[j];
                TreeReference reference = XPathReference.getPathExpr(printObj.dataName).getReference().contextualize(this.formIndex.getReference());
                if (formDef.getInstance().resolveReference(reference) != null) {
                    j++;
                } else if (printObj.type.equals("Table")) {
                    j++;
                } else {
                    Vector nodeMultiplicity = this.formController.formDef.getInstance().expandReference(reference);
                    if (nodeMultiplicity.size() > 0) {
                        Log.i("q", new StringBuilder("getRowByRowCount ref: ").append(reference).append(", size():").append(nodeMultiplicity.size()).toString());
                        rowCount = nodeMultiplicity.size();
                        flag = true;
                        break;
                    } else {
                        j++;
                    }
                }
            }
            if (flag) {
                break;
            }
            i++;
        }
        Log.i("q", "getRowByRowCount ret:" + rowCount);
        return rowCount;
    }

    /**
     * Clears the shared paper so later instances fall back to the print-type width and margin
     * tables.
     */
    public static void cleanUp() {
        Log.i("q", "cleanUp " + printPaper);
        printPaper = null;
    }

    /**
     * Parses the prompt's action parameter into cells and builds the row views. Parts are
     * separated by ';' and hold comma-separated items; each part is one column and each item one
     * row, with item fields split by '|'. The model's current index is saved, moved to the form's
     * start for the walk, and restored at the end, also after a caught error.
     */
    public final void buildRows() {
        FormIndex index = this.formController.getCurrentIndex();
        FormEntryModel formEntryModel = this.formController;
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
            // Starting at the beginning of the form lets every cell path be searched across the
            // whole form.
            FormIndex createBeginningOfFormIndex = FormIndex.createBeginningOfFormIndex();
            formEntryModel.setQuestionIndex(createBeginningOfFormIndex);
            formEntryModel.getElementType(createBeginningOfFormIndex);
            // The parameter comes from this view's own question prompt, not from the question the
            // model currently points at.
            String[] split = this.formController.getQuestionPrompt(this.formIndex).getActionParam().split(";");
            int length = split.length;
            // the last part may hold the column width percentages
            String q = split[split.length - 1];
            boolean isColumnWidthPart = isColumnWidthPart(q);
            Integer[][] numArr = null;
            // Each comma group is a row and each '|' value a column, so '60|40,50|50' gives
            // numArr[0] = {60, 40} and numArr[1] = {50, 50}. The array is sized from the first
            // group, so extra values in a later group throw inside the inner try and are dropped
            // with a printed trace.
            if (isColumnWidthPart) {
                String[] split2 = q.split(",");
                int length2 = split2.length;
                int i = 0;
                int row = 0;
                while (i < length2) {
                    String[] split3 = split2[i].split("\\|");
                    if (numArr == null) {
                        numArr = (Integer[][]) Array.newInstance(Integer.class, new int[]{split2.length, split3.length});
                    }
                    int length5 = split3.length;
                    for (int i3 = 0; i3 < length5; i3++) {
                        try {
                            // A value that is not an integer leaves this slot null and prints the
                            // error.
                            numArr[row][i3] = Integer.valueOf(split3[i3]);
                            Log.i("q", new StringBuilder("buildRow mColWidthPercent[").append(row).append("][").append(i3).append("]: ").append(numArr[row][i3]).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    i++;
                    row++;
                }
            }
            int column = 0;
            // column counts every part, so the width part has to come last for column numbers to
            // line up with the non-width parts.
            for (String part : split) {
                if (!isColumnWidthPart(part)) {
                    String[] q2 = part.split(",");
                    // Sized once, from the first column's item count and the part count less the
                    // width part; items beyond that size in later columns throw and are dropped.
                    // Example: 'p|x,q|x;r|x,s|x;60|40,50|50' has three parts, the last a width
                    // part, giving a 2 by 2 grid.
                    if (this.cells == null) {
                        int length6 = q2.length;
                        if (isColumnWidthPart(q)) {
                            length--;
                        }
                        this.cells = (ZebraPrintView.PrintObj[][]) Array.newInstance(ZebraPrintView.PrintObj.class, new int[]{length6, length});
                    }
                    FormEntryPrompt questionPrompt = this.formController.getQuestionPrompt(this.formIndex);
                    int length7 = q2.length;
                    int row = 0;
                    for (int i7 = 0; i7 < length7; i7++) {
                        String[] split4 = q2[i7].split("\\|");
                        try {
                            // Without width percentages each column gets an equal integer share,
                            // e.g. 100 / 3 = 33; with them, numArr[row][column] is used, so in the
                            // example above row 1 of column 0 gets 50.
                            int parseInt = 100 / length;
                            if (numArr != null) {
                                parseInt = numArr[row][column];
                            }
                            // An item needs at least two fields; a shorter one throws here and its
                            // cell stays null.
                            String substring = split4[0];
                            String str = split4[1];
                            int fontSize = questionPrompt.getPrintFontSize();
                            boolean bold = false;
                            float f = 1.0f;
                            // Field 2 is a size token read twice, once as a font size in pixels
                            // and once as an image scale; without it the prompt's print font size
                            // and a scale of 1 apply.
                            if (split4.length > 2) {
                                fontSize = questionPrompt.getPrintFontSizeInPixel(split4[2]);
                                f = TreeElement.getPrintImageScale(split4[2]);
                            }
                            String align;
                            String valign;
                            // Field 3 is a bitmask: the low two bits give horizontal alignment and
                            // bits 4 and 8 the vertical one, so 6 yields align "2" (right) and
                            // valign "4" (centered). Both default to "0".
                            if (split4.length > 3) {
                                int alignment = Integer.parseInt(split4[3]);
                                align = String.valueOf(alignment & 3);
                                valign = String.valueOf(alignment & 12);
                            } else {
                                align = "0";
                                valign = "0";
                            }
                            // Fields 4 to 7 are flags read with Boolean.valueOf, which gives true
                            // only for "true" in any letter case; anything else, including an
                            // empty field, is false.
                            if (split4.length > 4) {
                                try {
                                    bold = Boolean.valueOf(split4[4]).booleanValue();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                            boolean caption = false;
                            if (split4.length > 5) {
                                try {
                                    caption = Boolean.valueOf(split4[5]).booleanValue();
                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                }
                            }
                            boolean actualSize = false;
                            if (split4.length > 6) {
                                try {
                                    actualSize = Boolean.valueOf(split4[6]).booleanValue();
                                } catch (Exception e4) {
                                    e4.printStackTrace();
                                }
                            }
                            boolean grayScaleEnabled = false;
                            if (split4.length > 7) {
                                try {
                                    grayScaleEnabled = Boolean.valueOf(split4[7]).booleanValue();
                                } catch (Exception e5) {
                                    e5.printStackTrace();
                                }
                            }
                            // Field 8 defaults to 50 and stays 50 when it is not an integer.
                            int verticalPosition = 50;
                            if (split4.length > 8) {
                                try {
                                    verticalPosition = Integer.valueOf(split4[8]).intValue();
                                } catch (Exception e6) {
                                    e6.printStackTrace();
                                }
                            }
                            ZebraPrintView.PrintObj obj = new ZebraPrintView.PrintObj(this, substring, str, fontSize, align, valign, bold, caption, parseInt, f, actualSize, grayScaleEnabled, verticalPosition);
                            // row is the item's position within this column, the same index used
                            // to read numArr.
                            this.cells[row][column] = obj;
                            Log.i("q", new StringBuilder("buildRow mCells[").append(row).append("][").append(column).append("]: ").append(this.cells[row][column]).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Advances even after a failed item, so the remaining items keep their row
                        // positions.
                        row++;
                    }
                }
                column++;
            }
            // The condition reads cells and labelWidth and writes pendingCell, so the grid must be
            // complete before the walk begins.
            CellCondition condition = new CellCondition(this);
            FormIndex previousFormIndex = this.formController.getCurrentIndex();
            // Walks the form using the condition object. On each EVENT_QUESTION or
            // EVENT_REPEAT stop, every cell whose name equals pendingCell's name takes that
            // index. Only cells still without an index are matched, so a repeated name binds to
            // its first occurrence in walk order.
            do {
                previousFormIndex = this.formController.getFormDef().incrementIndexByCondition(previousFormIndex, condition);
                if (this.formController.getElementType(previousFormIndex) == FormEntryController.EVENT_QUESTION || this.formController.getElementType(previousFormIndex) == FormEntryController.EVENT_REPEAT) {
                    for (int i2 = 0; i2 < this.cells.length; i2++) {
                        for (int j = 0; j < this.cells[i2].length; j++) {
                            if (this.cells[i2][j] != null && this.cells[i2][j].index == null && this.pendingCell.dataName.equals(this.cells[i2][j].dataName)) {
                                this.cells[i2][j].index = previousFormIndex;
                                Log.i("q", new StringBuilder("buildRow set index for [").append(i2).append("][").append(j).append("] :").append(previousFormIndex.getReference()).toString());
                            }
                        }
                    }
                    // Cleared so the next stop starts without a leftover cell.
                    this.pendingCell = null;
                }
            } while (previousFormIndex.isInForm());
            // One horizontal LinearLayout per grid row; cells that are null or have a width
            // percentage of zero or less are left out entirely.
            for (int i2 = 0; i2 < this.cells.length; i2++) {
                ZebraPrintView.PrintObj[] rowCells = this.cells[i2];
                LinearLayout rowContent = new LinearLayout(getContext());
                rowContent.setOrientation(LinearLayout.HORIZONTAL);
                rowContent.setGravity(Gravity.CENTER_VERTICAL);
                for (int j = 0; j < rowCells.length; j++) {
                    ZebraPrintView.PrintObj cell = rowCells[j];
                    if (cell != null && cell.wPercent.intValue() > 0) {
                        TreeReference reference = XPathReference.getPathExpr(cell.dataName).getReference().contextualize(this.formIndex.getReference());
                        formEntryModel.getFormDef().getInstance().resolveReference(reference);
                        // A bound cell's width is its share of getLayoutWidth, e.g. 60 percent of
                        // 592 is 355 after integer division; valign values other than "0", "4" and
                        // "8" leave the gravity unset.
                        if (cell.index != null) {
                            ViewGroup frameLayout = createTextCell(cell, cell.wPercent);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getLayoutWidth() * cell.wPercent.intValue() / 100, LinearLayout.LayoutParams.WRAP_CONTENT);
                            if ("0".equals(cell.valign)) {
                                layoutParams.gravity = Gravity.TOP;
                            } else if ("4".equals(cell.valign)) {
                                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                            } else if ("8".equals(cell.valign)) {
                                layoutParams.gravity = Gravity.BOTTOM;
                            }
                            rowContent.addView(frameLayout, layoutParams);
                        } else {
                            // The white "X" at the cell's font size gives
                            // an unmatched cell the same height as a text line, without printing
                            // anything.
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(getLayoutWidth() * cell.wPercent.intValue() / 100, LinearLayout.LayoutParams.MATCH_PARENT);
                            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
                            // applyDimension returns fontSize unchanged.
                            float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, cell.fontSize, displayMetrics);
                            SpannableString spannableString = new SpannableString("X");
                            spannableString.setSpan(new AbsoluteSizeSpan((int) applyDimension), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // invisible placeholder keeping the row height of an empty cell
                            TextView blankView = new TextView(getContext());
                            blankView.setTextColor(Color.WHITE);
                            blankView.setText(spannableString);
                            rowContent.addView(blankView, layoutParams2);
                            Log.i("q", new StringBuilder("buildRow add blank cell ").append(cell).toString());
                        }
                    }
                }
                // Each row spans the full layout width and wraps its height to the tallest cell.
                addView(rowContent, new TableLayout.LayoutParams(getLayoutWidth(), TableLayout.LayoutParams.WRAP_CONTENT));
            }
        } catch (OutOfMemoryError e6) {
            Log.i("q", "buildRow OutOfMemoryError");
        } catch (StackOverflowError e7) {
            e7.printStackTrace();
            Log.i("q", "buildRow StackOverflowError");
        } catch (Exception e8) {
            e8.printStackTrace();
        }
        // Runs after the catches, so the saved index is put back even when building failed
        // partway.
        formEntryModel.setQuestionIndex(index);
        formEntryModel.getElementType(index);
    }

    /**
     * Builds one cell's view from the zebra_print layout, which supplies a caption TextView and a
     * barcode_image ImageView. A cell whose index is not a question is drawn as a snapshot of its
     * repeat table; a question cell becomes styled text, a signature or image bitmap, or a
     * barcode, chosen by its type and widget. wPercent sets the cell's pixel width as a share of
     * getLayoutWidth.
     */
    public final ViewGroup createTextCell(ZebraPrintView.PrintObj printObj, int wPercent) {
        ViewGroup createStubViewGroup = (ViewGroup) ((LayoutInflater) getContext().getSystemService("layout_inflater"))
                .inflate(R.layout.zebra_print, this, false);
        TreeElement treeElement = this.formController.getQuestionPrompt(this.formIndex).mTreeElement;
        treeElement.getPrintColumns();
        // Table path: the model is moved to the cell's index to collect a node tree, then restored
        // to the saved index before any view is built.
        if (this.formController.getElementType(printObj.index) != FormEntryController.EVENT_QUESTION) {
            Log.i("q", new StringBuilder("createTextCell TABLE: ").append(printObj.index).toString());
            FormIndex tableIndex = printObj.index;
            FormEntryModel formEntryModel = this.formController;
            // Read from the model field directly so the walk below can put it back afterwards.
            FormIndex savedIndex = formEntryModel.currentIndex;
            formEntryModel.setQuestionIndex(tableIndex);
            formEntryModel.getElementType(tableIndex);
            FormIndex currIndex = this.formController.currentIndex;
            Log.i("q", new StringBuilder("collectTableTreeView fi:").append(currIndex).toString());
            // numNewRepeats becomes 1 at the first repeat and returns to 0 at the next new-repeat
            // prompt, which ends the loop.
            int numNewRepeats = 0;
            FormNode tableNode = null;
            do {
                org.elrovex.form.api.FormEntryCaption caption = this.formController.getElement(currIndex);
                String nameLast = currIndex.getReference().getNameLast();
                int event = this.formController.getElementType(currIndex);
                // The logs name event 2 as a new-repeat prompt, 4 as a question and 16 as a
                // repeat.
                if (event != 2) {
                    if (event != 4) {
                        if (event == 16) {
                            Log.d("q", "collectTableTreeView Event = EVENT_REPEAT ref:" + currIndex.getReference());
                            FormNode parentNode;
                            // The first repeat creates the parent node that holds every instance;
                            // later repeats attach to the same parent through the previous
                            // instance's parent link.
                            if (numNewRepeats == 0) {
                                parentNode = new FormNode(currIndex.toString(), nameLast);
                                parentNode.expanded = AppUtils.isTableGroup(currIndex, this.formController);
                                parentNode.visited = AppUtils.usesCheckListLookup(currIndex, this.formController)
                                        || AppUtils.getInstance().isLUFacings(this.formController, currIndex);
                                if (AppUtils.isTableGroup(currIndex, this.formController)) {
                                    parentNode.formIndex = currIndex;
                                }
                                parentNode.index = currIndex;
                                numNewRepeats = 1;
                            } else {
                                parentNode = tableNode.parent;
                            }
                            tableNode = new FormNode(nameLast, currIndex);
                            parentNode.addChild(tableNode, true);
                        }
                    } else {
                        // Questions go under the latest repeat node unless the prompt is hidden on
                        // mobile.
                        FormNode questionNode = new FormNode(caption.getLongText(), currIndex);
                        if (!this.formController.getQuestionPrompt(currIndex).isHideInMobile()) {
                            Log.d("q", "collectTableTreeView Event = EVENT_QUESTION ref:" + currIndex.getReference());
                            tableNode.addChild(questionNode, true);
                        }
                    }
                } else if (!this.formController.canCreateModel(currIndex) || caption.index.getElementMultiplicity() != 0) {
                    Log.d("q", "collectTableTreeView Event = EVENT_PROMPT_NEW_REPEAT ref:" + currIndex.getReference());
                    // Stepping back to the parent leaves tableNode on the node holding all
                    // instances, which is what the table view then displays.
                    if (tableNode != null && numNewRepeats != 0) {
                        tableNode = tableNode.parent;
                        numNewRepeats = 0;
                    }
                }
                currIndex = this.formController.formDef.incrementIndex(currIndex);
            } while (currIndex.isInForm() && numNewRepeats == 1);
            Log.i("q", "collectTableTreeView end");
            // Restored before the view is built so the outer walk's index is unchanged.
            formEntryModel.setQuestionIndex(savedIndex);
            formEntryModel.getElementType(savedIndex);
            Context context = getContext();
            String nodeName = tableNode.name;
            FixedTableQuesionView qfc = new FixedTableQuesionView(context, tableNode, this.formController,
                    tableNode.visited, null,
                    ((FormEntryTabletActivity) getContext()).questionViewChangeListener,
                    this.formPath);
            // Column and row visibility rules are applied first, and the loop below only checks
            // rows still visible after them.
            qfc.updateColumnsVisibility();
            qfc.applyRowVisibility();
            ViewGroup tableBody = (TableLayout) qfc.findViewById(R.id.table_body);
            Log.i("FixedTableQuesionView", new StringBuilder("setRowPrintable ").append(qfc.formIndex).toString());
            // Starts at child 1, so child 0 of the table body is never hidden. A visible row stays
            // when any QuestionView in it has non-empty display text; otherwise it is set GONE
            // with a zero minimum height.
            int row = 1;
            boolean hidRow = false;
            try {
                rows:
                for (; row < tableBody.getChildCount(); row++) {
                    TableRow tableRow = (TableRow) tableBody.getChildAt(row);
                    if (tableRow.getVisibility() == View.VISIBLE) {
                        for (int col = 0; col < tableRow.getChildCount(); col++) {
                            View mButton_v = tableRow.getChildAt(col);
                            if (mButton_v instanceof QuestionView) {
                                IAnswerData answerData = ((QuestionView) mButton_v).getFormEntryPrompt().getAnswerValue();
                                if (answerData != null && !StringUtils.isNullOrEmpty(answerData.getDisplayText())) {
                                    continue rows;
                                }
                            }
                        }
                        tableRow.setVisibility(View.GONE);
                        tableRow.setMinimumHeight(0);
                        Log.i("FixedTableQuesionView", "setRowPrintable hide empty row[" + row + "]");
                        hidRow = true;
                    }
                }
                // Borders are redrawn when at least one row was removed.
                if (hidRow) {
                    qfc.setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The bold flag bolds every TextView anywhere in the table view.
            if (printObj.bBold) {
                setBoldTextViews(qfc);
            }
            ((TextView) qfc.findViewById(R.id.question_text)).setVisibility(View.GONE);
            // The top margin is zeroed so the snapshot starts right at the table.
            LinearLayout.LayoutParams qfcParam = (LinearLayout.LayoutParams) ((TableLayout) qfc.findViewById(R.id.table_body)).getLayoutParams();
            qfcParam.setMargins(qfcParam.leftMargin, 0, qfcParam.rightMargin, qfcParam.bottomMargin);
            // measure(0, 0) passes an UNSPECIFIED spec of size 0, so the view takes its own wanted
            // size, which then sets the bitmap size.
            qfc.measure(0, 0);
            Log.i("q", new StringBuilder(
                    "createTextCell TABLE measure w x h:").append(
                    qfc.getMeasuredWidth()).append(" x ").append(
                    qfc.getMeasuredHeight()).toString());
            Bitmap tableCellBmp;
            // A zero width or height produces no bitmap, and the cell is left blank.
            if (qfc.getMeasuredWidth() > 0 && qfc.getMeasuredHeight() > 0) {
                tableCellBmp = Bitmap.createBitmap(qfc.getMeasuredWidth(), qfc.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                qfc.layout(0, -10, qfc.getMeasuredWidth(), qfc.getMeasuredHeight());
                qfc.draw(new Canvas(tableCellBmp));
            } else {
                tableCellBmp = null;
            }
            if (tableCellBmp != null) {
                ImageUtils.BitmapInfo tableBitInfo = new ImageUtils.BitmapInfo(tableCellBmp);
                this.formController.getQuestionPrompt(this.formIndex);
                // Target width is the cell's share of the layout, e.g. 50 percent of 592 gives
                // 296; the height argument is the paper's image-area height scaled by the same
                // ratio, or printW when no paper is set.
                float layoutWidth = getLayoutWidth();
                float ratio = wPercent / 100.0f;
                int printW = (int) (layoutWidth * ratio);
                Paper paper = printPaper;
                Bitmap mTableCellBmp = ImageUtils.createScaleBitmap(tableBitInfo, printW,
                        paper != null ? (int) (paper.mImageAreaHeightDot * ratio) : printW);
                // The unscaled bitmap is recycled only when scaling returned a different one.
                if (tableCellBmp != mTableCellBmp) {
                    tableCellBmp.recycle();
                    tableCellBmp = mTableCellBmp;
                }
                Log.i("q", new StringBuilder("createTextCell TABLE bmp:").append(tableCellBmp.getWidth()).append(" x ").append(tableCellBmp.getHeight()).toString());
                ImageView imageView = (ImageView) createStubViewGroup.findViewById(R.id.barcode_image);
                imageView.setImageBitmap(tableCellBmp);
                imageView.setVisibility(View.VISIBLE);
            }
            ((TextView) createStubViewGroup.findViewById(R.id.caption)).setVisibility(View.GONE);
            return createStubViewGroup;
        }
        // Question path: a QuestionView is built for the prompt and its first non-blank text,
        // found by getAnswerInFormat, becomes the answer.
        FormEntryPrompt questionPrompt = this.formController.getQuestionPrompt(printObj.index);
        QuestionView questionView = new QuestionView(getContext(), questionPrompt, this.formPath, this.questionViewListener);
        String printerWidthOrText = getAnswerInFormat(questionView);
        // Text or image handling applies unless the type is a barcode type and an answer exists.
        if ((!printObj.type.equals("BarcodeImage") && !printObj.type.contains("Barcode_")) || printerWidthOrText == null) {
            if (!(questionView.getWidgetClass() instanceof TableSignatureWidget)
                    && !(questionView.getWidgetClass() instanceof TableImageWidget)) {
                TextView findViewById = (TextView) createStubViewGroup.findViewById(R.id.caption);
                DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
                float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, printObj.fontSize, displayMetrics);
                // Each "&nbsp;" becomes two spaces. A non-blank caption then gets an optional
                // colon and always a trailing space before the answer.
                String d = (questionPrompt.getLongText() == null ? "" : questionPrompt.getLongText()).replace("&nbsp;", "  ");
                if (d != null && !d.trim().equals("")) {
                    if (treeElement.isPrintShowColon()) {
                        d = d.concat(":");
                    }
                    d = d + " ";
                }
                // A select-one answer is replaced by the caption of the first choice whose value
                // matches ignoring case; no answer gives an empty string, and no match keeps the
                // raw value.
                if (questionView.getWidgetClass() instanceof SelectOneWidget) {
                    printerWidthOrText = questionPrompt.getAnswerText();
                    if (printerWidthOrText != null) {
                        Vector n0 = questionPrompt.getSelectChoices();
                        for (int i = 0; i < n0.size(); i++) {
                            if (((SelectChoice) n0.get(i)).getValue().toLowerCase().equals(printerWidthOrText.toLowerCase())) {
                                printerWidthOrText = ((SelectChoice) n0.get(i)).getCaption();
                                break;
                            }
                        }
                    } else {
                        printerWidthOrText = "";
                    }
                }
                String answerText = printerWidthOrText.replace("&nbsp;", "  ");
                new SpannableString("");
                SpannableString spannableString;
                // Label cells print the help text, turned from HTML into plain text, at 15 pixels
                // below the cell font size, e.g. 30 becomes 15; the caption keeps the full size,
                // and the bold flag applies only to it.
                if (printObj.type.equals("Label")) {
                    float labelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, printObj.fontSize - 15, displayMetrics);
                    String labelHtml = (questionPrompt.getHelpText() == null ? "" : questionPrompt.getHelpText()).replace("&nbsp;", "  ");
                    String charSequence = AppUtils.toSpanned(labelHtml).toString();
                    if (printObj.bCaption) {
                        spannableString = new SpannableString(d + charSequence);
                        int captionLength = d.length();
                        spannableString.setSpan(new AbsoluteSizeSpan((int) applyDimension), 0, captionLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (printObj.bBold) {
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, captionLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        spannableString.setSpan(new AbsoluteSizeSpan((int) labelSize), captionLength, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spannableString = new SpannableString(charSequence);
                        spannableString.setSpan(new AbsoluteSizeSpan((int) labelSize), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The hint image is looked up by HintImageView.md5Hex of its link; a missing
                    // link or image leaves only the text.
                    String hintLink = questionPrompt.mTreeElement.hintLink;
                    Bitmap hintImage;
                    if (hintLink != null) {
                        String hashCode = HintImageView.md5Hex(hintLink);
                        hintImage = HintImageView.getHintImage(getContext(), hashCode);
                    } else {
                        hintImage = null;
                    }
                    if (hintImage != null) {
                        ImageUtils.BitmapInfo bitmapInfo = new ImageUtils.BitmapInfo(hintImage);
                        float layoutWidth = getLayoutWidth();
                        float ratio = wPercent / 100.0f;
                        // The width limit is the column share times imageScale, e.g. 592 × 0.5 ×
                        // 0.5 = 148; the actual-size flag drops the scale and allows the full
                        // column share. Images are only ever scaled down.
                        int printW = (int) (layoutWidth * ratio * printObj.imageScale);
                        if (printObj.bActualSizeImage) {
                            printW = (int) (getLayoutWidth() * ratio);
                        }
                        Log.i("q", new StringBuilder("createTextCell Label bmp: ").append(hintImage).append(", w:").append(hintImage.getWidth()).append(" vs printW:").append(printW).toString());
                        if (hintImage.getWidth() > printW) {
                            Bitmap h = ImageUtils.createScaleBitmap(bitmapInfo, printW, 0);
                            if (hintImage != h) {
                                hintImage.recycle();
                                hintImage = h;
                            }
                        }
                        // Grayscale weights red, green and blue by 0.299, 0.587 and 0.114, shifts
                        // by grayScale − 50 and clamps to 0..255, keeping alpha. Example: RGB
                        // (200, 100, 50) gives 124, and grayScale 70 raises it to 144.
                        if (printObj.bApplyGrayScale) {
                            int grayScale = printObj.grayScale;
                            int width = hintImage.getWidth();
                            int height = hintImage.getHeight();
                            Bitmap createBitmap2 = Bitmap.createBitmap(width, height, hintImage.getConfig());
                            for (int x = 0; x < width; x++) {
                                for (int y = 0; y < height; y++) {
                                    int pixel = hintImage.getPixel(x, y);
                                    int alpha = Color.alpha(pixel);
                                    int red = Color.red(pixel);
                                    int green = Color.green(pixel);
                                    int gray = (int) (Color.blue(pixel) * 0.114 + (green * 0.587 + red * 0.299));
                                    if (grayScale > 50) {
                                        gray += grayScale - 50;
                                    } else if (grayScale < 50) {
                                        gray -= 50 - grayScale;
                                    }
                                    if (gray > 255) {
                                        gray = 255;
                                    }
                                    if (gray < 0) {
                                        gray = 0;
                                    }
                                    createBitmap2.setPixel(x, y, Color.argb(alpha, gray, gray, gray));
                                }
                            }
                            if (hintImage != createBitmap2) {
                                hintImage.recycle();
                                hintImage = createBitmap2;
                            }
                        }
                        ImageView imageView = (ImageView) createStubViewGroup.findViewById(R.id.barcode_image);
                        imageView.setImageBitmap(hintImage);
                        imageView.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        if ("0".equals(printObj.align)) {
                            layoutParams.gravity = Gravity.LEFT;
                        } else if ("1".equals(printObj.align)) {
                            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        } else if ("2".equals(printObj.align)) {
                            layoutParams.gravity = Gravity.RIGHT;
                        }
                    }
                } else {
                    // Other text cells show the answer, prefixed by the caption when the caption
                    // flag is set, with the whole string at the cell font size.
                    if (printObj.bCaption) {
                        spannableString = new SpannableString(d + answerText);
                    } else {
                        spannableString = new SpannableString(answerText);
                    }
                    spannableString.setSpan(new AbsoluteSizeSpan((int) applyDimension), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (printObj.bBold) {
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // An empty result hides the caption view so it takes no space.
                if ("".equals(spannableString.toString())) {
                    findViewById.setVisibility(View.GONE);
                } else {
                    findViewById.setText(spannableString);
                }
                // Align "3" or any other value keeps the layout's default gravity.
                if ("0".equals(printObj.align)) {
                    findViewById.setGravity(Gravity.LEFT);
                } else if ("1".equals(printObj.align)) {
                    findViewById.setGravity(Gravity.CENTER_HORIZONTAL);
                } else if ("2".equals(printObj.align)) {
                    findViewById.setGravity(Gravity.RIGHT);
                }
                if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    // center a single line of text vertically within the fixed label height
                    int targetHeight = ((LinearLayout.LayoutParams) getLayoutParams()).height;
                    TextPaint paint = findViewById.getPaint();
                    Paint measurePaint = new TextPaint(paint);
                    measurePaint.setTextSize(applyDimension);
                    Paint.FontMetrics fontMetrics = measurePaint.getFontMetrics();
                    float textHeight = fontMetrics.descent - fontMetrics.ascent;
                    // Padding is applied only when the text is taller than the target: target 100
                    // and text height 120 give paddingTop −10 and paddingBottom 100 − 120 + 10 =
                    // −10, trimming a single line evenly; shorter text is left as laid out.
                    int paddingTop = Math.round((targetHeight - textHeight) / 2.0f);
                    int paddingBottom = targetHeight - Math.round(textHeight) - paddingTop;
                    if (paddingTop < 0) {
                        findViewById.setMaxLines(1);
                        findViewById.setIncludeFontPadding(false);
                        findViewById.setPadding(findViewById.getPaddingLeft(), paddingTop, findViewById.getPaddingRight(), paddingBottom);
                    }
                    Log.i("q", new StringBuilder("centerTextVertically ").append(paddingTop < 0 ? "SET" : "NOT SET")
                            .append(", fm.top:").append(fontMetrics.top).append(", fm.bottom:")
                            .append(fontMetrics.bottom).append(", fm.ascent:").append(fontMetrics.ascent)
                            .append(", fm.descent:").append(fontMetrics.descent).append(", fm.leading:")
                            .append(fontMetrics.leading).append(", spanSizePx:").append(applyDimension)
                            .append(", targetHeight:").append(targetHeight).append(", textHeight:").append(textHeight)
                            .append(", paddingTop:").append(paddingTop).append(", paddingBottom:").append(paddingBottom)
                            .toString());
                }
                Log.i("q", "createTextCell TEXT: " + spannableString.toString());
            } else {
                Bitmap bitmap;
                // Signature and image widgets print their bitmap scaled with printW, the column
                // share times imageScale, as both the width and height arguments.
                if (questionView.getWidgetClass() instanceof TableSignatureWidget) {
                    bitmap = ((TableSignatureWidget) questionView.getWidgetClass()).getBitmap();
                } else if (questionView.getWidgetClass() instanceof TableImageWidget) {
                    bitmap = ((TableImageWidget) questionView.getWidgetClass()).getBitmap();
                } else {
                    bitmap = null;
                }
                if (bitmap != null) {
                    ImageUtils.BitmapInfo bitmapInfo = new ImageUtils.BitmapInfo(bitmap);
                    int printW = (int) (wPercent / 100.0f * getLayoutWidth() * printObj.imageScale);
                    Bitmap h = ImageUtils.createScaleBitmap(bitmapInfo, printW, printW);
                    if (bitmap != h) {
                        bitmap.recycle();
                        bitmap = h;
                    }
                    ImageView imageView = (ImageView) createStubViewGroup.findViewById(R.id.barcode_image);
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    if ("0".equals(printObj.align)) {
                        layoutParams.gravity = Gravity.LEFT;
                    } else if ("1".equals(printObj.align)) {
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    } else if ("2".equals(printObj.align)) {
                        layoutParams.gravity = Gravity.RIGHT;
                    }
                }
                ((TextView) createStubViewGroup.findViewById(R.id.caption)).setVisibility(View.GONE);
                Log.i("q", "createTextCell SIGNATURE bmp: " + bitmap);
            }
        } else {
            // QR_CODE is the default, so it applies to "BarcodeImage" and to any "Barcode_" suffix
            // not in the list.
            BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
            if (printObj.type.contains("Barcode_")) {
                String type = printObj.type;
                // The suffix is taken after the first underscore, so "Barcode_CODE_128" yields
                // "CODE_128".
                String substring2 = type.substring(type.indexOf("_") + 1);
                switch (substring2) {
                    case "CODE_128":
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;
                    case "ITF":
                        barcodeFormat = BarcodeFormat.ITF;
                        break;
                    case "PDF_417":
                        barcodeFormat = BarcodeFormat.PDF_417;
                        break;
                    case "EAN_8":
                        barcodeFormat = BarcodeFormat.EAN_8;
                        break;
                    case "UPC_A":
                        barcodeFormat = BarcodeFormat.UPC_A;
                        break;
                    case "UPC_E":
                        barcodeFormat = BarcodeFormat.UPC_E;
                        break;
                    case "CODABAR":
                        barcodeFormat = BarcodeFormat.CODABAR;
                        break;
                    case "CODE_39":
                        barcodeFormat = BarcodeFormat.CODE_39;
                        break;
                    case "EAN_13":
                        barcodeFormat = BarcodeFormat.EAN_13;
                        break;
                    default:
                        break;
                }
                Log.i("q", new StringBuilder("getBarcodeFormat ").append(substring2).append(" -> ").append(barcodeFormat).toString());
            }
            // A blank answer draws nothing; otherwise the barcode width is the column share times
            // imageScale, e.g. 50 percent of 592 at scale 1 gives 296.
            if (!printerWidthOrText.trim().equals("")) {
                Bitmap bmp = encodeStringToBitmap(printerWidthOrText, barcodeFormat, (int) (wPercent / 100.0f * getLayoutWidth() * printObj.imageScale));
                ImageView mImageView = (ImageView) createStubViewGroup.findViewById(R.id.barcode_image);
                mImageView.setImageBitmap(bmp);
                mImageView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams barcodeParam = (LinearLayout.LayoutParams) mImageView.getLayoutParams();
                if ("0".equals(printObj.align)) {
                    barcodeParam.gravity = Gravity.LEFT;
                } else if ("1".equals(printObj.align)) {
                    barcodeParam.gravity = Gravity.CENTER_HORIZONTAL;
                } else if ("2".equals(printObj.align)) {
                    barcodeParam.gravity = Gravity.RIGHT;
                }
            }
            ((TextView) createStubViewGroup.findViewById(R.id.caption)).setVisibility(View.GONE);
            Log.i("q", "createTextCell BARCODE: ".concat(printerWidthOrText));
        }
        return createStubViewGroup;
    }

    /**
     * A zero minimum height lets each row shrink to fit its content.
     */
    @Override
    public void setRowMinHeight(TableRow tableRow) {
        tableRow.setMinimumHeight(0);
    }

    /**
     * True when the whole string is pairs of 1 to 3 digit numbers joined by '|', with pairs
     * separated by commas, so it only describes rows of exactly two values: '60|40,50|50' matches,
     * while '60|40|0' and 'name|Text' do not. The pattern is anchored at both ends, so the loop
     * finds at most one match.
     */
    public static boolean isColumnWidthPart(String print_info) {
        Matcher m = Pattern.compile("^[0-9]{1,3}[|]{1,1}[0-9]{1,3}([,]{1,1}[0-9]{1,3}[|]{1,1}[0-9]{1,3})*$").matcher(print_info);
        boolean ret = false;
        while(m.find()) {
            m.group();
            ret = true;
        }
        System.out.println("isColumnWidthPart str: " + print_info + ", ret:" + ret);
        return ret;
    }

    /**
     * Depth-first search for the first TextView whose text is not blank after trimming; it returns
     * that text untrimmed, or "" when none is found. A thrown error or exception is printed, and
     * whatever text was found so far is returned.
     */
    public static String getAnswerInFormat(ViewGroup group) {
        int i = 0;
        String answer = "";
        try {
            for (; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    if (textView.getText() != null && !textView.getText().toString().trim().equals("")) {
                        answer = textView.getText().toString();
                        break;
                    }
                } else if (child instanceof ViewGroup) {
                    answer = getAnswerInFormat((ViewGroup) child);
                    if (answer != null && !answer.trim().equals("")) {
                        break;
                    }
                }
            }
        } catch (Error er) {
            er.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i("q", "getAnswerInFormat: " + answer);
        return answer;
    }

    /**
     * Side padding in pixels: 10 only when no paper is set and the type equals the single string
     * mapped to 10; a set paper, the four listed types and any other type all give 0.
     */
    public static int getPrinterMargin(String str) {
        if (printPaper == null && !"QLN420".equals(str) && !"QLN320".equals(str) && !"QLN220".equals(str) && !"Senraise".equals(str)) {
            return "RJ2150".equals(str) ? 10 : 0;
        } else {
            return 0;
        }
    }

    /**
     * Printable width in dots: the paper's image-area width when a paper is set, otherwise a table
     * width minus a per-type offset, e.g. 832 − 60 = 772 for the first listed type and 592 for any
     * type not listed.
     */
    public static int getPrinterWidth(String str) {
        Paper paper = printPaper;
        int mImageAreaWidthDot;
        if (paper != null) {
            mImageAreaWidthDot = paper.mImageAreaWidthDot;
        } else {
            int width;
            int i;
            if ("QLN420".equals(str)) {
                width = 832;
                i = 60;
            } else if ("QLN320".equals(str)) {
                width = 592;
                i = 20;
            } else if ("QLN220".equals(str) || "Senraise".equals(str)) {
                width = 384;
                i = 0;
            } else if ("RJ2150".equals(str)) {
                width = 407;
                i = 0;
            } else {
                width = 592;
                i = 0;
            }
            mImageAreaWidthDot = width - i;
            Log.i("q", new StringBuilder("getPrinterWidth ").append(width).append(" - ").append(i).append(" = ").append(mImageAreaWidthDot).toString());
        }
        return mImageAreaWidthDot;
    }

    /**
     * Multiplies the parsed value by 25.4 and by 8 and rounds, so "4" gives 813; text that is not
     * a float keeps the default 592.
     */
    public static int getPaperLength(String str) {
        int i = 592;
        try {
            float parseFloat = Float.parseFloat(str);
            int a = Math.round(25.4f * parseFloat * 8.0f);

            Log.i("q", "getPaperLength " + a + " <-- " + parseFloat);
           i = a;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * A non-empty paper length on the element overrides the printer width; otherwise the result is
     * the printer width less the margin on both sides, e.g. 407 − 2 × 10 = 387.
     */
    @Override
    public int getLayoutWidth() {
        TreeElement treeElement = this.formController.getQuestionPrompt(this.formIndex).mTreeElement;
        if (!"".equals(treeElement.getPaperLength())) {
            return getPaperLength(treeElement.getPaperLength());
        }
        String printType = treeElement.getPrintType();
        int printerWidth = getPrinterWidth(printType);
        printerWidth -= getPrinterMargin(treeElement.getPrintType()) * 2;
        Log.i("q", "getLayoutWidth " + printerWidth + " <-- " + printType);
        return printerWidth;
    }

    /**
     * Encodes with UTF-8 and a margin of 1. The requested height is a third of the width, e.g. 300
     * gives 100, except for QR, which is square. The bitmap takes the returned matrix's own size.
     * Any exception, such as content the chosen format cannot encode, returns null.
     */
    public static Bitmap encodeStringToBitmap(String barcodeStr, BarcodeFormat format, int width) {
        try {
            Map hints = new EnumMap(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, Integer.valueOf(1));
            int targetBarcodeHeight = width / 3;
            if (format == BarcodeFormat.QR_CODE) {
                targetBarcodeHeight = width;
            }
            Log.i("q", new StringBuilder("encodeStringToBitmap ").append(format).append(", printW: ").append(width).append(", printH:").append(targetBarcodeHeight).toString());
            com.google.zxing.common.BitMatrix result = new MultiFormatWriter().encode(barcodeStr, format, width, targetBarcodeHeight, hints);
            int matrixWidth = result.getWidth();
            int matrixHeight = result.getHeight();
            // Pixels are stored row by row, so (x, y) sits at y × width + x, matching the stride
            // passed to setPixels; set bits become opaque black (-16777216) and the rest opaque
            // white (-1).
            int[] pixels = new int[(matrixWidth * matrixHeight)];
            for (int y = 0; y < matrixHeight; y++) {
                int yOffset = y * matrixWidth;
                for (int x = 0; x < matrixWidth; x++) {
                    pixels[yOffset + x] = result.get(x, y) ? -16777216 : -1;
                }
            }
            Bitmap bmpBarcode = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            bmpBarcode.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
            return bmpBarcode;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * -1 as an ARGB int is opaque white, so no cell gets a visible fill.
     */
    @Override
    public final int getFillColor(int row, int col) {
        return -1;
    }

    /**
     * The first state set is the negation of the second, so text takes the
     * shading_disable_text_color resource in one state and black in the other.
     */
    @Override
    public final ColorStateList getShadedTextColor(int row, int col) {
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{16842910}}, new int[]{getContext().getResources().getColor(R.color.shading_disable_text_color), -16777216});
        return colorStateList;
    }

    @Override
    public final boolean isShaded(int row, int col) {
        return false;
    }

    /**
     * Columns take their widths from each cell's percentage in buildRows, so the base class sizing
     * is skipped.
     */
    @Override
    public final void setColumnWidths() {
        Log.i("q", "setColumnWidth DO NOTHING");
    }

    @Override
    public int getHeadingTextColor() {
        return -1;
    }

    /**
     * Recursively replaces each TextView's text with a copy bolded over its full length; a thrown
     * error or exception stops the walk at that level and is printed.
     */
    public static void setBoldTextViews(ViewGroup tl) {
        try {
            for (int k = 0; k < tl.getChildCount(); k++) {
                View cellVg = tl.getChildAt(k);
                if (cellVg instanceof TextView) {
                    TextView cellText = (TextView) cellVg;
                    Log.i("q", "setBoldTextView " + cellText.getText());
                    Spannable WordtoSpan = new SpannableString(cellText.getText());
                    WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, WordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cellText.setText(WordtoSpan);
                } else if (cellVg instanceof ViewGroup) {
                    setBoldTextViews((ViewGroup) cellVg);
                }
            }
        } catch (Error er) {
            er.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The text of the first TextView (depth first) under view that shows some text, or "" when
     * there is none. Used to print the value a question view displays.
     */
    public static String findFirstText(View view) {
        // Unlike getAnswerInFormat, whitespace-only text counts as found here, because only the
        // length is checked.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                return text.toString();
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = findFirstText(group.getChildAt(i));
                if (text.length() > 0) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * Stops the form walk at the first question or group that a cell still without an index
     * prints, and keeps that cell in pendingCell. When the cell's path is inside a repeat, the
     * instance numbered labelWidth (this table's repeat row) is the one that matches.
     */
    static final class CellCondition implements FormDef.IncrementCondition {
        final AnswerProvider table;

        CellCondition(AnswerProvider table) {
            this.table = table;
        }

        @Override
        public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef def) {
            // Only a question or group at the deepest level of the index can stop the walk.
            int last = indexes.size() - 1;
            if (last < 0 || !(elements.elementAt(last) instanceof org.elrovex.core.model.QuestionDef
                    || elements.elementAt(last) instanceof org.elrovex.core.model.GroupDef)) {
                return false;
            }
            TreeReference childRef = def.getChildInstanceRef(elements, multiplicities);
            TreeElement element = def.getInstance().resolveReference(childRef);
            // dataName is compared to the generic path, so it matches only when written without
            // instance positions; cells that already have an index are skipped, so each cell binds
            // once.
            String genericPath = childRef.genericize().toString();
            for (ZebraPrintView.PrintObj[] row : table.cells) {
                for (ZebraPrintView.PrintObj cell : row) {
                    if (cell == null || cell.index != null || !genericPath.equals(cell.dataName)) {
                        continue;
                    }
                    TreeReference cellRef = XPathReference.getPathExpr(cell.dataName).getReference()
                            .contextualize(table.formIndex.getReference());
                    TreeElement cellElement = def.getInstance().resolveReference(cellRef);
                    // When the path does not resolve directly it is expanded, and the instance at
                    // position labelWidth is tried; with labelWidth or fewer instances the cell
                    // cannot match here.
                    if (cellElement == null) {
                        Vector refs = def.getInstance().expandReference(cellRef);
                        if (refs.size() > table.labelWidth) {
                            cellElement = def.getInstance().resolveReference((TreeReference) refs.elementAt(table.labelWidth));
                        }
                    }
                    // Comparing element references makes the walk stop at that exact instance
                    // rather than at any node with the same generic path.
                    if (cellElement != null && element != null && cellElement.getRef().equals(element.getRef())) {
                        table.pendingCell = cell;
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
