/*
 * Holds integer identifiers for attributes named for calendar colours, backgrounds and next and
 * previous icons. The values ascend but skip, for example from 2130903112 to 2130903166, so no
 * identifier can be derived by adding to another.
 */
package com.renvorio.doforms.android;

public final class R$attr
{
    private R$attr(){}
    
    public static int calender_background=2130903112;
    public static int current_month_day_color=2130903166;
    public static int month_color=2130903305;
    public static int month_container_background_color=2130903306;
    public static int next_icon=2130903312;
    public static int off_month_day_color=2130903314;
    public static int previous_icon=2130903327;
    public static int selected_day_text_color=2130903345;
    public static int selector_color=2130903346;
    public static int week_name_color=2130903425;
    public static int week_name_container_background_color=2130903426;
  }
