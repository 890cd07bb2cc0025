/*
 * Builds the rows of a form hierarchy list from HierarchyElement entries. Each getView call
 * creates a new RepeatLayout and inflates one of four layouts, chosen by the element's type and
 * hasAction flag: a question with its answer, a repeat section header, a repeat entry, or an
 * add-new row. Each row's text width is set from the display width minus the container's side
 * padding. Each row is also indented through StringUtils.applyOffset according to its form index
 * depth. isEnabled reads the same type codes, so section headers and plain repeat entries don't
 * respond to taps.
 */
package org.raltalor.collect.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.views.RepeatLayout;

public final class HierarchyAdapter extends BaseAdapter {
    public final Context context;
    /**
     * Every entry must be an HierarchyElement, because getView and isEnabled cast each
     * one.
     */
    public List items = new ArrayList();

    /**
     * The context must be an Activity for rows of types 1 to 3, because getView casts it to read
     * the display width; it also provides the layout inflater.
     */
    public HierarchyAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the position, so ids shift when entries are added or removed.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        HierarchyElement hierarchyElement = (HierarchyElement) items.get(position);
        Context context = this.context;
        // The recycled view argument is ignored; each call builds and returns a new layout, so
        // nothing carries over from a previous row.
        RepeatLayout repeatLayout = new RepeatLayout(context);
        FormEntryModel formEntryModel = hierarchyElement.model;
        int type = hierarchyElement.type;
        FormIndex formIndex = hierarchyElement.formIndex;
        // Type 1 is a question, 2 a repeat section and 3 a repeat entry or the add-new row
        if (type == 1) {
            ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.question_view, repeatLayout, true);
            TreeElement treeElement = hierarchyElement.prompt.mTreeElement;
            // Data type 17 hides both labels and clears the background of the question_intact
            // view, so the row shows no question text.
            if (treeElement.dataType != 17) {
                TextView textView = (TextView) repeatLayout.findViewById(R.id.question_text);
                textView.setHorizontallyScrolling(false);
                AppUtils.instance.getClass();
                // Special characters are processed before the text is turned into styled text, and
                // a required question gets a red asterisk appended as a font tag.
                String prepareText = AppUtils.processSpecialChars(hierarchyElement.primaryText);
                if (treeElement.required) {
                    textView.setText(AppUtils.toSpanned(prepareText + " <font color=\"red\">*</font>"));
                } else {
                    textView.setText(AppUtils.toSpanned(prepareText));
                }
                TextView textView2 = (TextView) repeatLayout.findViewById(R.id.value_text);
                textView2.setHorizontallyScrolling(false);
                String value = hierarchyElement.secondaryText;
                // A null or blank value hides the value label instead of showing
                // an empty line. Any other value gets a trailing space.
                if (value != null && !value.trim().equals("")) {
                    textView2.setText(value.concat(" "));
                } else {
                    textView2.setVisibility(View.GONE);
                }
            } else {
                repeatLayout.findViewById(R.id.question_text).setVisibility(View.GONE);
                repeatLayout.findViewById(R.id.value_text).setVisibility(View.GONE);
                repeatLayout.findViewById(R.id.question_intact).setBackgroundDrawable(null);
            }
            // Data type 15 makes the question label match the parent width with wrapped
            // height and adds padding.
            if (treeElement.dataType == 15) {
                TextView textView3 = (TextView) repeatLayout.findViewById(R.id.question_text);
                textView3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textView3.setPadding(10, 5, 10, 5);
                ((TextView) repeatLayout.findViewById(R.id.value_text)).setPadding(10, 5, 10, 5);
                ((LinearLayout) repeatLayout.findViewById(R.id.question_container)).setPadding(2, 2, 2, 2);
            }
            Activity activity = (Activity) context;
            FrameLayout frameLayout = (FrameLayout) repeatLayout.findViewById(R.id.question_view_frame);
            // Side padding is the sum of the two dimension values, each truncated to int
            // separately; for example, a 1080 px display with 16.5 px on each side gives 1080 - 32
            // = 1048 px of width.
            int horizontalPadding = (int) repeatLayout.getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) repeatLayout.getResources().getDimension(R.dimen.inside_widget_container_padding_right);
            int width = activity.getWindowManager().getDefaultDisplay().getWidth() - horizontalPadding;
            frameLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout linearLayout = (LinearLayout) repeatLayout.findViewById(R.id.offset_container);
            // A question at depth 1 is not offset; at depth 3, applyOffset is called with 2 and 3
            // - 1 = 2.
            int depth = formIndex.getDepth();
            if (depth > 1) {
                StringUtils.applyOffset(repeatLayout.getContext(), linearLayout, 2, depth - 1);
            }
        } else if (type == 2) {
            ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.repeat_section_view, repeatLayout, true);
            org.elrovex.form.api.FormEntryCaption element = formEntryModel.getElement(formIndex);
            int depth2 = formIndex.getDepth();
            TextView textView4 = (TextView) repeatLayout.findViewById(R.id.question_text);
            Activity activity2 = (Activity) context;
            int horizontalPadding2 = (int) repeatLayout.getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) repeatLayout.getResources().getDimension(R.dimen.inside_widget_container_padding_right);
            textView4.setWidth(activity2.getWindowManager().getDefaultDisplay().getWidth() - horizontalPadding2);
            // Adding 1 turns the multiplicity into the number shown, so a multiplicity of 0 is
            // labeled (1).
            int elementMultiplicity = element.index.getElementMultiplicity() + 1;
            textView4.setText(element.getLongText() + " (" + elementMultiplicity + ")");
            LinearLayout linearLayout2 = (LinearLayout) repeatLayout.findViewById(R.id.offset_container);
            // The instance shown as (1) gets offset argument 3 and every later one gets 1, both
            // with the full depth, whereas questions and repeat entries pass depth - 1.
            if (elementMultiplicity == 1) {
                StringUtils.applyOffset(repeatLayout.getContext(), linearLayout2, 3, depth2);
            } else {
                StringUtils.applyOffset(repeatLayout.getContext(), linearLayout2, 1, depth2);
            }
        } else if (type != 3) {
            // Any type other than 1, 2 or 3 is only logged, and the empty RepeatLayout is still
            // returned as the row.
            android.device.StringHelpers.logDebugValueFirst(type, "HierarchyElementView - Type ", "HierarchyElementView");
        } else {
            int depth3 = formIndex.getDepth();
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
            TextView textView5;
            // hasAction selects the add-new layout and its text view; without it, the repeat
            // question layout is used and its text is hidden.
            if (hierarchyElement.hasAction) {
                layoutInflater.inflate(R.layout.repeat_add_new_view, repeatLayout, true);
                textView5 = (TextView) repeatLayout.findViewById(R.id.add_new_text);
            } else {
                layoutInflater.inflate(R.layout.repeat_question_view, repeatLayout, true);
                textView5 = (TextView) repeatLayout.findViewById(R.id.question_text);
                textView5.setVisibility(View.GONE);
            }
            Activity activity3 = (Activity) context;
            int horizontalPadding3 = (int) repeatLayout.getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) repeatLayout.getResources().getDimension(R.dimen.inside_widget_container_padding_right);
            textView5.setWidth(activity3.getWindowManager().getDefaultDisplay().getWidth() - horizontalPadding3);
            LinearLayout linearLayout3 = (LinearLayout) repeatLayout.findViewById(R.id.offset_container);
            // Both branches apply the same offset; the only difference is that the add-new row
            // gets the element's click listener.
            if (hierarchyElement.hasAction) {
                StringUtils.applyOffset(repeatLayout.getContext(), linearLayout3, 4, depth3 - 1);
                repeatLayout.setNewRepeatOnClickListener(hierarchyElement.actionListener);
            } else {
                StringUtils.applyOffset(repeatLayout.getContext(), linearLayout3, 4, depth3 - 1);
            }
        }
        // The list background shows through.
        repeatLayout.setBackgroundColor(Color.TRANSPARENT);
        return repeatLayout;
    }

    @Override
    public final boolean isEnabled(int position) {
        HierarchyElement hierarchyElement = (HierarchyElement) items.get(position);
        if (hierarchyElement != null) {
            int type = hierarchyElement.type;
            if (type == 2) {
                return false;
            }
            if (type == 3) {
                return hierarchyElement.hasAction;
            }
        }
        return super.isEnabled(position);
    }
}
