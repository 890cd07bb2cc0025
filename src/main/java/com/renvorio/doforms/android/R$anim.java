/*
 * Holds integer identifiers for animation resources, one public static field each, for other code
 * to hand to the platform when it loads an animation. There is no behaviour or shared state, and
 * the values run consecutively, one per field, from counter_widget at 2130771980 to start_arrow at
 * 2130772012.
 */
package com.renvorio.doforms.android;

public final class R$anim
{
    /**
     * The private constructor blocks instantiation, so the fields are only read statically, as in
     * R$anim.fade_in.
     */
    private R$anim(){}
    
    /**
     * Fields are static but not final, so they are not compile-time constants: they cannot be
     * switch case labels, and each use reads the current value at run time.
     */
    public static int counter_widget=2130771980;
    public static int counter_widget_grid=2130771981;
    public static int disappear=2130771982;
    public static int fade_in=2130771983;
    public static int fade_out=2130771984;
    public static int grow_from_bottom=2130771985;
    public static int grow_from_bottomleft_to_topright=2130771986;
    public static int grow_from_bottomright_to_topleft=2130771987;
    public static int grow_from_top=2130771988;
    public static int grow_from_topleft_to_bottomright=2130771989;
    public static int grow_from_topright_to_bottomleft=2130771990;
    public static int pump_bottom=2130771991;
    public static int pump_top=2130771992;
    public static int push_left_in=2130771993;
    public static int push_left_in_2=2130771994;
    public static int push_left_out=2130771995;
    public static int push_left_out_2=2130771996;
    public static int push_right_in=2130771997;
    public static int push_right_in_2=2130771998;
    public static int push_right_out=2130771999;
    public static int push_right_out_2=2130772000;
    public static int rail=2130772001;
    public static int shrink_from_bottom=2130772002;
    public static int shrink_from_bottomleft_to_topright=2130772003;
    public static int shrink_from_bottomright_to_topleft=2130772004;
    public static int shrink_from_top=2130772005;
    public static int shrink_from_topleft_to_bottomright=2130772006;
    public static int shrink_from_topright_to_bottomleft=2130772007;
    public static int slide_in_bottom=2130772008;
    public static int slide_in_down=2130772009;
    public static int slide_in_up=2130772010;
    public static int slide_out_bottom=2130772011;
    public static int start_arrow=2130772012;
  }
