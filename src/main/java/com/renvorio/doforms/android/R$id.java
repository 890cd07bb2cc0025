/*
 * Maps each symbolic name to a fixed int through public static int fields, each set from a literal
 * when the class initializes. There are no methods, so callers read a field by name. No field is
 * final, so none is a compile-time constant: Java does not inline these values into callers and
 * will not accept them as case labels in a switch, so callers must compare ids with if/else
 * chains. All callers share one static slot per field, so an assignment anywhere changes what
 * every later reader sees. Names that differ only in spelling, case or suffix hold different
 * numbers and cannot be swapped for one another.
 */
package com.renvorio.doforms.android;

/** Application-specific view ids. */
public final class R$id {
	/**
	 * The private constructor and the final class together stop ordinary code from making an
	 * instance or a subclass. Every value is reached statically, for example R$id.back, never
	 * through an object.
	 */
	private R$id() {}

	/**
	 * HorizontalScrollView01 and HorizontalScrollView02 hold 2131296259 and 2131296260. They are
	 * two separate ids, and the digits in the names play no part in how the values are chosen.
	 */
	public static int HorizontalScrollView01 = 2131296259;
	public static int HorizontalScrollView02 = 2131296260;
	public static int ImageView01 = 2131296261;
	public static int LinearLayout01 = 2131296262;
	/**
	 * These two share word parts with edtIndex and edtObjectName, but their values (2131296263 and
	 * 2131296264) have no tie to edtIndex at 2131296633, so no id can be derived from another by
	 * its name.
	 */
	public static int LinearLayoutIndex = 2131296263;
	public static int LinearLayoutObjectName = 2131296264;
	/**
	 * Subscribe is 2131296268, while LinearLayoutObjectName just above is 2131296264, so the
	 * sequence skips values here. Code must not compute one id by adding an offset to another,
	 * because gaps like this one break the arithmetic.
	 */
	public static int Subscribe = 2131296268;
	public static int TermConditions = 2131296269;
	/**
	 * ab_spinner holds 2131296270 and accountsetuptest follows at 2131296304, a jump of 34. This
	 * is another gap that rules out counting from one id to a neighbour.
	 */
	public static int ab_spinner = 2131296270;
	/**
	 * accountsetuptest and its four _msg fields run from 2131296304 to 2131296308. The base field
	 * and accountsetuptest_msg are distinct ids despite the shared prefix.
	 */
	public static int accountsetuptest = 2131296304;
	public static int accountsetuptest_msg = 2131296305;
	public static int accountsetuptest_msg_mobileno = 2131296306;
	public static int accountsetuptest_msg_nickname = 2131296307;
	public static int accountsetuptest_msg_pin = 2131296308;
	public static int accuracy = 2131296309;
	public static int action = 2131296310;
	/**
	 * action_button (2131296319) and action_button_cnt (2131296320) are consecutive but separate.
	 * action at 2131296310 and action_image at 2131296324 share the prefix yet are not adjacent to
	 * them.
	 */
	public static int action_button = 2131296319;
	public static int action_button_cnt = 2131296320;
	public static int action_image = 2131296324;
	/**
	 * addButton (2131296334) and add_button (2131296335) differ only in case style and underscore,
	 * yet they are two ids one apart, so a check against one value never matches the other. The
	 * same split exists for cancelButton/cancel_button, deleteButton/delete_button and
	 * doneButton/done_button.
	 */
	public static int addButton = 2131296334;
	public static int add_button = 2131296335;
	public static int add_new_container = 2131296336;
	public static int add_new_section = 2131296337;
	/**
	 * The name add_new_sectione_container is spelled exactly as shown, and code must use this
	 * spelling or it will not compile. It is also a different field from add_new_section at
	 * 2131296337.
	 */
	public static int add_new_sectione_container = 2131296338;
	public static int add_new_text = 2131296339;
	public static int agenda_date = 2131296342;
	public static int agree_button = 2131296343;
	public static int already_scanned_msg_text = 2131296346;
	public static int amPm = 2131296348;
	public static int and_text_question_label_cont = 2131296349;
	public static int answer_text = 2131296350;
	public static int area_read = 2131296351;
	public static int area_setting = 2131296352;
	public static int arrow_down = 2131296353;
	public static int arrow_drop_img = 2131296354;
	/**
	 * Many tool fields here and below end in _buton with one t, such as arrow_tool_buton and
	 * arrow_toolbox_buton. A reference written with the two-t spelling names no field and fails to
	 * compile. arrow_toolbox (2131296356) and arrow_toolbox_buton (2131296357) are separate ids.
	 */
	public static int arrow_tool_buton = 2131296355;
	public static int arrow_toolbox = 2131296356;
	public static int arrow_toolbox_buton = 2131296357;
	public static int arrow_up = 2131296358;
	public static int attach_file_name = 2131296360;
	public static int attach_form_name = 2131296361;
	public static int attach_image = 2131296362;
	/**
	 * auto_backup_purge_all and auto_backup_purge_schedule are neighbouring values, 2131296364 and
	 * 2131296365. purge_mobile_app_logs_schedule, further down at 2131296951, shares the word
	 * schedule but has no numeric link to them.
	 */
	public static int auto_backup_purge_all = 2131296364;
	public static int auto_backup_purge_schedule = 2131296365;
	public static int auto_complete_barcode_btn = 2131296366;
	public static int auto_complete_btn_container = 2131296367;
	public static int auto_complete_nfc_btn = 2131296368;
	public static int auto_complete_text = 2131296369;
	public static int auto_focus = 2131296370;
	/**
	 * auto_save_formview_interval (2131296371) and auto_save_interval (2131296372) are distinct
	 * ids. The longer name holds the smaller value, so picking one by name length gives the wrong
	 * field.
	 */
	public static int auto_save_formview_interval = 2131296371;
	public static int auto_save_interval = 2131296372;
	public static int available_count_textview = 2131296373;
	/**
	 * back, back_button and back_to_form_button take 2131296374 to 2131296376. back on its own is
	 * a separate id, not an alias of back_button.
	 */
	public static int back = 2131296374;
	public static int back_button = 2131296375;
	public static int back_to_form_button = 2131296376;
	public static int band_spinner = 2131296377;
	public static int barcode_button = 2131296378;
	public static int barcode_image = 2131296379;
	public static int barcode_image_view = 2131296380;
	public static int base_layout = 2131296382;
	/**
	 * The six fields starting here share one prefix and form the unbroken run 2131296383 to
	 * 2131296388.
	 */
	public static int bayada_holder = 2131296383;
	public static int bayada_logout = 2131296384;
	public static int bayada_pending = 2131296385;
	public static int bayada_refresh = 2131296386;
	public static int bayada_save_exit = 2131296387;
	public static int bayada_user = 2131296388;
	public static int bluetoothRadio = 2131296391;
	public static int bluetooth_scanning_button = 2131296392;
	public static int bottom = 2131296393;
	public static int bottom_banner = 2131296394;
	public static int bottom_container = 2131296395;
	public static int bottom_container_setup = 2131296396;
	public static int bottom_footer = 2131296397;
	public static int bottom_line = 2131296398;
	public static int bottom_menu_container = 2131296399;
	/**
	 * The suffixes on bottom_menu_container are not positions. bottom_menu_container12
	 * (2131296401) sits between bottom_menu_container1 (2131296400) and bottom_menu_container2
	 * (2131296402). Counting up one value from bottom_menu_container1 therefore reaches
	 * bottom_menu_container12, not bottom_menu_container2.
	 */
	public static int bottom_menu_container1 = 2131296400;
	public static int bottom_menu_container12 = 2131296401;
	public static int bottom_menu_container2 = 2131296402;
	public static int bottom_menu_container3 = 2131296403;
	public static int bottom_menu_container4 = 2131296404;
	public static int bottom_menu_container_popup = 2131296405;
	/**
	 * The down, next and up controlling buttons run from 2131296406 to 2131296408, with their
	 * container at 2131296409. The nav_ versions further down, at 2131296832 to 2131296834, are
	 * separate ids and have no next button among them.
	 */
	public static int bottom_menu_controlling_button_down = 2131296406;
	public static int bottom_menu_controlling_button_next = 2131296407;
	public static int bottom_menu_controlling_button_up = 2131296408;
	public static int bottom_menu_controlling_container = 2131296409;
	public static int bottom_menu_controlling_container2 = 2131296410;
	public static int bottom_spacer_for_menu_popup = 2131296411;
	public static int bottom_title = 2131296412;
	/**
	 * btGetPrinterSetting (2131296413) and btGetPrinterSettings (2131296414) differ by one letter
	 * and by one in value. The same singular/plural pair appears as btnPrinterSetting and
	 * btnPrinterSettings, so a dropped s quietly selects another id.
	 */
	public static int btGetPrinterSetting = 2131296413;
	public static int btGetPrinterSettings = 2131296414;
	public static int btPrinterSettings = 2131296415;
	public static int btSetPrinterSettings = 2131296416;
	public static int btUpdatePrinterSetting = 2131296417;
	/**
	 * Get and Set fields pair up for several suffixes, but bt_GetRange has no Set field and
	 * bt_SetDelay has no Get field. The gap between partners also varies: bt_GetAB is 2131296418
	 * and bt_SetAB 2131296424, six apart, while bt_GetPower 2131296419 and bt_SetPower 2131296426
	 * are seven apart. No fixed offset turns a Get id into its Set id.
	 */
	public static int bt_GetAB = 2131296418;
	public static int bt_GetPower = 2131296419;
	public static int bt_GetProfile = 2131296420;
	public static int bt_GetQV = 2131296421;
	public static int bt_GetRange = 2131296422;
	public static int bt_GetSS = 2131296423;
	public static int bt_SetAB = 2131296424;
	public static int bt_SetDelay = 2131296425;
	public static int bt_SetPower = 2131296426;
	public static int bt_SetProfile = 2131296427;
	public static int bt_SetQV = 2131296428;
	public static int bt_SetSS = 2131296429;
	/**
	 * bt_get_energy_mode and bt_set_energy_mode use lower case, unlike the bt_Get and bt_Set
	 * fields above. They are adjacent at 2131296430 and 2131296431.
	 */
	public static int bt_get_energy_mode = 2131296430;
	public static int bt_set_energy_mode = 2131296431;
	/**
	 * btnBluetoothSettings (2131296432) and btnMWBluetoothSettings (2131296438) are different ids.
	 * The second can only be referred to by its name exactly as it stands.
	 */
	public static int btnBluetoothSettings = 2131296432;
	public static int btnDeviceSettings = 2131296433;
	public static int btnDone = 2131296434;
	public static int btnFileListCancel = 2131296435;
	public static int btnFileListOk = 2131296436;
	public static int btnGrp = 2131296437;
	public static int btnMWBluetoothSettings = 2131296438;
	public static int btnNetSettings = 2131296439;
	public static int btnPrint = 2131296440;
	public static int btnPrinterSetting = 2131296441;
	public static int btnPrinterSettings = 2131296442;
	public static int btnPrinterStatus = 2131296443;
	public static int btnRefresh = 2131296444;
	public static int btnRemoveTemplate = 2131296445;
	public static int btnSelectFile = 2131296446;
	public static int btnTemplateList = 2131296447;
	public static int btnTransfer = 2131296448;
	/**
	 * btn_cancel, btn_container, btn_record, btn_save and btn_timeout take the run 2131296449 to
	 * 2131296453. btn_cancel is separate from cancel, cancelButton and cancel_button further down.
	 */
	public static int btn_cancel = 2131296449;
	public static int btn_container = 2131296450;
	public static int btn_record = 2131296451;
	public static int btn_save = 2131296452;
	public static int btn_timeout = 2131296453;
	public static int bulk_signature_button = 2131296454;
	public static int business = 2131296455;
	/**
	 * button (2131296456), buttonContainer (2131296457) and button_container (2131296459) are
	 * three ids. The camel-case and underscore container names are not aliases and sit two values
	 * apart.
	 */
	public static int button = 2131296456;
	public static int buttonContainer = 2131296457;
	public static int button_container = 2131296459;
	public static int button_holder = 2131296460;
	public static int button_next = 2131296461;
	public static int button_previous = 2131296462;
	/**
	 * buttonholder and buttonholder2 (2131296463 and 2131296464) are independent of button_holder
	 * at 2131296460, despite the similar spelling.
	 */
	public static int buttonholder = 2131296463;
	public static int buttonholder2 = 2131296464;
	/**
	 * The calculation_type fields come in a plain form and a 2 form for datetime, grp and number,
	 * interleaved so each plain field is followed by its 2 variant. For example,
	 * calculation_type_datetime is 2131296465 and calculation_type_datetime2 is 2131296466.
	 */
	public static int calculation_type_datetime = 2131296465;
	public static int calculation_type_datetime2 = 2131296466;
	public static int calculation_type_grp = 2131296467;
	public static int calculation_type_grp2 = 2131296468;
	public static int calculation_type_number = 2131296469;
	public static int calculation_type_number2 = 2131296470;
	/**
	 * calendar_week_1 to calendar_week_6 run without gaps from 2131296471 to 2131296476, so week n
	 * holds 2131296470 + n as listed. Nothing in the class keeps that true if a field is
	 * reassigned.
	 */
	public static int calendar_week_1 = 2131296471;
	public static int calendar_week_2 = 2131296472;
	public static int calendar_week_3 = 2131296473;
	public static int calendar_week_4 = 2131296474;
	public static int calendar_week_5 = 2131296475;
	public static int calendar_week_6 = 2131296476;
	/**
	 * cancel (2131296477), cancelButton (2131296478) and cancel_button (2131296480) are three
	 * distinct ids with near-identical names.
	 */
	public static int cancel = 2131296477;
	public static int cancelButton = 2131296478;
	public static int cancel_button = 2131296480;
	/**
	 * caption, caption_container, caption_text and caption_textview take 2131296481 to 2131296484.
	 * txt_caption, near the end at 2131297373, has no numeric tie to them.
	 */
	public static int caption = 2131296481;
	public static int caption_container = 2131296482;
	public static int caption_text = 2131296483;
	public static int caption_textview = 2131296484;
	public static int capture = 2131296485;
	public static int captureBox = 2131296486;
	public static int caregiver_text = 2131296487;
	public static int center_group = 2131296489;
	/**
	 * checkShowAgain (2131296493), chkDonotShowAgain (2131296499) and not_show_again (2131296853)
	 * are three ids with related wording. None of them stands in for another.
	 */
	public static int checkShowAgain = 2131296493;
	public static int checkboxs_layout = 2131296495;
	public static int checkmark_tool_buton = 2131296496;
	public static int chkAllPages = 2131296497;
	public static int chkAutoSend = 2131296498;
	public static int chkDonotShowAgain = 2131296499;
	public static int chkMultipleSelect = 2131296500;
	public static int chkbox_select = 2131296501;
	public static int chronometer = 2131296502;
	public static int circle_button = 2131296503;
	public static int clear = 2131296504;
	public static int clearButton = 2131296505;
	public static int clear_answer_button = 2131296506;
	public static int clear_button = 2131296507;
	public static int close = 2131296510;
	public static int close_button = 2131296511;
	public static int collapse_section_text = 2131296513;
	/**
	 * color_1_buton to color_8_buton run unbroken from 2131296514 to 2131296521, so color_n_buton
	 * equals 2131296513 + n as listed. color_toolbox and color_toolbox_buton follow at 2131296522
	 * and 2131296523.
	 */
	public static int color_1_buton = 2131296514;
	public static int color_2_buton = 2131296515;
	public static int color_3_buton = 2131296516;
	public static int color_4_buton = 2131296517;
	public static int color_5_buton = 2131296518;
	public static int color_6_buton = 2131296519;
	public static int color_7_buton = 2131296520;
	public static int color_8_buton = 2131296521;
	public static int color_toolbox = 2131296522;
	public static int color_toolbox_buton = 2131296523;
	public static int company = 2131296524;
	public static int complete_exit_button = 2131296525;
	public static int connect_account = 2131296526;
	public static int connect_trial = 2131296527;
	public static int connect_without_signing_up = 2131296528;
	public static int connectionmode = 2131296529;
	public static int contact_email_edit = 2131296530;
	public static int contact_email_title = 2131296531;
	public static int container = 2131296532;
	public static int content = 2131296533;
	public static int content2 = 2131296534;
	public static int content_text = 2131296536;
	public static int contents_text_view = 2131296537;
	public static int continue_msg_text = 2131296538;
	public static int control = 2131296539;
	public static int coordinates = 2131296540;
	public static int copy_message = 2131296541;
	public static int counter_button_holder = 2131296542;
	/**
	 * Each counter control has a plain form and a _grid form, and the pairs interleave.
	 * counter_down_button is 2131296543 and counter_down_button_grid is 2131296544;
	 * counter_up_button and its grid form are 2131296545 and 2131296546; counter_value and
	 * counter_value_grid are 2131296547 and 2131296548.
	 */
	public static int counter_down_button = 2131296543;
	public static int counter_down_button_grid = 2131296544;
	public static int counter_up_button = 2131296545;
	public static int counter_up_button_grid = 2131296546;
	public static int counter_value = 2131296547;
	public static int counter_value_grid = 2131296548;
	public static int country = 2131296549;
	public static int country_edit = 2131296550;
	public static int credential = 2131296551;
	public static int credential_title = 2131296552;
	public static int customdialog = 2131296555;
	public static int damaged_chk = 2131296556;
	public static int damaged_text = 2131296557;
	public static int dash_buton = 2131296559;
	public static int data = 2131296560;
	public static int data_center = 2131296561;
	public static int data_center_detect_automatically_button = 2131296562;
	public static int data_center_select_frame = 2131296563;
	public static int data_center_spinner = 2131296564;
	/**
	 * date, datePicker, date_and_approximate_time, date_occurred, date_text and date_time_value
	 * take 2131296565 to 2131296570. mDateTime at 2131296806 is a separate id.
	 */
	public static int date = 2131296565;
	public static int datePicker = 2131296566;
	public static int date_and_approximate_time = 2131296567;
	public static int date_occurred = 2131296568;
	public static int date_text = 2131296569;
	public static int date_time_value = 2131296570;
	/**
	 * day, hour, minute and second are scattered at 2131296571, 2131296732, 2131296827 and
	 * 2131297148, so no arithmetic links one time-unit id to the next.
	 */
	public static int day = 2131296571;
	/**
	 * decode, decode_failed and decode_succeeded hold 2131296572 to 2131296574. The matching
	 * encode_failed and encode_succeeded sit at 2131296645 and 2131296646, and there is no plain
	 * encode field.
	 */
	public static int decode = 2131296572;
	public static int decode_failed = 2131296573;
	public static int decode_succeeded = 2131296574;
	public static int decrement = 2131296576;
	/**
	 * deleteButton (2131296578) and delete_button (2131296579) are a case-style pair of distinct
	 * ids. The delete_from_device group follows, with its own button_1 and button_2 at 2131296581
	 * and 2131296582.
	 */
	public static int deleteButton = 2131296578;
	public static int delete_button = 2131296579;
	public static int delete_from_device = 2131296580;
	public static int delete_from_device_button_1 = 2131296581;
	public static int delete_from_device_button_2 = 2131296582;
	public static int delete_section_button = 2131296583;
	public static int delete_section_text = 2131296584;
	public static int delivered = 2131296585;
	public static int delivered_caption = 2131296586;
	public static int delivered_layout = 2131296587;
	public static int delivered_table = 2131296588;
	public static int delivery_manifest_caption = 2131296589;
	public static int delivery_manifest_layout = 2131296590;
	public static int delivery_manifest_table = 2131296591;
	public static int demo_instruction = 2131296592;
	public static int demo_start_now = 2131296593;
	public static int demo_welcome_body = 2131296594;
	public static int demo_welcome_title = 2131296595;
	public static int dent_mark_tool_buton = 2131296596;
	public static int description = 2131296597;
	public static int description_holder = 2131296598;
	public static int df_text1 = 2131296599;
	public static int dialoglist = 2131296601;
	public static int diff = 2131296602;
	public static int disagree_button = 2131296606;
	public static int disclamer_text = 2131296607;
	public static int dismiss_button = 2131296608;
	public static int dispatch = 2131296609;
	public static int dispatch_calendar = 2131296610;
	public static int dispatch_data = 2131296611;
	public static int display = 2131296612;
	public static int display_text = 2131296613;
	public static int doforms_banner_background = 2131296614;
	public static int doforms_banner_border = 2131296615;
	public static int doforms_contents = 2131296616;
	public static int doforms_image = 2131296617;
	public static int doforms_title_container = 2131296618;
	public static int doneButton = 2131296619;
	public static int done_button = 2131296620;
	public static int done_with_question_button = 2131296621;
	public static int dot_buttons = 2131296622;
	public static int down_button = 2131296623;
	public static int dropdown = 2131296624;
	/**
	 * dummy_focus and dummy_focus2 (2131296625 and 2131296626) are separate ids, and so are the
	 * three dummy_text fields after them.
	 */
	public static int dummy_focus = 2131296625;
	public static int dummy_focus2 = 2131296626;
	public static int dummy_text_conductor = 2131296627;
	public static int dummy_text_for_next_focus = 2131296628;
	public static int dummy_text_scrollbar = 2131296629;
	public static int edit_text = 2131296631;
	public static int edtIndex = 2131296633;
	public static int edtObjectName = 2131296634;
	public static int edtTemplateKey = 2131296635;
	public static int edtTextForReplace = 2131296636;
	public static int edt_user_variable_equal = 2131296637;
	public static int email = 2131296638;
	public static int email_content = 2131296639;
	public static int email_pass = 2131296640;
	public static int email_password_hint = 2131296641;
	public static int email_to = 2131296642;
	public static int empty_text_holder = 2131296643;
	public static int enable_remote_support_log_access = 2131296644;
	public static int encode_failed = 2131296645;
	public static int encode_succeeded = 2131296646;
	public static int encrypt_button = 2131296647;
	public static int end = 2131296648;
	public static int enter_data = 2131296650;
	public static int error = 2131296651;
	public static int error_message = 2131296652;
	public static int error_text = 2131296653;
	public static int eula = 2131296654;
	public static int exclamation = 2131296655;
	/**
	 * exit1_button and exit2_button are consecutive at 2131296656 and 2131296657. Their digit sits
	 * inside the name, before _button, not at the end as with other numbered fields.
	 */
	public static int exit1_button = 2131296656;
	public static int exit2_button = 2131296657;
	public static int exit_doforms_button = 2131296658;
	public static int exit_in_qv_button = 2131296659;
	public static int exit_without_saving = 2131296660;
	public static int first_name = 2131296666;
	public static int first_time_contents = 2131296667;
	public static int first_time_view = 2131296668;
	public static int firsttimesetup_msg = 2131296669;
	public static int flip_progress_bar = 2131296670;
	public static int flip_view = 2131296671;
	public static int footer = 2131296672;
	public static int footer_buttons_2 = 2131296673;
	public static int footer_text = 2131296674;
	public static int forgot_pwd = 2131296676;
	public static int form = 2131296677;
	public static int form_list_down_button = 2131296678;
	public static int form_list_up_button = 2131296679;
	public static int form_name = 2131296680;
	public static int form_name_text = 2131296681;
	public static int form_thumbnail_background = 2131296682;
	public static int form_thumbnail_image = 2131296683;
	public static int form_view_container = 2131296684;
	public static int form_view_footer_container = 2131296685;
	public static int format_text_view = 2131296686;
	public static int freeze = 2131296687;
	public static int full_widget_container = 2131296688;
	/**
	 * The seven fields starting here share one prefix and form the unbroken run 2131296689 to
	 * 2131296695. Each entry field is followed by its _label partner, and the login button sits
	 * between the database and password pairs.
	 */
	public static int geotab_database = 2131296689;
	public static int geotab_database_label = 2131296690;
	public static int geotab_login_button = 2131296691;
	public static int geotab_password = 2131296692;
	public static int geotab_password_label = 2131296693;
	public static int geotab_user_name = 2131296694;
	public static int geotab_user_name_label = 2131296695;
	public static int get_data = 2131296696;
	public static int get_trial = 2131296697;
	public static int getting_started_video = 2131296698;
	public static int gettingstart_button = 2131296699;
	/**
	 * gps_alue is the field's actual name. Any other spelling names no field and will not compile.
	 */
	public static int gps_alue = 2131296701;
	public static int gps_image = 2131296702;
	public static int graph = 2131296703;
	public static int gridview = 2131296704;
	public static int group_indicator = 2131296706;
	public static int group_name = 2131296707;
	public static int group_state = 2131296708;
	public static int group_title = 2131296709;
	public static int guaranteed_delivery_retry_interval = 2131296711;
	public static int hairline_line_buton = 2131296712;
	public static int hamburger_view = 2131296713;
	public static int header = 2131296714;
	public static int header_button = 2131296715;
	public static int header_menu = 2131296716;
	public static int header_signup = 2131296717;
	public static int help = 2131296718;
	public static int help_contents = 2131296719;
	public static int help_text = 2131296720;
	public static int helper = 2131296721;
	public static int hint_button = 2131296723;
	public static int hint_image = 2131296724;
	public static int hint_image_container = 2131296725;
	public static int hint_text = 2131296726;
	public static int hor_separator = 2131296729;
	public static int hor_tab = 2131296730;
	public static int horizontal_scroll_handle = 2131296731;
	public static int hour = 2131296732;
	public static int icon = 2131296734;
	/**
	 * image (2131296738), imageView (2131296739), imageView1 (2131296740) and image_view
	 * (2131296742) are four separate ids. imageView and image_view differ only in case style.
	 */
	public static int image = 2131296738;
	public static int imageView = 2131296739;
	public static int imageView1 = 2131296740;
	public static int image_text = 2131296741;
	public static int image_view = 2131296742;
	public static int img = 2131296743;
	public static int imgLogo = 2131296744;
	public static int img_hint = 2131296745;
	public static int img_title = 2131296746;
	public static int increment = 2131296747;
	public static int industry = 2131296748;
	public static int industry_selection = 2131296749;
	public static int input_hidden = 2131296751;
	public static int input_vi = 2131296752;
	public static int inside_widget_container = 2131296753;
	public static int inventory_mode_spinner = 2131296754;
	/**
	 * Input and text ids come in pairs with differing word order. ipAddressInput and ipAddressText
	 * are 2131296756 and 2131296757, macAddressText and macInput are 2131296811 and 2131296812,
	 * and portInput and portText are 2131296927 and 2131296928.
	 */
	public static int ipAddressInput = 2131296756;
	public static int ipAddressText = 2131296757;
	public static int ipDnsRadio = 2131296758;
	public static int items_found_text = 2131296761;
	public static int jumpBeginningButton = 2131296762;
	public static int jumpEndButton = 2131296763;
	public static int label_help_text = 2131296764;
	public static int label_question_text = 2131296765;
	public static int lang_container = 2131296766;
	public static int language = 2131296767;
	public static int languages = 2131296768;
	public static int large_button = 2131296769;
	public static int large_font_buton = 2131296770;
	public static int last_name = 2131296771;
	public static int last_result_chk = 2131296772;
	public static int launch_product_query = 2131296773;
	public static int layout_root = 2131296774;
	public static int layout_root1 = 2131296775;
	public static int left_button = 2131296777;
	public static int left_group = 2131296778;
	public static int left_offset_view = 2131296779;
	public static int left_space = 2131296780;
	public static int line = 2131296782;
	public static int line_buton = 2131296785;
	public static int line_color_toolbox = 2131296786;
	public static int line_profile = 2131296787;
	public static int line_range = 2131296788;
	public static int line_style_toolbox = 2131296789;
	public static int line_thickness_toolbox = 2131296790;
	public static int linearLayout1 = 2131296791;
	public static int linearLayout3 = 2131296792;
	public static int linear_layout_week = 2131296793;
	public static int list = 2131296794;
	public static int list_template_list = 2131296797;
	public static int listview = 2131296798;
	public static int ll_inventory_parameters = 2131296799;
	public static int lock_encrypt_text = 2131296800;
	public static int login_button = 2131296801;
	public static int lookup_container = 2131296802;
	public static int lookup_view_content = 2131296803;
	/**
	 * The m-prefixed fields, mBarcodeButton to mOCRButton (2131296804 to 2131296810), are ordinary
	 * public fields despite the prefix. mBarcodeButton and barcode_button at 2131296378 are
	 * different ids.
	 */
	public static int mBarcodeButton = 2131296804;
	public static int mBarcodeValue = 2131296805;
	public static int mDateTime = 2131296806;
	public static int mNFCButton = 2131296807;
	public static int mNFCValue = 2131296808;
	public static int mNowButton = 2131296809;
	public static int mOCRButton = 2131296810;
	public static int macAddressText = 2131296811;
	public static int macInput = 2131296812;
	public static int mail_container = 2131296813;
	public static int main_container = 2131296814;
	public static int main_toolbox = 2131296815;
	public static int making_bottom_line = 2131296816;
	public static int map_image = 2131296817;
	public static int max_spinner = 2131296818;
	public static int media_image = 2131296820;
	public static int medium_button = 2131296821;
	public static int menu_controlling_place_holder = 2131296822;
	public static int menu_controlling_place_holder_2 = 2131296823;
	public static int message = 2131296824;
	public static int min_spinner = 2131296826;
	public static int minute = 2131296827;
	public static int mobile_pin = 2131296828;
	public static int month_container = 2131296829;
	public static int more_button = 2131296830;
	/**
	 * These nav_ ids (2131296832 to 2131296834) mirror names of the bottom_menu_controlling fields
	 * higher up but hold unrelated values.
	 */
	public static int nav_bottom_menu_controlling_button_down = 2131296832;
	public static int nav_bottom_menu_controlling_button_up = 2131296833;
	public static int nav_bottom_menu_controlling_container = 2131296834;
	public static int nav_button_cont = 2131296835;
	public static int nav_scrollview = 2131296836;
	public static int navi_instruction = 2131296837;
	public static int navi_instruction2 = 2131296838;
	/**
	 * negative (2131296839), neutral (2131296840) and positive (2131296929) are not a contiguous
	 * trio, so positive cannot be reached by counting on from negative.
	 */
	public static int negative = 2131296839;
	public static int neutral = 2131296840;
	public static int next = 2131296842;
	public static int nextPrintButton = 2131296843;
	public static int next_button = 2131296844;
	public static int nfc_button = 2131296845;
	public static int nickname = 2131296846;
	public static int no_fill_destination = 2131296847;
	public static int no_fill_destination_cont = 2131296848;
	public static int no_signup_try_free = 2131296849;
	public static int no_thanks = 2131296850;
	public static int not_show_again = 2131296853;
	public static int note_text = 2131296854;
	public static int notes_list_cont = 2131296855;
	public static int notes_list_table = 2131296856;
	public static int notice_title = 2131296857;
	public static int notice_view = 2131296858;
	public static int notification_dot = 2131296860;
	public static int notification_dot2 = 2131296861;
	/**
	 * now_button and now_button2 are 2131296864 and 2131296865. mNowButton, at 2131296809, is a
	 * third id with a related name.
	 */
	public static int now_button = 2131296864;
	public static int now_button2 = 2131296865;
	public static int offset_container = 2131296866;
	public static int ok_button = 2131296867;
	public static int open_attachment_button = 2131296868;
	public static int option_menu_about = 2131296869;
	public static int option_menu_setting = 2131296870;
	public static int osd_report = 2131296871;
	public static int osd_report_table = 2131296872;
	public static int over_text = 2131296873;
	public static int page_menu = 2131296875;
	public static int page_next_button = 2131296876;
	public static int page_number = 2131296877;
	public static int page_number_container = 2131296878;
	public static int page_prev_button = 2131296879;
	public static int page_text_container = 2131296880;
	public static int pager = 2131296881;
	public static int pagination_button_selected_shape = 2131296882;
	public static int pagination_button_shape = 2131296883;
	public static int paginationview = 2131296884;
	public static int paginationview_cont = 2131296885;
	public static int paint_brush_tool_buton = 2131296886;
	public static int pan_toolbox_buton = 2131296887;
	public static int param_result = 2131296888;
	public static int password = 2131296891;
	public static int pathtext = 2131296892;
	public static int pathtext_container = 2131296893;
	public static int pdf_report = 2131296894;
	public static int pdf_report_table = 2131296895;
	public static int pencil_toolbox_buton = 2131296896;
	public static int per_diff = 2131296897;
	public static int phone = 2131296899;
	public static int phone_hint = 2131296900;
	public static int phone_title = 2131296901;
	public static int phonenumber = 2131296902;
	public static int pin = 2131296903;
	public static int pin_title = 2131296904;
	/**
	 * play is 2131296923, while pin_title just above is 2131296904, a gap of 19 between
	 * neighbouring fields.
	 */
	public static int play = 2131296923;
	public static int pod_no = 2131296924;
	public static int pod_yes = 2131296925;
	public static int policy = 2131296926;
	public static int portInput = 2131296927;
	public static int portText = 2131296928;
	public static int positive = 2131296929;
	public static int power_spinner = 2131296930;
	public static int pref_geotab_log_in_out = 2131296931;
	public static int pref_user = 2131296932;
	public static int prev_button = 2131296933;
	public static int preview = 2131296934;
	public static int preview_view = 2131296935;
	public static int printer_brand = 2131296936;
	public static int printer_settings = 2131296937;
	public static int prior = 2131296938;
	public static int pro_read = 2131296939;
	public static int pro_setting = 2131296940;
	public static int prof_spinner = 2131296941;
	public static int progressBar1 = 2131296942;
	public static int progress_bar = 2131296943;
	public static int progressbar = 2131296946;
	public static int project = 2131296947;
	public static int project_container = 2131296948;
	public static int provider_icon = 2131296949;
	public static int purchase_btn = 2131296950;
	public static int purge_mobile_app_logs_schedule = 2131296951;
	public static int pwd2 = 2131296952;
	public static int question_container = 2131296953;
	public static int question_container2 = 2131296954;
	public static int question_intact = 2131296955;
	public static int question_intact_for_action = 2131296956;
	public static int question_mark_tool_buton = 2131296957;
	public static int question_nav_layer_shape = 2131296958;
	public static int question_navigation = 2131296959;
	public static int question_next_layer_icon = 2131296960;
	public static int question_next_layer_shape = 2131296961;
	public static int question_text = 2131296962;
	public static int question_text_printing = 2131296963;
	public static int question_view_button = 2131296964;
	public static int question_view_content = 2131296965;
	public static int question_view_frame = 2131296966;
	public static int quick_start_guide = 2131296967;
	public static int quit = 2131296968;
	public static int qvalue_spinner = 2131296969;
	public static int radio = 2131296970;
	/**
	 * radio0 to radio2 hold 2131296971 to 2131296973, so radioN is 2131296971 + N as listed. radio
	 * with no digit is a fourth, separate id at 2131296970.
	 */
	public static int radio0 = 2131296971;
	public static int radio1 = 2131296972;
	public static int radio2 = 2131296973;
	public static int radioGroup = 2131296974;
	public static int radioGroupForReplaceText = 2131296975;
	public static int radioYesNo = 2131296976;
	/**
	 * radio_language_grp (2131296979) lies between radio_language_es (2131296978) and
	 * radio_language_ru (2131296980), so the ids for en, es and ru are not consecutive.
	 */
	public static int radio_language_en = 2131296977;
	public static int radio_language_es = 2131296978;
	public static int radio_language_grp = 2131296979;
	public static int radio_language_ru = 2131296980;
	public static int range_spinner = 2131296981;
	public static int rate_container = 2131296982;
	public static int rate_table = 2131296983;
	public static int rate_text = 2131296984;
	public static int read_container = 2131296985;
	public static int read_header = 2131296986;
	public static int recycler_view = 2131296987;
	public static int redo_toolbox_buton = 2131296988;
	public static int refresh_button = 2131296989;
	public static int reg_action_label = 2131296990;
	/**
	 * Several registration inputs have a _label partner, and the email and password inputs also
	 * have _confirm fields with their own labels. For email the order is reg_form_email
	 * 2131296994, reg_form_email_confirm 2131296995, reg_form_email_confirm_label 2131296996 and
	 * reg_form_email_label 2131296997. An input and its label are therefore not always adjacent.
	 */
	public static int reg_daterange_primary_use_label = 2131296991;
	public static int reg_form_country = 2131296992;
	public static int reg_form_country_label = 2131296993;
	public static int reg_form_email = 2131296994;
	public static int reg_form_email_confirm = 2131296995;
	public static int reg_form_email_confirm_label = 2131296996;
	public static int reg_form_email_label = 2131296997;
	public static int reg_form_firstname = 2131296998;
	public static int reg_form_firstname_label = 2131296999;
	public static int reg_form_lastname = 2131297000;
	public static int reg_form_lastname_label = 2131297001;
	public static int reg_form_layout = 2131297002;
	public static int reg_form_password = 2131297003;
	public static int reg_form_password_confirm = 2131297004;
	public static int reg_form_password_confirm_label = 2131297005;
	public static int reg_form_password_label = 2131297006;
	/**
	 * reg_form_primary_use_label through reg_form_primary_use_label4 run from 2131297007 to
	 * 2131297010, with reg_form_primary_use_spinner next at 2131297011. The unsuffixed label is
	 * the first of the set; there is no label1.
	 */
	public static int reg_form_primary_use_label = 2131297007;
	public static int reg_form_primary_use_label2 = 2131297008;
	public static int reg_form_primary_use_label3 = 2131297009;
	public static int reg_form_primary_use_label4 = 2131297010;
	public static int reg_form_primary_use_spinner = 2131297011;
	public static int reg_form_question = 2131297012;
	public static int reg_form_question2 = 2131297013;
	public static int reg_form_question_label = 2131297014;
	public static int reg_form_question_label2 = 2131297015;
	public static int reg_form_required = 2131297016;
	public static int reg_form_state = 2131297017;
	public static int reg_form_state_label = 2131297018;
	public static int reg_form_website = 2131297019;
	public static int reg_form_website_label = 2131297020;
	public static int reject_sort_button = 2131297021;
	public static int rejected_chk = 2131297022;
	public static int remember_answer_button = 2131297023;
	public static int replace_attachment_button = 2131297024;
	public static int replace_button = 2131297025;
	public static int required_title = 2131297026;
	public static int restart = 2131297027;
	public static int restart_preview = 2131297028;
	public static int result_button_view = 2131297029;
	public static int result_view = 2131297030;
	public static int retrieve_and_text = 2131297031;
	public static int retrieve_button = 2131297032;
	public static int return_scan_result = 2131297033;
	public static int review_data = 2131297034;
	public static int review_status = 2131297035;
	public static int review_status_holder = 2131297036;
	public static int review_status_label = 2131297037;
	public static int rfid_urovo = 2131297038;
	public static int right_button = 2131297040;
	public static int right_group = 2131297041;
	public static int right_space = 2131297044;
	public static int rl = 2131297045;
	/**
	 * The save fields here take 2131297047 to 2131297053, each a separate id. save_and_exit_button
	 * (2131297049) and save_exit_button (2131297051) differ only by the word and.
	 */
	public static int save_and_continue_button = 2131297047;
	public static int save_and_continue_in_qv_button = 2131297048;
	public static int save_and_exit_button = 2131297049;
	public static int save_and_send_button = 2131297050;
	public static int save_exit_button = 2131297051;
	public static int save_form_button = 2131297052;
	public static int save_send_and_startnew_button = 2131297053;
	public static int saving_image = 2131297054;
	public static int saving_progress = 2131297055;
	public static int scan_button = 2131297056;
	public static int schedule = 2131297057;
	public static int scheduled_job_icon = 2131297058;
	public static int score_table = 2131297059;
	public static int score_view_container = 2131297060;
	public static int scratch_mark_tool_buton = 2131297061;
	public static int scroll_container = 2131297066;
	public static int scroll_view = 2131297067;
	public static int scrollbar_container = 2131297068;
	public static int scroller_conductor = 2131297069;
	public static int sd_report_caption = 2131297070;
	public static int search_action = 2131297071;
	/**
	 * The search answer fields come in an unsuffixed form and a 2 form, and some containers also
	 * carry 21, 22, 3 or 4. search_answer_from_container2 is 2131297089 and
	 * search_answer_from_container21 is 2131297090, so these digits are parts of the name, not
	 * indexes.
	 */
	public static int search_answer = 2131297072;
	public static int search_answer2 = 2131297073;
	public static int search_answer_dropdown = 2131297074;
	public static int search_answer_dropdown2 = 2131297075;
	public static int search_answer_dropdown_container = 2131297076;
	public static int search_answer_dropdown_container2 = 2131297077;
	public static int search_answer_empty = 2131297078;
	public static int search_answer_empty2 = 2131297079;
	public static int search_answer_equals_check = 2131297080;
	public static int search_answer_equals_check2 = 2131297081;
	public static int search_answer_equals_container = 2131297082;
	public static int search_answer_equals_container2 = 2131297083;
	public static int search_answer_equals_container3 = 2131297084;
	public static int search_answer_equals_container4 = 2131297085;
	public static int search_answer_from_check = 2131297086;
	public static int search_answer_from_check2 = 2131297087;
	public static int search_answer_from_container = 2131297088;
	public static int search_answer_from_container2 = 2131297089;
	public static int search_answer_from_container21 = 2131297090;
	public static int search_answer_from_container22 = 2131297091;
	public static int search_answer_fromto_container = 2131297092;
	public static int search_answer_fromto_container2 = 2131297093;
	public static int search_answer_text_container = 2131297094;
	public static int search_answer_text_container2 = 2131297095;
	public static int search_answer_textview1 = 2131297096;
	public static int search_answer_textview2 = 2131297097;
	public static int search_answer_to_container = 2131297098;
	public static int search_answer_to_container2 = 2131297099;
	public static int search_answer_to_container21 = 2131297100;
	public static int search_answer_to_container22 = 2131297101;
	public static int search_barcode_btn = 2131297104;
	public static int search_barcode_btn2 = 2131297105;
	public static int search_between_values = 2131297106;
	public static int search_between_values2 = 2131297107;
	public static int search_between_values_cont = 2131297108;
	public static int search_between_values_cont2 = 2131297109;
	public static int search_book_contents_failed = 2131297110;
	public static int search_book_contents_succeeded = 2131297111;
	public static int search_btn = 2131297112;
	public static int search_button = 2131297113;
	/**
	 * The date-range search has equals, from and to groups, each with _check, _container and
	 * _datepicker. Equals takes 2131297116 to 2131297118 and from takes 2131297119 to 2131297121.
	 * search_daterange_fromto_container sits at 2131297122, before the to group at 2131297123 to
	 * 2131297125.
	 */
	public static int search_daterange = 2131297115;
	public static int search_daterange_equals_check = 2131297116;
	public static int search_daterange_equals_container = 2131297117;
	public static int search_daterange_equals_datepicker = 2131297118;
	public static int search_daterange_from_check = 2131297119;
	public static int search_daterange_from_container = 2131297120;
	public static int search_daterange_from_datepicker = 2131297121;
	public static int search_daterange_fromto_container = 2131297122;
	public static int search_daterange_to_check = 2131297123;
	public static int search_daterange_to_container = 2131297124;
	public static int search_daterange_to_datepicker = 2131297125;
	public static int search_employee = 2131297127;
	public static int search_form = 2131297128;
	public static int search_progress_bar = 2131297132;
	public static int search_project = 2131297133;
	public static int search_project_progress = 2131297134;
	public static int search_project_progress_bar = 2131297135;
	public static int search_project_progress_text = 2131297136;
	public static int search_question = 2131297137;
	public static int search_question2 = 2131297138;
	public static int search_question_cont2 = 2131297139;
	public static int search_question_progress = 2131297140;
	public static int search_question_progress_bar = 2131297141;
	public static int search_question_progress_text = 2131297142;
	public static int search_remember = 2131297143;
	public static int search_select_edit_btn = 2131297144;
	public static int search_select_edit_btn2 = 2131297145;
	public static int second = 2131297148;
	public static int select = 2131297149;
	public static int select_all_button = 2131297150;
	public static int select_btn = 2131297151;
	public static int select_data_center_button = 2131297152;
	public static int select_project = 2131297154;
	public static int select_smartp_btn = 2131297155;
	public static int selectedText = 2131297156;
	public static int selected_view = 2131297157;
	public static int send_data = 2131297158;
	public static int send_now_button = 2131297159;
	public static int sendcompletedata = 2131297160;
	public static int sendsupportlog = 2131297161;
	public static int sendsupportlog_button = 2131297162;
	public static int sent_container = 2131297163;
	public static int sent_header = 2131297164;
	public static int session_spinner = 2131297165;
	public static int set_button = 2131297166;
	public static int setmobilenumber = 2131297167;
	/**
	 * setmobilenumber_descrition is spelled exactly as shown, unlike setnickname_description and
	 * setpin_description, and references must match that spelling.
	 */
	public static int setmobilenumber_descrition = 2131297168;
	public static int setnickname = 2131297169;
	public static int setnickname_description = 2131297170;
	public static int setpin = 2131297171;
	public static int setpin_description = 2131297172;
	public static int setting_button = 2131297173;
	public static int settings_button = 2131297174;
	public static int shading_separator = 2131297175;
	public static int shape_toolbox = 2131297176;
	public static int shape_toolbox_buton = 2131297177;
	public static int short_description = 2131297178;
	public static int short_description_edit = 2131297179;
	public static int short_text = 2131297180;
	public static int show_hide_message = 2131297185;
	public static int signin_select_option_title = 2131297186;
	public static int signup_country = 2131297187;
	public static int signup_country_spinner = 2131297188;
	public static int signup_email = 2131297189;
	public static int signup_existing_account = 2131297190;
	public static int signup_firstname = 2131297191;
	public static int signup_free_account = 2131297192;
	public static int signup_lastname = 2131297193;
	public static int signup_mobile_number = 2131297194;
	public static int signup_password = 2131297195;
	public static int signup_pin = 2131297196;
	public static int signup_primary_use = 2131297197;
	public static int signup_select_option = 2131297198;
	public static int signup_state = 2131297199;
	public static int signup_state_spinner = 2131297200;
	public static int signup_state_title = 2131297201;
	public static int signup_subscribe_tip = 2131297202;
	public static int signup_website = 2131297203;
	public static int signup_welcome_body = 2131297204;
	public static int signup_welcome_title = 2131297205;
	public static int single_widget_container = 2131297206;
	/**
	 * size_large_button and size_medium_button end in button, but size_small_buton ends in buton.
	 * The same split holds for very_large_button against very_small_buton, so the small variants
	 * need the one-t spelling.
	 */
	public static int size_large_button = 2131297207;
	public static int size_medium_button = 2131297208;
	public static int size_small_buton = 2131297209;
	public static int size_toolbox = 2131297210;
	public static int sketch = 2131297211;
	public static int sketch_container = 2131297212;
	public static int sketch_hscrollview = 2131297213;
	public static int sketch_linear_cnt = 2131297214;
	public static int sketch_scrollview = 2131297215;
	public static int sketch_text = 2131297216;
	public static int slide_image = 2131297217;
	public static int slide_text1 = 2131297218;
	public static int slide_text2 = 2131297219;
	public static int slide_texts = 2131297220;
	public static int slider = 2131297221;
	public static int small_buton = 2131297222;
	public static int small_font_buton = 2131297223;
	public static int sort_button = 2131297224;
	public static int speed = 2131297226;
	public static int speed_unit = 2131297227;
	public static int spinnerEncoding = 2131297228;
	public static int spinnerEndPage = 2131297229;
	public static int spinnerStartPage = 2131297230;
	public static int spinner_inventory_mode = 2131297231;
	public static int spinner_powermode = 2131297232;
	public static int spinner_ssp = 2131297233;
	public static int spn_user_variable_spinner = 2131297235;
	public static int square_buton = 2131297238;
	public static int stars_holder = 2131297243;
	public static int start = 2131297244;
	public static int start_btn = 2131297245;
	public static int state = 2131297246;
	public static int state_edit = 2131297247;
	public static int status = 2131297248;
	public static int statusText = 2131297249;
	public static int status_text_view = 2131297251;
	public static int status_view = 2131297252;
	public static int stop = 2131297253;
	public static int stop_sending_button = 2131297254;
	public static int straight_line_button = 2131297255;
	public static int sub_toolbox = 2131297256;
	public static int sub_toolbox_container = 2131297257;
	public static int submit_all_button = 2131297259;
	public static int submitall_bulksign_holder = 2131297261;
	public static int support_build = 2131297262;
	public static int support_device_id = 2131297263;
	public static int swip_view = 2131297264;
	public static int swipe_bar = 2131297265;
	public static int swipe_page_handle = 2131297266;
	public static int switch_credential = 2131297267;
	public static int switch_credential_banner = 2131297268;
	public static int switch_view = 2131297269;
	public static int t1 = 2131297270;
	public static int t2 = 2131297271;
	public static int table = 2131297273;
	public static int table_body = 2131297274;
	public static int tag_container = 2131297279;
	public static int tag_table = 2131297285;
	public static int tap_to_capture_button = 2131297290;
	public static int term_condition_contents = 2131297291;
	public static int test_button = 2131297293;
	public static int testaccount = 2131297294;
	public static int testaccount_button = 2131297295;
	public static int text = 2131297296;
	public static int text1 = 2131297297;
	public static int text2 = 2131297298;
	/**
	 * The textView fields are numbered by name only. textView1 through textView9 take 2131297301
	 * to 2131297310 in the order 1, 10, 12, 2, 22, 3, 32, 5, 8, 9, so textView2 is 2131297304, not
	 * textView1 plus one.
	 */
	public static int textView1 = 2131297301;
	public static int textView10 = 2131297302;
	public static int textView12 = 2131297303;
	public static int textView2 = 2131297304;
	public static int textView22 = 2131297305;
	public static int textView3 = 2131297306;
	public static int textView32 = 2131297307;
	public static int textView5 = 2131297308;
	public static int textView8 = 2131297309;
	public static int textView9 = 2131297310;
	public static int text_button_holder = 2131297311;
	public static int text_no_data = 2131297312;
	public static int text_toolbox = 2131297313;
	public static int text_toolbox2 = 2131297314;
	public static int text_toolbox_buton = 2131297315;
	public static int text_view_day = 2131297316;
	/**
	 * The weekday text views run in alphabetical order, from friday at 2131297317 to wednesday at
	 * 2131297324. sunday (2131297321) is not the first value, so a day-of-week index cannot be
	 * added to one base id to reach the right field.
	 */
	public static int text_view_friday = 2131297317;
	public static int text_view_monday = 2131297318;
	public static int text_view_month_name = 2131297319;
	public static int text_view_saturday = 2131297320;
	public static int text_view_sunday = 2131297321;
	public static int text_view_thursday = 2131297322;
	public static int text_view_tuesday = 2131297323;
	public static int text_view_wednesday = 2131297324;
	/**
	 * textsize_large_button and textsize_medium_button end in button, but textsize_small_buton
	 * ends in buton. The three ids are consecutive, 2131297325 to 2131297327.
	 */
	public static int textsize_large_button = 2131297325;
	public static int textsize_medium_button = 2131297326;
	public static int textsize_small_buton = 2131297327;
	public static int thickness_toolbox = 2131297328;
	public static int thickness_toolbox_buton = 2131297329;
	public static int tidlen_spinner = 2131297330;
	public static int tidptr_spinner = 2131297331;
	public static int time = 2131297332;
	/**
	 * timePicker and timePicker2 are separate ids at 2131297333 and 2131297334. timepicker_input,
	 * with a lower-case p, is a third at 2131297337.
	 */
	public static int timePicker = 2131297333;
	public static int timePicker2 = 2131297334;
	public static int time_occurred = 2131297335;
	public static int time_txt = 2131297336;
	public static int timepicker_input = 2131297337;
	public static int title = 2131297338;
	public static int title_text = 2131297341;
	public static int title_view = 2131297342;
	public static int toggle_button = 2131297343;
	public static int top = 2131297344;
	public static int top_banner = 2131297346;
	public static int top_banner_image = 2131297347;
	public static int top_header = 2131297348;
	public static int top_layout = 2131297349;
	public static int top_text = 2131297350;
	public static int top_title_container = 2131297351;
	/**
	 * track_on_a_schedule, track_on_a_value and track_on_schedule_or_value hold 2131297352 to
	 * 2131297354. The combined option is its own id, not a mix of the other two values.
	 */
	public static int track_on_a_schedule = 2131297352;
	public static int track_on_a_value = 2131297353;
	public static int track_on_schedule_or_value = 2131297354;
	public static int tracking = 2131297355;
	public static int tracking_option = 2131297356;
	public static int tracking_option_container = 2131297357;
	public static int trendGraph = 2131297358;
	public static int trendTbl = 2131297359;
	public static int triangle_button = 2131297360;
	public static int turn_on = 2131297361;
	public static int tvFolderName = 2131297362;
	public static int tvInputData = 2131297363;
	public static int tvSelectedFiles = 2131297364;
	public static int tvSelectedPdf = 2131297365;
	public static int tvSelectedPdz = 2131297366;
	public static int tv_runtime = 2131297367;
	public static int tv_template_date = 2131297368;
	public static int tv_template_filename = 2131297369;
	public static int tv_template_key = 2131297370;
	public static int twolinecheckbox = 2131297371;
	public static int txtAppVersion = 2131297372;
	public static int txt_caption = 2131297373;
	public static int txt_hint = 2131297374;
	public static int txt_title = 2131297375;
	public static int type_text_view = 2131297376;
	public static int undo_toolbox_buton = 2131297377;
	public static int up_button = 2131297380;
	public static int update_forms = 2131297381;
	public static int upload_button = 2131297382;
	public static int user_manual = 2131297384;
	public static int users_variables_container = 2131297385;
	public static int value_text = 2131297386;
	public static int version_name = 2131297387;
	public static int very_large_button = 2131297388;
	public static int very_small_buton = 2131297389;
	public static int view_container = 2131297390;
	public static int view_image = 2131297391;
	public static int viewfinder_view = 2131297394;
	public static int web = 2131297395;
	public static int webview_image = 2131297396;
	public static int welcome_contents = 2131297397;
	public static int widget_full_view = 2131297399;
	public static int widgetview = 2131297400;
	public static int workforce_footer = 2131297402;
	/**
	 * workforce_footer_button_1 to workforce_footer_button_3 run from 2131297403 to 2131297405,
	 * directly after workforce_footer at 2131297402. workforce_header follows them at 2131297406.
	 */
	public static int workforce_footer_button_1 = 2131297403;
	public static int workforce_footer_button_2 = 2131297404;
	public static int workforce_footer_button_3 = 2131297405;
	public static int workforce_header = 2131297406;
	public static int x_tool_buton = 2131297409;
	public static int zoomin_toolbox_buton = 2131297410;
	/**
	 * zoomin_toolbox_buton and zoomout_toolbox_buton end the listing at 2131297410 and 2131297411,
	 * and both use the one-t buton spelling.
	 */
	public static int zoomout_toolbox_buton = 2131297411;
}
