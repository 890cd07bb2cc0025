/*
 * Holds integer identifiers for boolean resources such as is_pre_30 and white_label. Each field is
 * the identifier, not the boolean, so its int value says nothing about the flag, which must be
 * read from the platform's resources.
 */
package com.renvorio.doforms.android;

public final class R$bool
{
    private R$bool(){}
    
    public static int atLeastHoneycomb=2130968579;
    public static int is_pre_30=2130968580;
    public static int large_screen=2130968581;
    public static int nav_button_alignParentBottom=2130968582;
    public static int no_map=2130968583;
    public static int scalable_ui=2130968584;
    public static int scalable_ui_bigger_five_inches=2130968585;
    public static int show_menu_popup_landscape=2130968586;
    public static int white_label=2130968587;
    public static int white_label_pin_required_default=2130968588;
    public static int workforce_start_trial_font_padding=2130968589;
  }
