/*
 * Pairs each attribute array, passed to Context.obtainStyledAttributes, with int constants that
 * index the returned TypedArray. Each index constant must equal the position of its attribute in
 * the matching array.
 */
package com.renvorio.doforms.android;

public final class R$styleable {

    /**
     * These 11 IDs ascend, and CalenderView_calender_background (0) through
     * CalenderView_week_name_container_background_color (10) index them in that order. Reordering
     * the array without renumbering would make reads return another attribute's value.
     */
    public static int[] CalenderView = new int[]{
            2130903112,
            2130903166,
            2130903305,
            2130903306,
            2130903312,
            2130903314,
            2130903327,
            2130903345,
            2130903346,
            2130903425,
            2130903426};

    public static int CalenderView_calender_background = 0;
    public static int CalenderView_current_month_day_color = 1;
    public static int CalenderView_month_color = 2;
    public static int CalenderView_month_container_background_color = 3;
    public static int CalenderView_next_icon = 4;
    public static int CalenderView_off_month_day_color = 5;
    public static int CalenderView_previous_icon = 6;
    public static int CalenderView_selected_day_text_color = 7;
    public static int CalenderView_selector_color = 8;
    public static int CalenderView_week_name_color = 9;
    public static int CalenderView_week_name_container_background_color = 10;
    /**
     * The platform attribute android.R.attr.button comes first at index 0, ahead of the two larger
     * IDs at indices 1 and 2, keeping the array ascending.
     */
    public static int[] CompoundButton = new int[]{
            android.R.attr.button,
            2130903110,
            2130903111};
    public static int CompoundButton_android_button = 0;
    public static int CompoundButton_buttonTint = 1;
    public static int CompoundButton_buttonTintMode = 2;

    private R$styleable() {
    }
}
