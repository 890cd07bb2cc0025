/*
 * Renders RFID tag reads as a table with one header row (EPC, count, RSSI) and one row per tag.
 * The tag list comes from the form prompt's answer, which holds a JSON array of tag objects.
 * loadTags rebuilds the whole table on each call. It sizes the columns from the header captions,
 * parses the JSON with Gson into TagInfo objects, keys each one by EPC in tagsByEpc, and appends a
 * row per tag before it applies column widths and borders. getFillColor reads the prompt that
 * loadTags stores, so it relies on loadTags having run first.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.widgets.StringWidget;

public class RFIDTagTable extends doFormsTableLayout {
    /**
     * Built once in the constructor and reused by every loadTags call.
     */
    public final Gson gson;
    /**
     * Holds the tags from the last loadTags, in insertion order. A repeated EPC replaces the
     * earlier value but keeps its position, while a row is still added for every list element, so
     * the row count can exceed getTagSize.
     */
    public final LinkedHashMap<String, TagInfo> tagsByEpc = new LinkedHashMap<>();

    /**
     * Prompt from the last loadTags; getFillColor reads its form key.
     */
    public FormEntryPrompt form;

    public RFIDTagTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Handler(Looper.getMainLooper());
        this.gson = new GsonBuilder()
                .create();
    }

    /**
     * Clears the table, then rebuilds the header and one row per tag parsed from the prompt's
     * answer text.
     */
    public final void loadTags(FormEntryPrompt prompt) {
        this.form = prompt;

        // Clears every row, so repeated calls don't stack tables.
        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // With a null root, inflate returns the row itself, unattached, even though attachToRoot
        // is true.
        TableRow header_row = ((TableRow) inflater.inflate(
                R.layout.tablet_fixed_table_row_header, null, true));

        TableRow key_row = ((TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null,
                true));

        // This is a padding in pixels, added once on each side of a header cell's measured width.
        float density = getContext().getResources().getDimension(
                R.dimen.shading_padding);
        int maxWidth = getLayoutWidth();
        TextView tv = null;
        int width, tableWidth;

        setRowMinHeight(header_row);
        setRowMinHeight(key_row);

        // check length of captions of RFID field
        ArrayList<String> captions = new ArrayList<>();
        captions.add(getResources().getString(R.string.rfid_epc));
        captions.add(getResources().getString(R.string.rfid_count));
        captions.add(getResources().getString(R.string.rfid_rssi));

        captionTexts = captions;
        equallySpaceColumns = false;
        // Three weights, one per caption, summing to 100.
        columnWeights = new float[]{60.0f, 20.0f, 20.0f};

        // Sized to the caption count, so header index i lines up with columnWidths[i].
        columnWidths = new int[captions.size()];

        for (int i = 0; i < captionTexts.size(); i++) {
            tv = createHeaderCell(0, i, (String) captionTexts.get(i));

            header_row.addView(tv, new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

            width = getBoundWidth(tv);

            // For example, a measured width of 120 with 8px padding gives 136, which is kept
            // unless the layout width is 136 or less; a layout width of 100 would clamp it to 100.
            tableWidth = width + (int) (2 * density);
            if (tableWidth < maxWidth) {
                columnWidths[i] = tableWidth;
            } else {
                columnWidths[i] = maxWidth;
            }
        }

        addView(header_row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

        String jsonPayload = prompt.getAnswerText();
        android.device.StringHelpers.logDebug("addRowfromJson: ", jsonPayload, "RFIDTagTable");

        tagsByEpc.clear();
        // Only the header exists after removeAllViews, so this removes zero views here.
        removeViews(1, getChildCount() - 1);

        // The anonymous TypeToken subclass captures List<TagInfo>, so Gson builds TagInfo elements
        // instead of generic maps.
        Type listType = new TypeToken<List<TagInfo>>() {
        }.getType();

        // A null answer gives a null list and leaves only the header; malformed JSON throws out of
        // this method.
        List<TagInfo> list = gson.fromJson(jsonPayload, listType);
        if (list != null) {
            for (TagInfo index : list) {
                tagsByEpc.put(index.epc, index);
                Log.i("RFIDTagTable", "addTagRow info: " + index);

                key_row = ((TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null,
                        true));

                // Tagging the row with its EPC lets it be matched back to its entry in tagsByEpc.
                key_row.setTag(index.epc);

                tv = createCell(index.epc);
                key_row.addView(tv, new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

                tv = createCell(String.valueOf(index.count));
                key_row.addView(tv, new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

                tv = createCell(index.rssi);
                key_row.addView(tv, new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

                addView(key_row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
                setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
            }
        }

        // The header row was already added, so the count is at least one here.
        if (getChildCount() != 0) {
            setColumnWidths();
            setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
        }
    }

    /**
     * Builds an unattached header cell using this table's layout params. The white heading color
     * is set after setTextAppearance so that a color in the style can't override it.
     */
    @Override
    public final TextView createHeaderCell(int row, int col, String text) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        TextView header_cell = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header,
                this, false);

        header_cell.setTextAppearance(getContext(), R.style.TabletQuestionText);

        header_cell.setTextColor(getHeadingTextColor());
        text = AppUtils.instance.toDisplayText(text);
        header_cell.setText(text);
        header_cell.setBackgroundDrawable(new ShapeStateListDrawable(getContext()));
        StringWidget.setTablePadding(getContext(), header_cell);

        return header_cell;
    }

    /**
     * Builds a body cell with the widget text style; unlike the header, it keeps the style's
     * color.
     */
    public final TextView createCell(String text) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        TextView cell = (TextView) inflater
                .inflate(R.layout.tablet_fixed_table_cell, this, false);

        cell.setTextAppearance(getContext(), R.style.TabletStringWidgetText);

        text = AppUtils.instance.toDisplayText(text);
        cell.setText(text);
        cell.setBackgroundDrawable(new ShapeStateListDrawable(getContext()));
        StringWidget.setTablePadding(getContext(), cell);

        return cell;
    }

    /**
     * The disabled state comes first, so disabled cells get the shading-disable color and enabled
     * cells get black.
     */
    @Override
    public final ColorStateList getShadedTextColor(int row, int col) {
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled}
        }, new int[]{getContext().getResources().getColor(R.color.shading_disable_text_color),
                Color.BLACK});
    }

    /**
     * Returns the row color for even shaded rows, the heading color for shaded border cells in
     * non-shaded rows, and otherwise -1, which is the same int as Color.WHITE. For example, shaded
     * row 2 gets the row color and shaded row 3 gets -1.
     */
    @Override
    public final int getFillColor(int row, int col) {
        int cellColor = -1;

        int color = CustomLayoutUtils.INSTANCE.getRowColor(getContext(), form.getFormKey());

        if (isShadedRow(row)) {
            // only every other shaded row gets the row color
            if (row % 2 == 0) {
                cellColor = color;
            }
        } else {
            if (isShadedBorder(row, col)) {
                cellColor = CustomLayoutUtils.getHeadingColor(getContext(), form.getFormKey());
            }
        }

        return cellColor;
    }

    /**
     * Marks every cell as shaded.
     */
    @Override
    public final boolean isShaded(int row, int col) {
        return true;
    }

    /**
     * Takes the screen width minus twice the container's left padding and this view's own left and
     * right padding; for example, 1080 - 2*16 - 0 - 0 = 1048. The context must be an Activity, or
     * the cast throws.
     */
    @Override
    public int getLayoutWidth() {
        Activity activity = (Activity) getContext();

        int paddingExtra = 2 * (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
        int layoutWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - paddingExtra - getPaddingLeft()
                - getPaddingRight();

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(layoutWidth, "getLayoutWidth ", "RFIDTagTable");

        return layoutWidth;
    }

    /**
     * Returns without calling the superclass until loadTags has allocated columnWidths.
     */
    @Override
    public final void setColumnWidths() {
        if (columnWidths == null) {
            return;
        } else {
            super.setColumnWidths();
        }
    }

    @Override
    public int getHeadingTextColor() {
        return Color.WHITE;
    }

    /**
     * Counts distinct EPCs, not rows.
     */
    public int getTagSize() {
        return tagsByEpc.size();
    }

    /**
     * One tag read; its field names are the JSON keys that Gson maps. The constructor sets count
     * to 1, but mem is neither shown in the table nor printed by toString.
     */
    public static class TagInfo {
        public String epc;
        public String rssi;
        public int count = 1;
        public String mem;

        public TagInfo(String epc, String rssi, String mem) {
            this.epc = epc;
            this.rssi = rssi;
            this.mem = mem;
        }

        @Override
        public String toString() {
            return epc + ", " + rssi + ", " + count;
        }
    }
}
