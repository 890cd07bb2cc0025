/*
 * Holds integer identifiers for array resources, one public static field each, which other code
 * passes to the platform to load an array of entries. The class keeps no state beyond these values
 * and has no methods. Values rise by exactly one per field, from DISCODEMO_DISCO_METHODS at
 * 2130837504 to yes_no_value at 2130837611, which makes 108 fields, and none of them falls inside
 * the range used by R$anim.
 */
package com.renvorio.doforms.android;

public final class R$array
{
    /**
     * Private, so the class cannot be instantiated and serves only as a namespace for the
     * identifiers below.
     */
    private R$array(){}
    
    /**
     * Like every field here, this is a non-final static int rather than a compile-time constant,
     * so it cannot be used as a switch case label.
     */
    public static int DISCODEMO_DISCO_METHODS=2130837504;
    public static int ab_target=2130837505;
    public static int align=2130837506;
    public static int alignValues=2130837507;
    public static int arr_australia_data_center_countries=2130837508;
    public static int arr_ca_provinces=2130837509;
    public static int arr_ca_provinces_abbr=2130837510;
    public static int arr_company_size=2130837511;
    public static int arr_countries=2130837512;
    public static int arr_countries_abbr=2130837513;
    public static int arr_europe_data_center_countries=2130837514;
    public static int arr_industries=2130837515;
    public static int arr_job_function=2130837516;
    public static int arr_sa_data_center_countries=2130837517;
    public static int arr_us_states=2130837518;
    public static int arr_us_states_abbr=2130837519;
    /**
     * Many identifiers come in adjacent pairs, such as auto_backup_kind_names and
     * auto_backup_kind_values at 2130837520 and 2130837521. The class does not link them, so code
     * that reads both must look each one up by its own identifier.
     */
    public static int auto_backup_kind_names=2130837520;
    public static int auto_backup_kind_values=2130837521;
    public static int auto_save_interval_names=2130837522;
    public static int auto_save_interval_values=2130837523;
    public static int barcode_scanner_types=2130837524;
    public static int barcode_scanner_types_values=2130837525;
    public static int bootmode_array=2130837526;
    public static int bootmode_array_value=2130837527;
    public static int bt_devicename_array=2130837528;
    public static int bt_devicename_array_value=2130837529;
    public static int check_print_end=2130837530;
    public static int check_print_end_values=2130837531;
    public static int connection_mode_array=2130837532;
    public static int connection_mode_values=2130837533;
    public static int days_of_week=2130837534;
    public static int dispatch_service_interval_names=2130837535;
    public static int dispatch_service_interval_values=2130837536;
    public static int dns_mode_array=2130837537;
    public static int dns_mode_array_value=2130837538;
    public static int en_sp_inv_mode=2130837539;
    public static int enable_array=2130837540;
    public static int enable_array_value=2130837541;
    public static int entries_list_preference=2130837542;
    public static int entries_saved_preference=2130837543;
    public static int entryvalues_list_preference=2130837544;
    public static int entryvalues_saved_preference=2130837545;
    public static int feed_mode=2130837546;
    public static int feed_mode_values=2130837547;
    public static int fitToPage=2130837548;
    public static int fit_to_page_values=2130837549;
    public static int form_list_appearance_array=2130837550;
    public static int form_list_appearance_values=2130837551;
    public static int guaranteed_delivery_interval_names=2130837552;
    public static int guaranteed_delivery_interval_values=2130837553;
    public static int halfToning=2130837554;
    public static int halfToningValues=2130837555;
    /**
     * Pairs are not always named _names and _values: img_scale_texts pairs by name with
     * img_scale_types, and sort_review_by_texts pairs with sort_review_by_types.
     */
    public static int img_scale_texts=2130837556;
    public static int img_scale_types=2130837557;
    public static int ip_address_array=2130837558;
    public static int ip_address_array_value=2130837559;
    public static int jpeg_halftone_array=2130837560;
    public static int jpeg_halftone_array_value=2130837561;
    public static int key_create_mode_array=2130837562;
    public static int key_create_mode_array_value=2130837563;
    public static int language_names=2130837564;
    public static int language_values=2130837565;
    /**
     * men_q, men_s and men_tid have no companion _values identifier in this class.
     */
    public static int men_q=2130837566;
    public static int men_s=2130837567;
    public static int men_tid=2130837568;
    public static int net_interface_array=2130837569;
    public static int net_interface_array_value=2130837570;
    public static int orientation=2130837571;
    public static int orientation_values=2130837572;
    /**
     * pj_density has three separate identifiers, pj_density_array, pj_density_array_value and
     * pj_density_values, at 2130837573 to 2130837575. They are distinct ints, so choosing the
     * wrong one still compiles but loads a different array.
     */
    public static int pj_density_array=2130837573;
    public static int pj_density_array_value=2130837574;
    public static int pj_density_values=2130837575;
    public static int pj_paper_kind_values=2130837576;
    public static int pj_speed_array=2130837577;
    public static int pj_speed_array_value=2130837578;
    public static int pj_speed_values=2130837579;
    public static int power_mode_array=2130837580;
    public static int print_quality_array=2130837581;
    public static int print_quality_value=2130837582;
    public static int printer_brand_array=2130837583;
    public static int printer_brand_values=2130837584;
    public static int printer_case=2130837585;
    public static int printer_case_values=2130837586;
    public static int purge_mobile_app_log_names=2130837587;
    public static int purge_mobile_app_log_values=2130837588;
    public static int reg_form_describe_use_array=2130837589;
    public static int retrieve_action=2130837590;
    public static int retrieve_action_values=2130837591;
    public static int retrieve_date_range=2130837592;
    public static int retrieve_date_range_values=2130837593;
    /**
     * rj_density repeats the same three-identifier layout as pj_density, at 2130837594 to
     * 2130837596.
     */
    public static int rj_density_array=2130837594;
    public static int rj_density_array_value=2130837595;
    public static int rj_density_values=2130837596;
    public static int schedule_actions=2130837597;
    public static int send_data_service_interval_names=2130837598;
    public static int send_data_service_interval_values=2130837599;
    public static int sort_review_by_texts=2130837600;
    public static int sort_review_by_types=2130837601;
    public static int speed_unit=2130837602;
    public static int speed_unit_values=2130837603;
    public static int spinner_inventory_mode=2130837604;
    /**
     * Every field is a plain int, so the compiler does not catch an identifier from another R$
     * class, such as R$anim.fade_in, passed where an array identifier is expected.
     */
    public static int ssp_array=2130837605;
    public static int tracking_service_interval_names=2130837606;
    public static int tracking_service_interval_values=2130837607;
    public static int valign=2130837608;
    public static int valign_values=2130837609;
    public static int yes_no_entries=2130837610;
    public static int yes_no_value=2130837611;
  }
