/*
 * Holds integer style resource IDs, one public static int field per style, for passing to Android
 * calls that take a style or theme ID, such as Context.setTheme or a view's defStyleRes argument.
 * The class has no behavior: callers read the fields directly, and nothing ties one field to
 * another beyond shared name prefixes. Each field is static and not final, so an assignment
 * anywhere would change the value every later reader sees.
 */
package com.renvorio.doforms.android;

public final class R$style {

    /**
     * IDs rise in declaration order but are not consecutive. BackToHomeButton is 2131689490 and
     * the next field, BasicTextView, is 2131689647, so code must take each ID from its own field
     * rather than derive one ID from another by an offset.
     */
    public static int Animations = 2131689477;
    /**
     * The Center, Left, Reflect and Right variants follow the base entry (2131689478) at
     * 2131689479 through 2131689482. A caller choosing a variant at runtime must map its choice to
     * one of these fields explicitly.
     */
    public static int Animations_PopDownMenu = 2131689478;
    public static int Animations_PopDownMenu_Center = 2131689479;
    public static int Animations_PopDownMenu_Left = 2131689480;
    public static int Animations_PopDownMenu_Reflect = 2131689481;
    public static int Animations_PopDownMenu_Right = 2131689482;
    /**
     * The PopUpMenu family mirrors the PopDownMenu layout, with the base entry at 2131689483 and
     * its four variants at 2131689484 to 2131689487.
     */
    public static int Animations_PopUpMenu = 2131689483;
    public static int Animations_PopUpMenu_Center = 2131689484;
    public static int Animations_PopUpMenu_Left = 2131689485;
    public static int Animations_PopUpMenu_Reflect = 2131689486;
    public static int Animations_PopUpMenu_Right = 2131689487;
    /**
     * A theme ID passed to setTheme only affects views inflated after the call, so it is applied
     * before setContentView.
     */
    public static int AppBaseTheme = 2131689488;
    public static int AppTheme = 2131689489;
    public static int BackToHomeButton = 2131689490;
    public static int BasicTextView = 2131689647;
    public static int ColorButtonText = 2131689651;
    public static int ColorMenuButtonText = 2131689652;
    public static int ColorMenuButtonText1 = 2131689653;
    public static int ColorMenuButtonText2 = 2131689654;
    public static int ColorMenuButtonText3 = 2131689655;
    public static int CustomPopupMenuItem = 2131689656;
    public static int FormListTitleCaption = 2131689657;
    public static int FormListTitleHint = 2131689658;
    public static int FullHeightDialog = 2131689659;
    public static int LightDialog = 2131689660;
    public static int NewFirstScreenButton = 2131689661;
    public static int NewStyleBlueButton = 2131689662;
    public static int NewStyleButtonText = 2131689663;
    public static int NewStyleGrayButton = 2131689664;
    public static int OSDReportText = 2131689665;
    public static int QuestionText = 2131689681;
    public static int SampleFormButton = 2131689699;
    public static int ScheduleDemoButton = 2131689700;
    public static int SignupBaseText = 2131689701;
    public static int SignupButton = 2131689702;
    public static int SignupHelpText = 2131689703;
    public static int SignupInput = 2131689704;
    public static int SignupTitleText = 2131689705;
    public static int SlideMiddleText1 = 2131689706;
    public static int SlideMiddleText2 = 2131689707;
    public static int StringRepeatText = 2131689708;
    /**
     * The Tablet-prefixed entries run from 2131689709 to 2131689718, separate from counterparts
     * such as QuestionText (2131689681). Nothing here picks between them; the caller chooses the
     * field.
     */
    public static int TabletCollapseText = 2131689709;
    public static int TabletHelpText = 2131689710;
    public static int TabletQuestionPrintingText = 2131689711;
    public static int TabletQuestionText = 2131689712;
    public static int TabletSelectMultiWidgetText = 2131689713;
    public static int TabletSelectOneWidgetText = 2131689714;
    public static int TabletStringRepeatText = 2131689715;
    public static int TabletStringWidgetEmailText = 2131689716;
    public static int TabletStringWidgetGeoImage = 2131689717;
    public static int TabletStringWidgetText = 2131689718;
    public static int TermsAndConditions = 2131689719;
    public static int TermsAndConditionsTitle = 2131689720;
    public static int TermsAndConditionsURL = 2131689721;
    public static int TitleText = 2131689812;
    public static int TrendHeaderCell = 2131689813;
    public static int TrendItemCell = 2131689814;
    public static int UserVariablesTitle = 2131689815;
    public static int ValueText = 2131689816;
    public static int WelcomeButton = 2131689817;
    /**
     * This group has gaps: 2131689890, 2131689893 and 2131689895.
     */
    public static int Widget_AutoCompleteTextViewLight = 2131689890;
    public static int Widget_DropDownItemLight = 2131689893;
    public static int WindowTitleBackground = 2131689895;
    public static int WorkForceBaseText = 2131689896;
    public static int WorkForceInput = 2131689897;
    public static int WorkForceSiginBannerSubText = 2131689898;
    public static int WorkForceSiginBannerText = 2131689899;
    public static int WorkForceSpinner = 2131689900;
    public static int WorkForceStartTrialBottomText = 2131689901;
    public static int WorkForceStartTrialTopText = 2131689902;
    public static int WorkForceTitleText = 2131689903;
    public static int WorkForceTopText = 2131689904;
    /**
     * From here to the end, IDs step by exactly one, from 2131689905 through table_row_count_text
     * at 2131689947. The fields are still looked up by name, not by counting.
     */
    public static int customStatUpTheme = 2131689905;
    /**
     * Customizable theme
     */
    public static int customTheme = 2131689906;
    public static int dismiss_button_style = 2131689907;
    public static int form_name_text_style = 2131689908;
    public static int formview_button_now_style = 2131689909;
    public static int formview_button_style = 2131689910;
    public static int formview_edit_text_appearance = 2131689911;
    public static int formview_tap_to_capture_button_style = 2131689912;
    public static int gps_monitor_button = 2131689913;
    public static int gps_monitor_text = 2131689914;
    public static int hint_button_style = 2131689915;
    public static int lookup_dropdown_item = 2131689916;
    public static int more_button_style = 2131689917;
    public static int nav_close_button_style = 2131689918;
    public static int no_signup_try_free_style = 2131689919;
    public static int notes_entrynote = 2131689920;
    public static int notes_name_date = 2131689921;
    public static int notice_text_style = 2131689922;
    public static int notice_title_style = 2131689923;
    public static int pagination_text_style = 2131689924;
    public static int preference_category_title_text_style = 2131689925;
    public static int preference_layout_style = 2131689926;
    public static int preference_summary_text_style = 2131689927;
    public static int preference_title_text_style = 2131689928;
    public static int required_title_text_style = 2131689929;
    public static int settings_version_style = 2131689930;
    public static int simple_list_header_text_style = 2131689931;
    public static int tabTextStyle = 2131689932;
    /**
     * The table_ styles cover body cells, headers, hints and edit text. Each is a separate ID,
     * even where names differ only by a suffix, as table_body_row_0 (2131689934) and
     * table_body_row_1 (2131689935) do.
     */
    public static int table_body_number = 2131689933;
    public static int table_body_row_0 = 2131689934;
    public static int table_body_row_1 = 2131689935;
    public static int table_body_scorecard_header = 2131689936;
    public static int table_body_scorecard_hint = 2131689937;
    public static int table_body_scorecard_question = 2131689938;
    public static int table_body_text = 2131689939;
    public static int table_dropdown_item = 2131689940;
    public static int table_edit_text = 2131689941;
    public static int table_edit_text_appearance = 2131689942;
    public static int table_header_row = 2131689943;
    public static int table_header_text = 2131689944;
    public static int table_label_hint_text = 2131689945;
    public static int table_label_question_text = 2131689946;
    public static int table_row_count_text = 2131689947;

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private R$style() {
    }
}
