/*
 * Renders popup menu rows from pairs of resource ids. Each row gets a label and theme-driven
 * colors, plus a left icon and a click listener when the row view is a Button. Entries listed in
 * disabledItems are drawn disabled with the disabled text color. Every row also gets a new
 * StateListDrawable background whose idle color comes from the theme and whose pressed and focused
 * color is fixed.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.util.ArrayList;
import java.util.List;

public final class PopupMenuAdapter extends ArrayAdapter {
    // Fields
    public List menuItems;
    /**
     * Holds label string ids. getView boxes each entry's [0] to an Integer to look it up, so this
     * field must be non-null once menuItems has entries.
     */
    public ArrayList disabledItems;
    /**
     * Attached to every row that is a Button; a single listener serves all of them.
     */
    public View.OnClickListener clickListener;

    // Constructor
    public PopupMenuAdapter(Context context, int layoutResourceId, List objects) {
        super(context, layoutResourceId, objects);
    }

    // Methods
    @Override
    public final View getView(int i, View inflateView, ViewGroup parent) {
        View popupMenuView = inflateView;
        if (popupMenuView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService("layout_inflater");
            popupMenuView = layoutInflater.inflate(
                    R.layout.custom_popup_menu_item, parent, false);
        }
        if (menuItems != null && menuItems.size() > 0) {
            TextView menuItemTextView = (TextView) popupMenuView
                    .findViewById(R.id.text);
            Resources r = getContext().getResources();
            // Each menuItems entry is an int[] where [0] is the label's string resource id and [1]
            // the icon's drawable resource id.
            menuItemTextView.setText(r.getString(((int[]) menuItems.get(i))[0]));
            // Only a Button row gets the click listener and the icon, placed on the left at its
            // intrinsic size.
            if (menuItemTextView instanceof Button) {
                ((Button) menuItemTextView).setOnClickListener(clickListener);
                ((Button) menuItemTextView)
                        .setCompoundDrawablesWithIntrinsicBounds(getContext()
                                .getResources().getDrawable(
                                        ((int[]) menuItems.get(i))[1]), null,
                                null, null);
            }
            CustomLayoutUtils customLayoutUtils = CustomLayoutUtils.INSTANCE;
            Context context = getContext();
            int enabledText = R.color.enabled_text_color;

            customLayoutUtils.getClass();
            enabledText = CustomLayoutUtils.getCustomColor(context, "mb_icon_text_color",
                    enabledText);
            menuItemTextView.setTextColor(enabledText);
            // Enabling first resets a recycled row that was disabled while it showed another
            // entry.
            menuItemTextView.setEnabled(true);
            // Setting the same params again asks the view for a new layout pass.
            menuItemTextView.setLayoutParams(menuItemTextView.getLayoutParams());
            if (disabledItems.contains((((int[]) menuItems.get(i))[0]))) {
                menuItemTextView.setEnabled(false);
                menuItemTextView.setTextColor(getContext().getResources()
                        .getColor(R.color.disabled_text_color));
            }
        }

        // New background
        StateListDrawable backgroundStateListDrawable = new StateListDrawable();
        CustomLayoutUtils customLayoutUtils2 = CustomLayoutUtils.INSTANCE;
        Context context2 = getContext();
        int customColor = R.color.light_blue;
        customLayoutUtils2.getClass();

        ColorDrawable color2 = new ColorDrawable(CustomLayoutUtils.getCustomColor(
                context2, "mb_icon_unselected_color", customColor));

        // StateListDrawable picks the first added state set that matches, so order matters. For
        // example, an enabled, focused, unpressed row fails the first set (it needs unfocused) and
        // the second (it needs pressed), then takes color5 from the third.
        backgroundStateListDrawable.addState(new int[]{
                -android.R.attr.state_pressed, android.R.attr.state_enabled,
                -android.R.attr.state_focused}, color2);
        ColorDrawable color4 = new ColorDrawable(getContext().getResources()
                .getColor(R.color.new_style_button_pressed_color));

        backgroundStateListDrawable.addState(new int[]{
                android.R.attr.state_pressed, android.R.attr.state_enabled},
                color4);
        ColorDrawable color5 = new ColorDrawable(getContext().getResources()
                .getColor(R.color.new_style_button_pressed_color));

        backgroundStateListDrawable.addState(new int[]{
                -android.R.attr.state_pressed, android.R.attr.state_enabled,
                android.R.attr.state_focused}, color5);
        // Disabled, unpressed rows fall back to the same theme color that idle enabled rows use.
        backgroundStateListDrawable.addState(new int[]{
                -android.R.attr.state_pressed, -android.R.attr.state_enabled},
                color2);

        // Set the background
        popupMenuView.setBackgroundDrawable(backgroundStateListDrawable);
        return popupMenuView;
    }
}
