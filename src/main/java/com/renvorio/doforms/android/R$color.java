/*
 * Holds integer identifiers for colour resources, one public static field each, named for
 * calendars, form lists, buttons, error screens, switches, tables and scanner views. Each value is
 * an identifier rather than a colour: code resolves it through the platform's resources to get the
 * colour, and treating the int itself as an ARGB value paints an unrelated colour. Values ascend
 * in declaration order but with gaps, and they lie above every identifier in R$anim, R$array,
 * R$attr and R$bool.
 */
package com.renvorio.doforms.android;

public final class R$color
{
    /**
     * The private constructor leaves the class usable only through its static fields.
     */
    private R$color(){}
    
    /**
     * Fields are non-final statics, so none is a compile-time constant and none can be a switch
     * case label.
     */
    public static int agenda_group_name_background_color=2131034138;
    public static int calculate_text_color=2131034153;
    /**
     * The calendar_ colour identifiers run consecutively from 2131034154 to 2131034160. Their
     * names echo identifiers in R$attr such as current_month_day_color, but nothing in either
     * class connects the two.
     */
    public static int calendar_current_month_day_color=2131034154;
    public static int calendar_month_color=2131034155;
    public static int calendar_month_container_background_color=2131034156;
    public static int calendar_off_month_day_color=2131034157;
    public static int calendar_selected_color=2131034158;
    public static int calendar_week_name_background_color=2131034159;
    public static int calendar_week_name_color=2131034160;
    /**
     * Values jump here from 2131034160 to 2131034167, so an identifier cannot be found by adding
     * one to its neighbour.
     */
    public static int cell_border_selected_color=2131034167;
    public static int contents_text=2131034179;
    public static int default_frame=2131034180;
    public static int default_menu_icon_color=2131034181;
    public static int disabled_tab_text_color=2131034186;
    public static int disabled_text_color=2131034187;
    public static int doforms_base_green=2131034188;
    public static int doforms_base_orange=2131034189;
    public static int doforms_bg_gray=2131034190;
    public static int doforms_dark_blue=2131034191;
    public static int doforms_dark_gray=2131034192;
    public static int doforms_light_black=2131034193;
    public static int doforms_light_blue=2131034194;
    public static int doforms_light_gray=2131034195;
    public static int enabled_tab_text_color=2131034196;
    public static int enabled_text_color=2131034197;
    public static int encode_view=2131034198;
    public static int error_bg_gray=2131034199;
    public static int error_border=2131034200;
    public static int error_btn_black=2131034201;
    public static int error_btn_blue=2131034202;
    public static int error_btn_orange=2131034203;
    public static int form_list_divider_color=2131034208;
    public static int form_list_frame_item_border=2131034209;
    public static int form_list_project_divider_color=2131034210;
    public static int form_list_project_text_color=2131034211;
    public static int form_list_text_color=2131034212;
    public static int form_list_up_down_button_color=2131034213;
    public static int gray_light=2131034214;
    public static int grayslate=2131034215;
    /**
     * green, red and solid_green are separate identifiers with different values, 2131034216,
     * 2131034634 and 2131034671, so similar names do not imply the same colour resource.
     */
    public static int green=2131034216;
    public static int help_button_view=2131034217;
    public static int help_view=2131034218;
    public static int light_blue=2131034221;
    public static int menu_button_background=2131034234;
    public static int nav_bar_default_background=2131034235;
    public static int nav_bar_default_color=2131034236;
    public static int nav_bar_default_selected_color=2131034237;
    public static int new_first_screen_background_color=2131034238;
    public static int new_first_screen_dot_color=2131034239;
    public static int new_first_screen_learn_more_button_color=2131034240;
    public static int new_first_screen_learn_more_button_text_color=2131034241;
    public static int new_first_screen_selected_dot_color=2131034242;
    public static int new_first_screen_sign_in_button_color=2131034243;
    public static int new_first_screen_sign_in_button_text_color=2131034244;
    public static int new_first_screen_start_trial_button_color=2131034245;
    public static int new_first_screen_start_trial_button_text_color=2131034246;
    public static int new_style_blue_button_color=2131034247;
    public static int new_style_button_pressed_color=2131034248;
    public static int new_style_disabled_button_color=2131034249;
    public static int new_style_gray_button_color=2131034250;
    public static int new_style_header_color=2131034251;
    public static int notice_alert_bar_default_color=2131034252;
    public static int notice_alert_text_default_color=2131034253;
    public static int notice_text_default_color=2131034254;
    public static int photopayButtonBackgroundDisabled=2131034258;
    public static int photopayButtonBackgroundNormal=2131034259;
    public static int photopayButtonBackgroundPressed=2131034260;
    public static int photopayButtonBorder=2131034261;
    public static int photopayButtonForeground=2131034262;
    public static int places_text_white_alpha_26=2131034276;
    public static int possible_result_points=2131034280;
    /**
     * The largest gap, from 2131034280 to 2131034632, lies between possible_result_points and
     * readonly_text_color, so code must not assume the identifiers are dense.
     */
    public static int readonly_text_color=2131034632;
    public static int recognized_frame=2131034633;
    public static int red=2131034634;
    public static int result_image_border=2131034635;
    public static int result_minor_text=2131034636;
    public static int result_points=2131034637;
    public static int result_text=2131034638;
    public static int result_view=2131034639;
    public static int sbc_header_text=2131034642;
    public static int sbc_header_view=2131034643;
    public static int sbc_layout_view=2131034644;
    public static int sbc_list_item=2131034645;
    public static int sbc_page_number_text=2131034646;
    public static int sbc_snippet_text=2131034647;
    public static int shading_button_fill_color=2131034652;
    public static int shading_button_pressed_color=2131034653;
    public static int shading_button_text_color=2131034654;
    public static int shading_disable_text_color=2131034655;
    public static int shading_enabled_text_color=2131034656;
    public static int shading_fill_color=2131034657;
    public static int shading_label_heading_color=2131034658;
    public static int shading_label_lines_color=2131034659;
    public static int shading_label_text_color=2131034660;
    public static int shading_selected_text_color=2131034661;
    public static int shading_text_color=2131034662;
    public static int share_text=2131034663;
    public static int share_view=2131034664;
    public static int signup_blue=2131034665;
    public static int signup_dark_gray=2131034666;
    public static int signup_orange=2131034667;
    public static int sketch_checkmark_color=2131034668;
    public static int sketch_x_tool_color=2131034669;
    public static int solid_blue=2131034670;
    public static int solid_green=2131034671;
    public static int solid_grey=2131034672;
    public static int solid_red=2131034673;
    public static int solid_yellow=2131034674;
    public static int status_text=2131034675;
    public static int status_view=2131034676;
    /**
     * The switch_button_ identifiers split into on and off sets with separate background and
     * foreground entries. Only the off set has a stroke identifier.
     */
    public static int switch_button_off_background_color=2131034677;
    public static int switch_button_off_background_stroke_color=2131034678;
    public static int switch_button_off_color=2131034679;
    public static int switch_button_on_background_color=2131034680;
    public static int switch_button_on_color=2131034681;
    public static int table_grid_line_color=2131034688;
    /**
     * table_row_color_0 and table_row_color_1 are separate fields one apart, at 2131034689 and
     * 2131034690. Choosing between them means naming the field, because the spacing between
     * identifiers is not fixed elsewhere in this class.
     */
    public static int table_row_color_0=2131034689;
    public static int table_row_color_1=2131034690;
    public static int titlebackgroundcolor=2131034691;
    public static int titletextcolor=2131034692;
    /**
     * transparent is an identifier like the rest, 2131034695, not a zero-alpha colour value, so it
     * must be resolved before it is used as a colour.
     */
    public static int transparent=2131034695;
    public static int urovo_main_color=2131034696;
    public static int viewfinder_frame=2131034697;
    public static int viewfinder_laser=2131034698;
    public static int viewfinder_mask=2131034699;
    public static int violet=2131034700;
    public static int webslideshow_confirm_option=2131034701;
    public static int workforce_back_to_home_button_background_color=2131034702;
    /**
     * workforce_background_color, at 2131034703, is the highest identifier in this class and
     * higher than any in R$anim, R$array, R$attr and R$bool.
     */
    public static int workforce_background_color=2131034703;
  }
