/*
 * Shows shipping rates as a table with carrier, service level, days, amount and a purchase-button
 * column. loadRates rebuilds the table on each call. It sizes the columns from the header
 * captions, wraps a JSON array of rates under a "rates" key, and parses it with Gson into a
 * Shipment, adding one row per Rate. Each button carries its Rate as its view tag and gets the
 * purchaseClickListener held at build time. A listener set after loadRates therefore reaches only
 * buttons built by a later call.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.shippo.model.Rate;
import com.shippo.model.Shipment;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.widgets.StringWidget;

public class ShippingRateTable extends doFormsTableLayout {
    /**
     * Null until set; a button built while this is null has no click handler.
     */
    public OnClickListener purchaseClickListener = null;
    public FormEntryPrompt form;

    public ShippingRateTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Affects only buttons built by later loadRates calls.
     */
    public void setPurchaseButonOnClickListener(OnClickListener listener) {
        this.purchaseClickListener = listener;
    }

    /**
     * Rebuilds the header and one row per rate. A non-empty address replaces the prompt's answer
     * as the source of the rates payload.
     */
    public final void loadRates(String address, FormEntryPrompt prompt) {
        this.form = prompt;

        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        TableRow header_row = ((TableRow) inflater.inflate(
                R.layout.tablet_fixed_table_row_header, null, true));

        TableRow key_row = ((TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null,
                true));

        float density = getContext().getResources().getDimension(
                R.dimen.shading_padding);
        int maxWidth = getLayoutWidth();
        TextView tv = null;
        int width, tableWidth;

        setRowMinHeight(header_row);
        setRowMinHeight(key_row);

        ArrayList<String> captions = new ArrayList<String>();
        captions.add(getResources().getString(R.string.shipping_carrier));
        captions.add(getResources().getString(R.string.shipping_level));
        captions.add(getResources().getString(R.string.shipping_days));
        captions.add(getResources().getString(R.string.shipping_amount));
        // The button column has an empty caption. Its five weights match the five captions and sum
        // to 100.
        captions.add("");

        captionTexts = captions;
        equallySpaceColumns = false;
        columnWeights = new float[]{25.0f, 25.0f, 15.0f, 15.0f, 20.0f};

        // Sized to the caption count, so header index i lines up with columnWidths[i].
        columnWidths = new int[captions.size()];

        for (int i = 0; i < captionTexts.size(); i++) {
            tv = createHeaderCell(0, i, (String) captionTexts.get(i));

            header_row.addView(tv, new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

            width = getBoundWidth(tv);

            // For example, a measured width of 90 with 8px padding gives 106, clamped to the
            // layout width if that width is 106 or less.
            tableWidth = width + (int) (2 * density);
            if (tableWidth < maxWidth) {
                columnWidths[i] = tableWidth;
            } else {
                columnWidths[i] = maxWidth;
            }
        }

        addView(header_row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

        // An answer such as [{...}] becomes {"rates":[{...}]}, matching Shipment's rates field. A
        // null answer concatenates to {"rates":null}.
        String ratesJson = "{\"rates\":" + prompt.getAnswerText() + "}";
        if (!StringUtils.isNullOrEmpty(address)) {
            // When address is non-empty, the payload is built from it through
            // StringHelpers.wrapped instead of from the prompt's answer.
            ratesJson = android.device.StringHelpers.wrapped("{\"rates\":", address, "}");
        }

        Shipment shp = new Gson().fromJson(ratesJson, Shipment.class);
        // Null rates, as from {"rates":null}, become an empty list, leaving just the header.
        for (Rate rate : shp.getRates() != null ? shp.getRates() : new ArrayList<Rate>()) {
            key_row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);

            tv = createCell(rate.getProvider().toString());
            key_row.addView(tv, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

            // The cast relies on Gson having produced a LinkedTreeMap for the service level, as it
            // does for a JSON object bound to an untyped field; the name is then read by key.
            tv = createCell(((LinkedTreeMap) rate.getServicelevel()).get("name").toString());
            key_row.addView(tv, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

            // Prefers days, then estimated days, then an empty cell; for example, days null with
            // estimated days 3 shows "3".
            if (rate.getDays() != null) {
                tv = createCell(rate.getDays().toString());
            } else if (rate.getEstimateDays() != null) {
                tv = createCell(rate.getEstimateDays().toString());
            } else {
                tv = createCell("");
            }

            key_row.addView(tv, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

            // Joins amount and currency with a space, for example "12.50 USD".
            tv = createCell(rate.getAmount().toString() + " " + rate.getCurrency().toString());
            key_row.addView(tv, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

            // Falls back to the string resource when the prompt gives no button text.
            String buttonText = prompt.getPurchaseBtnText();
            if (StringUtils.isNullOrEmpty(buttonText))
                buttonText = getResources().getString(R.string.shipping_purchase);

            LayoutInflater btn_inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against this table for layout params but not attached; the row adds the
            // container itself.
            View imageButtonContainer = btn_inflater.inflate(
                    R.layout.shipping_purchase_btn, this, false);

            Button btn = imageButtonContainer.findViewById(R.id.purchase_btn);
            btn.setText(buttonText);
            // The listener can read the clicked rate from the view's tag.
            btn.setTag(rate);
            btn.setOnClickListener(purchaseClickListener);

            // set button background color
            btn.setBackgroundDrawable(this.form.getShadedButtonDrawable(getContext()));

            // set button text color
            btn.setTextColor(this.form.getShadedButtonTextColor(getContext()));

            // Twice the margin dimension; for example, 4px gives an 8px margin on each side.
            float buttonPadding = 2 * getContext().getResources().getDimension(
                    R.dimen.table_image_button_margin);

            // The cast requires the button's parent in the layout to be a LinearLayout. Editing
            // the params in place takes effect once the container is added.
            LinearLayout.LayoutParams btnlp = (LinearLayout.LayoutParams) btn.getLayoutParams();

            btnlp.topMargin = (int) (1 * buttonPadding);
            btnlp.leftMargin = (int) (1 * buttonPadding);
            btnlp.rightMargin = (int) (1 * buttonPadding);
            btnlp.bottomMargin = (int) (1 * buttonPadding);
            btnlp.gravity = Gravity.CENTER;

            key_row.addView(imageButtonContainer, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));

            addView(key_row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        // The header row was already added, so the count is at least one here.
        if (getChildCount() != 0) {
            setColumnWidths();
            setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
        }
    }

    /**
     * Builds an unattached header cell. The white heading color is set after setTextAppearance so
     * that a color in the style can't override it.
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
     * Builds a body cell styled with the widget text style and that style's own color.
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
     * The disabled state is listed first, so disabled cells use the shading-disable color and
     * enabled cells black.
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
     * Even shaded rows get the row color and shaded border cells in non-shaded rows get the
     * heading color. Everything else keeps -1, which equals Color.WHITE.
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
     * Screen width minus twice the container's left padding and this view's horizontal padding;
     * the context must be an Activity.
     */
    @Override
    public int getLayoutWidth() {
        Activity activity = (Activity) getContext();

        int paddingExtra = 2 * (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
        int layoutWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - paddingExtra - getPaddingLeft()
                - getPaddingRight();

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(layoutWidth, "getLayoutWidth ", "ShippingRateTable");

        return layoutWidth;
    }

    /**
     * Skips the superclass until loadRates has allocated columnWidths.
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
}
