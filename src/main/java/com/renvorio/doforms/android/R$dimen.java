/*
 * Holds the integer ids of the app's dimension resources, one static field per entry, so Java code
 * can name a size, margin, padding, radius or text size and resolve it at runtime through
 * Android's Resources methods such as getDimension, getDimensionPixelSize or
 * getDimensionPixelOffset. No field carries a measurement itself; each only selects a resource,
 * and the actual value comes from the app's bundled resources, which can differ by screen
 * configuration. Every value shares the 0x7f06 prefix, and the values rise in declaration order
 * with gaps between some neighbours, so one id can never be computed from another by adding an
 * offset.
 */
package com.renvorio.doforms.android;

public final class R$dimen {
    /**
     * The private constructor, together with the final class, means the class can be neither
     * instantiated nor subclassed, so it serves only as a namespace for its static ids.
     */
    private R$dimen() {}

    /**
     * These fields are not final, so they are not compile-time constants: Java reads each one at
     * runtime, and none can be used as a case label in a switch statement, so branching on one of
     * these ids needs an if chain instead.
     */
    public static int arrow_up_height = 0x7f06004b;
    public static int arrow_up_layout_marginTop = 0x7f06004c;
    public static int arrow_up_width = 0x7f06004d;
    /**
     * Each widget kind (barcode here, and counter, date_time, geopoint, image, label, lookup, nfc
     * and normal below) has its own min_width entry, so changing one kind's minimum width in
     * resources leaves the others as they are; setMinimumWidth takes an int, which
     * getDimensionPixelSize supplies.
     */
    public static int barcode_widget_min_width = 0x7f06004e;
    public static int bayada_exclamation_textsize = 0x7f06004f;
    public static int border_offset = 0x7f060050;
    public static int border_width = 0x7f060051;
    public static int bottom_banner_height = 0x7f060052;
    /**
     * Layout params take whole pixels, and the two int getters differ: getDimensionPixelOffset
     * truncates, while getDimensionPixelSize rounds and keeps any non-zero size at least one
     * pixel, so a resolved 0.4px gives 0 from the first and 1 from the second.
     */
    public static int bottom_menu_button_margin = 0x7f060053;
    public static int bottom_menu_button_margin_right = 0x7f060054;
    public static int bottom_menu_button_margin_top = 0x7f060055;
    /**
     * View.setPadding takes left, top, right, bottom, but these four padding ids are declared
     * bottom, left, right, top, so the arguments must be reordered rather than passed in
     * declaration order.
     */
    public static int bottom_menu_button_padding_bottom = 0x7f060056;
    public static int bottom_menu_button_padding_left = 0x7f060057;
    public static int bottom_menu_button_padding_right = 0x7f060058;
    public static int bottom_menu_button_padding_top = 0x7f060059;
    /**
     * A corner radius like this suits getDimension, which keeps the fractional float that
     * GradientDrawable.setCornerRadius accepts instead of rounding it to an int.
     */
    public static int bottom_menu_button_radius = 0x7f06005a;
    /**
     * getDimension already returns pixels scaled for density and, for sp values, the user's font
     * scale, so the result belongs in TextView.setTextSize with TypedValue.COMPLEX_UNIT_PX; the
     * one-argument form treats the number as sp and scales it again, turning 14sp at scale 2 into
     * 28px and then 56px.
     */
    public static int bottom_menu_button_textsize = 0x7f06005b;
    public static int bottom_menu_container1_margin_bottom = 0x7f06005c;
    public static int bottom_menu_container1_margin_top = 0x7f06005d;

    /**
     * Text-size names are spelled both as textsize and text_size across this class, and a field is
     * reached only by its exact name, so each must be written as it appears here, including in any
     * Resources.getIdentifier lookup by string.
     */
    public static int close_text_size = 0x7f060061;
    public static int collapse_button_height = 0x7f060062;
    public static int collapse_button_width = 0x7f060063;
    public static int column_width_more_room = 0x7f060064;
    public static int copy_menu_textsize = 0x7f06006c;
    /**
     * Star height and width are separate entries, so nothing keeps the star square; each must be
     * changed on its own.
     */
    public static int counter_star_height = 0x7f06006d;
    public static int counter_star_width = 0x7f06006e;
    public static int counter_value_text_size = 0x7f06006f;
    public static int counter_value_text_width = 0x7f060070;
    public static int counter_widget_min_width = 0x7f060071;
    /**
     * These popup paddings follow the same bottom, left, right, top declaration order as the
     * bottom menu ones, which again differs from setPadding's argument order.
     */
    public static int custom_popup_menu_padding_bottom = 0x7f060072;
    public static int custom_popup_menu_padding_left = 0x7f060073;
    public static int custom_popup_menu_padding_right = 0x7f060074;
    public static int custom_popup_menu_padding_top = 0x7f060075;
    public static int custom_popup_menu_textsize = 0x7f060076;
    public static int date_time_widget_fv_padding_bottom = 0x7f060077;
    public static int date_time_widget_fv_padding_left = 0x7f060078;
    public static int date_time_widget_fv_padding_right = 0x7f060079;
    public static int date_time_widget_fv_padding_top = 0x7f06007a;
    /**
     * The now button's height and width are independent entries that feed the two arguments of a
     * LayoutParams, in width-then-height order.
     */
    public static int date_time_widget_grid_now_button_height = 0x7f06007b;
    public static int date_time_widget_grid_now_button_width = 0x7f06007c;
    public static int date_time_widget_grid_value_text_size = 0x7f06007d;
    public static int date_time_widget_min_width = 0x7f06007e;
    public static int dim_unit = 0x7f06007f;


    /**
     * The doforms_header ids from here through the title text width all share the doforms_header_
     * prefix, so searching for that prefix finds every header size together.
     */
    public static int doforms_header_doforms_banner_background_height = 0x7f060082;
    public static int doforms_header_doforms_title_container_height = 0x7f060083;
    public static int doforms_header_header_button_height = 0x7f060084;
    public static int doforms_header_header_button_margin_right = 0x7f060085;
    public static int doforms_header_header_button_margin_top = 0x7f060086;
    public static int doforms_header_header_button_width = 0x7f060087;
    public static int doforms_header_height = 0x7f060088;
    public static int doforms_header_notification_dot_margin_left = 0x7f060089;
    /**
     * The notification dot's radius and size are separate entries; nothing here derives the radius
     * from half the size, so editing one resource leaves the other unchanged.
     */
    public static int doforms_header_notification_dot_radius = 0x7f06008a;
    public static int doforms_header_notification_dot_size = 0x7f06008b;
    /**
     * Used exactly as spelled, since the field name is the only link to the resource.
     */
    public static int doforms_header_title_attatch_width = 0x7f06008c;
    public static int doforms_header_title_doforms_text_height = 0x7f06008d;
    public static int doforms_header_title_doforms_text_padding_left = 0x7f06008e;
    public static int doforms_header_title_doforms_text_padding_top = 0x7f06008f;
    public static int doforms_header_title_doforms_text_width = 0x7f060090;
    public static int email_padding = 0x7f060091;
    public static int fixed_table_padding_top = 0x7f060095;
    public static int fixed_table_question_text_margin_top = 0x7f060096;
    /**
     * The two footer text sizes are distinct entries with numeric suffixes; code choosing between
     * them must name the field explicitly, since the suffix cannot be built into a field reference
     * at runtime without reflection or getIdentifier.
     */
    public static int footer_button_textsize_1 = 0x7f060097;
    public static int footer_button_textsize_2 = 0x7f060098;
    public static int form_grid_margin = 0x7f060099;
    public static int form_list_marginleft = 0x7f06009a;
    public static int form_list_textsize = 0x7f06009b;

    public static int form_list_title_caption_textsize = 0x7f06009c;
    public static int form_list_title_hint_textsize = 0x7f06009d;

    public static int form_list_up_down_button_height = 0x7f06009e;
    public static int form_list_up_down_button_width = 0x7f06009f;
    public static int form_view_button_width = 0x7f0600a0;


    public static int form_view_controlling_button_width = 0x7f0600a1;

    public static int form_view_controlling_container_width = 0x7f0600a2;
    /**
     * Image height and width come in a pair and are resolved separately, so a caller sizing an
     * ImageView reads both.
     */
    public static int form_view_image_height = 0x7f0600a3;
    public static int form_view_image_width = 0x7f0600a4;
    public static int form_view_scroll_bar_height = 0x7f0600a5;

    public static int formview_button_margin = 0x7f0600a6;
    public static int formview_button_paddingLeftRight = 0x7f0600a7;
    public static int formview_button_paddingTopBottom = 0x7f0600a8;
    public static int formview_button_textsize = 0x7f0600a9;
    public static int formview_edit_text_min_height = 0x7f0600aa;
    public static int formview_edit_text_padding = 0x7f0600ab;
    public static int geopoint_widget_min_width = 0x7f0600ac;
    public static int gps_monitor_space = 0x7f0600ad;
    public static int gps_monitor_textsize = 0x7f0600ae;
    public static int grid_button_margin = 0x7f0600af;
    public static int grid_list_padding_top = 0x7f0600b0;
    public static int grid_paddingLeftRight = 0x7f0600b1;
    public static int grid_paddingTopBottom = 0x7f0600b2;
    /**
     * The generic header paddings again run bottom, left, right, top in declaration order.
     */
    public static int header_padding_bottom = 0x7f0600b3;
    public static int header_padding_left = 0x7f0600b4;
    public static int header_padding_right = 0x7f0600b5;
    public static int header_padding_top = 0x7f0600b6;
    public static int image_widget_min_width=0x7f0600be;
    public static int inside_widget_container_padding_left = 0x7f0600bf;
    public static int inside_widget_container_padding_right = 0x7f0600c0;
    /**
     * The three calendar text sizes are independent, so no ordering among day, month name and week
     * day name sizes is enforced here.
     */
    public static int job_calendar_day_text_size = 0x7f0600c4;
    public static int job_calendar_month_name_text_size = 0x7f0600c5;
    public static int job_calendar_week_day_name_text_size = 0x7f0600c6;
    public static int label_inside_top_bottom_padding = 0x7f0600c7;
    public static int label_top_bottom_line_width = 0x7f0600c8;
    public static int label_top_bottom_padding_question_text = 0x7f0600c9;
    public static int label_widget_min_width = 0x7f0600ca;
    public static int language_spinner_margin_right = 0x7f0600cb;
    public static int learn_more_btn_radius = 0x7f0600cc;

    public static int list_padding_top = 0x7f0600cd;
    public static int location_image_height = 0x7f0600ce;
    public static int location_image_width = 0x7f0600cf;
    public static int lookup_widget_min_width = 0x7f0600d0;
    public static int main_menu_buttons_padding_top = 0x7f0600d1;

    /**
     * The main_menu_dispatch entries from here through padding_right share one prefix; their
     * button width and height are independent entries.
     */
    public static int main_menu_dispatch_bottom_menu_button_height=0x7f0600d2;
    public static int main_menu_dispatch_bottom_menu_button_width=0x7f0600d3;
    public static int main_menu_dispatch_bottom_menu_padding_bottom=0x7f0600d4;
    public static int main_menu_dispatch_bottom_menu_padding_top=0x7f0600d5;

    public static int main_menu_dispatch_button_margin_top=0x7f0600d6;

    public static int main_menu_dispatch_button_padding=0x7f0600d7;

    public static int main_menu_dispatch_button_textsize=0x7f0600d8;
    public static int main_menu_dispatch_padding_left=0x7f0600d9;
    public static int main_menu_dispatch_padding_right=0x7f0600da;

    /**
     * Another bottom, left, right, top padding set, to be reordered for setPadding.
     */
    public static int menu_button_padding_bottom=0x7f0600db;
    public static int menu_button_padding_left=0x7f0600dc;
    public static int menu_button_padding_right=0x7f0600dd;
    public static int menu_button_padding_top=0x7f0600de;
    public static int menu_up_layer_padding=0x7f0600df;
    public static int my_info_button_height=0x7f0600e0;
    public static int my_info_button_width=0x7f0600e1;
    /**
     * The nav_bar button, icon and menu ids are separate entries, so an icon is not sized relative
     * to its button by anything in this class.
     */
    public static int nav_bar_button_height=0x7f0600e2;
    public static int nav_bar_button_icon_height=0x7f0600e3;
    public static int nav_bar_button_icon_width=0x7f0600e4;
    public static int nav_bar_button_textsize=0x7f0600e5;
    public static int nav_bar_button_width=0x7f0600e6;
    public static int nav_bar_menu_width=0x7f0600e7;
    public static int nav_bottom_menu_controlling_button_width=0x7f0600e8;
    public static int nav_button_height=0x7f0600e9;
    public static int nav_button_width=0x7f0600ea;
    public static int nav_close_button_height=0x7f0600eb;
    public static int nav_close_button_width=0x7f0600ec;
    public static int nav_formview_button_padding=0x7f0600ed;
    /**
     * The left and right container widths are used exactly as spelled; they are two entries, so
     * the two containers can differ in width.
     */
    public static int nav_left_contaner_width=0x7f0600ee;
    public static int nav_right_contaner_width=0x7f0600ef;
    public static int new_first_screen_button_padding_vertical=0x7f0600f0;
    public static int new_style_available_count_textsize=0x7f0600f1;
    public static int new_style_button_padding_bottom=0x7f0600f2;
    public static int new_style_button_padding_left=0x7f0600f3;
    public static int new_style_button_padding_right=0x7f0600f4;
    public static int new_style_button_padding_top=0x7f0600f5;
    public static int new_style_button_textsize=0x7f0600f6;
    public static int new_style_fv_button_textsize=0x7f0600f7;
    public static int new_style_main_menu_button_height=0x7f0600f8;
    public static int new_style_main_menu_button_textsize=0x7f0600f9;
    /**
     * Used exactly as spelled, like every other field name here.
     */
    public static int new_style_qv_button_hight=0x7f0600fa;
    public static int new_style_qv_button_textsize=0x7f0600fb;
    public static int new_style_qv_datetime_widget_button_width=0x7f0600fc;
    public static int nfc_widget_min_width=0x7f0600fd;
    public static int no_menu_popup_img_height=0x7f0600fe;
    public static int no_menu_popup_img_width=0x7f0600ff;
    public static int no_menu_popup_width=0x7f060100;
    public static int normal_widget_min_width=0x7f060101;
    public static int notice_alert_bar_height=0x7f060102;
    public static int notice_alert_bar_icon_height=0x7f060103;
    public static int notice_alert_bar_icon_width=0x7f060104;
    public static int notice_alert_bar_padding_left=0x7f060105;
    public static int notice_colapse_height=0x7f060106;

    /**
     * Pagination button paddings once more come in bottom, left, right, top order.
     */
    public static int pagination_button_padding_bottom=0x7f060116;
    public static int pagination_button_padding_left=0x7f060117;
    public static int pagination_button_padding_right=0x7f060118;
    public static int pagination_button_padding_top=0x7f060119;
    public static int preference_version_padding_top=0x7f060128;
    /**
     * The question container paddings follow the same bottom, left, right, top order as the other
     * padding sets.
     */
    public static int question_container_padding_bottom=0x7f060129;
    public static int question_container_padding_left=0x7f06012a;
    public static int question_container_padding_right=0x7f06012b;
    public static int question_container_padding_top=0x7f06012c;
    public static int question_nav_button_padding=0x7f06012d;
    public static int question_navigation_padding_bottom=0x7f06012e;
    public static int question_navigation_padding_left=0x7f06012f;
    public static int question_navigation_padding_right=0x7f060130;
    public static int question_view_content_padding_top=0x7f060131;
    public static int rm_6c_et_height=0x7f060132;

    /**
     * Icon height, width and top margin are three separate entries that together place one icon.
     */
    public static int scheduled_job_icon_height=0x7f060133;
    public static int scheduled_job_icon_margin_top=0x7f060134;
    public static int scheduled_job_icon_width=0x7f060135;
    public static int score_summary_textsize=0x7f060136;

    public static int select_button_padding_bottom=0x7f060137;
    public static int select_button_padding_top=0x7f060138;
    public static int select_button_size=0x7f060139;
    public static int select_icon_width=0x7f06013a;
    public static int send_support_log_result_dialog_textsize=0x7f06013b;
    /**
     * shading_half_padding is its own entry rather than a value computed from shading_padding, so
     * halving or doubling one in resources does not change the other.
     */
    public static int shading_border_width=0x7f06013c;
    public static int shading_counter_button_holder_width=0x7f06013d;
    public static int shading_half_padding=0x7f06013e;
    public static int shading_padding=0x7f06013f;
    public static int show_hide_checkbox_text_size=0x7f060140;
    public static int show_hide_message_text_size=0x7f060141;
    /**
     * The start and end paddings suit setPaddingRelative, which swaps sides for right-to-left
     * layouts, unlike the left and right entries used elsewhere in this class.
     */
    public static int signin_email_banner_padding_end=0x7f060142;
    public static int signin_email_banner_padding_start=0x7f060143;

    public static int signin_section_space=0x7f060144;
    public static int signup_button_space=0x7f060145;
    public static int signup_email_credential_padding_left=0x7f060146;
    public static int signup_email_credential_padding_right=0x7f060147;
    public static int signup_help_textsize=0x7f060148;
    public static int signup_mobile_credential_padding_left=0x7f060149;
    public static int signup_mobile_credential_padding_right=0x7f06014a;
    public static int signup_textsize=0x7f06014b;
    public static int signup_title_textsize=0x7f06014c;
    public static int signup_top_help_height=0x7f06014d;
    /**
     * Small, medium and large checkmark sizes are independent entries; nothing here enforces that
     * small is below medium or medium below large, and the same holds for the sketch font sizes
     * below.
     */
    public static int sketch_checkmark_size_large=0x7f06014e;
    public static int sketch_checkmark_size_medium=0x7f06014f;
    public static int sketch_checkmark_size_small=0x7f060150;
    public static int sketch_edittext_font_size=0x7f060151;
    public static int sketch_edittext_height=0x7f060152;
    public static int sketch_edittext_width=0x7f060153;
    public static int sketch_font_size_large=0x7f060154;
    public static int sketch_font_size_medium=0x7f060155;
    public static int sketch_font_size_small=0x7f060156;
    /**
     * The toolbox button's height and width feed separate LayoutParams arguments, in
     * width-then-height order.
     */
    public static int sketch_toolbox_button_height=0x7f060157;
    public static int sketch_toolbox_button_width=0x7f060158;
    public static int sketch_toolbox_height=0x7f060159;
    public static int sketch_toolbox_item_margin=0x7f06015a;
    public static int sketch_toolbox_margin=0x7f06015b;
    public static int sketch_toolbox_padding=0x7f06015c;
    public static int sketch_toolbox_title_width=0x7f06015d;
    public static int slide_content_margin_bottom=0x7f06015e;
    public static int slide_content_margin_top=0x7f06015f;
    public static int slide_content_space=0x7f060160;
    public static int slide_image_padding=0x7f060161;
    public static int slide_image_padding_bottom=0x7f060162;
    public static int slide_middle_text1_size=0x7f060163;
    public static int slide_middle_text2_size=0x7f060164;
    public static int slideshow_confirm_bottom=0x7f060165;
    public static int slideshow_confirm_distance=0x7f060166;
    public static int slideshow_text_size=0x7f060167;
    public static int startup_option_body_textsize=0x7f060168;
    public static int startup_option_title_textsize=0x7f060169;
    /**
     * A border width read with getDimensionPixelSize is never zero unless the resource is zero,
     * because that getter rounds any non-zero value up to at least one pixel.
     */
    public static int switch_button_border_width=0x7f06016e;
    public static int switch_button_height=0x7f06016f;
    public static int switch_button_width=0x7f060170;
    public static int tab_button_paddingBottom=0x7f060171;
    public static int tab_button_paddingTop=0x7f060172;
    public static int table_edit_text_padding=0x7f060173;
    public static int table_image_button_margin=0x7f060174;
    public static int table_image_button_paddingBottom=0x7f060175;
    public static int table_image_button_paddingTop=0x7f060176;
    public static int table_label_widget_paddingLR=0x7f060177;
    public static int table_label_widget_paddingTB=0x7f060178;
    public static int table_row_min_height=0x7f060179;
    public static int tablet_doforms_contents_padding_top=0x7f06017a;
    /**
     * The numeric suffixes mark separate entries, so code choosing a grid height by index must map
     * each index to its field itself.
     */
    public static int tablet_form_grid_height_0=0x7f06017b;
    public static int tablet_form_grid_height_1=0x7f06017c;
    public static int tablet_form_grid_image_margin_bottom=0x7f06017d;
    public static int tablet_form_grid_image_margin_left=0x7f06017e;
    public static int tablet_form_grid_image_margin_right=0x7f06017f;
    public static int tablet_form_grid_image_margin_top=0x7f060180;
    /**
     * These per-side margins are declared bottom, left, right, top, while
     * MarginLayoutParams.setMargins takes left, top, right, bottom.
     */
    public static int tablet_form_grid_margin_bottom_1=0x7f060181;
    public static int tablet_form_grid_margin_left_1=0x7f060182;
    public static int tablet_form_grid_margin_right_1=0x7f060183;
    public static int tablet_form_grid_margin_top_1=0x7f060184;
    public static int tablet_form_grid_text_height=0x7f060185;
    public static int tablet_form_grid_text_size=0x7f060186;
    public static int tablet_form_grid_width_1=0x7f060187;
    public static int tablet_group_bar_width=0x7f060188;
    public static int tablet_group_hor_bar_width=0x7f060189;
    public static int tablet_repeat_section_view_paddingTop=0x7f06018a;
    /**
     * Used exactly as spelled, since a corrected spelling would name a different, absent field.
     */
    public static int tablet_string_wdiget_padding_bottom=0x7f06018b;
    public static int tablet_string_wdiget_padding_top=0x7f06018c;
    public static int term_condition_padding_top=0x7f06018d;
    public static int top_title_container_height=0x7f060196;
    public static int trend_item_padding=0x7f060197;
    public static int trend_text_size=0x7f060198;
    /**
     * widget_height and widget_width are generic entries separate from the per-kind min_width ids
     * earlier, so changing one does not affect the others.
     */
    public static int widget_height=0x7f060199;
    public static int widget_width=0x7f06019a;
    public static int workforce_footer_button_space=0x7f06019b;
    public static int workforce_footer_margin_bottom=0x7f06019c;
    public static int workforce_footer_padding_vertical=0x7f06019d;
    public static int workforce_input_padding_vertical=0x7f06019e;
    public static int workforce_input_space=0x7f06019f;
    public static int workforce_input_text_size=0x7f0601a0;
    public static int workforce_signin_banner_subtext_size=0x7f0601a1;
    public static int workforce_signin_banner_text_size=0x7f0601a2;
    public static int workforce_start_trial_bottom_text_size=0x7f0601a3;
    public static int workforce_start_trial_title_space=0x7f0601a4;
    /**
     * The two zebra print widths are distinct entries with distinct ids, so code must name the one
     * it means; neither is derived from the other.
     */
    public static int zebra_print_width=0x7f0601a5;
    public static int zebra_print_width2=0x7f0601a6;
}
