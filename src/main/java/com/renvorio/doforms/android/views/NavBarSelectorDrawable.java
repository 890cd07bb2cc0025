/*
 * Builds a navigation-bar button background as a state list of four solid fills, one for each
 * combination of two view states. The two pressed fills use a fixed resource colour. The unpressed
 * fills take "mb_icon_selected_color" and "mb_icon_unselected_color" from CustomLayoutUtils,
 * falling back to the nav-bar default colour resources.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

public final class NavBarSelectorDrawable extends StateListDrawable {
    public NavBarSelectorDrawable(Context context) {
        int[] selectedPressedState = new int[]{
                16842913,
                16842919
        };
        Resources resources = context.getResources();
        int pressedColor = resources.getColor(R.color.new_style_button_pressed_color);
        NavBarSelectorDrawable$NavBarBkgndShape shape = new NavBarSelectorDrawable$NavBarBkgndShape(this, pressedColor, true);
        ShapeDrawable pressedDrawable = new ShapeDrawable(shape);
        // StateListDrawable uses the first added entry whose states all match, and a negative
        // value requires that state to be absent, so the order of the addState calls decides which
        // fill wins.
        addState(selectedPressedState, pressedDrawable);
        int[] selectedUnpressedState = new int[]{
                16842913,
                -16842919
        };
        CustomLayoutUtils prefs = CustomLayoutUtils.INSTANCE;
        int defaultColor = R.color.nav_bar_default_selected_color;
        prefs.getClass();
        // The selected colour comes from customised layout settings when present, so a themed app
        // can recolour the selected button without touching resources.
        int selectedUnpressedColor = CustomLayoutUtils.getCustomColor(context, "mb_icon_selected_color", defaultColor);
        NavBarSelectorDrawable$NavBarBkgndShape unpressedShape = new NavBarSelectorDrawable$NavBarBkgndShape(this, selectedUnpressedColor, true);
        ShapeDrawable unpressedDrawable = new ShapeDrawable(unpressedShape);
        addState(selectedUnpressedState, unpressedDrawable);
        int[] unselectedPressedState = new int[]{
                -16842913,
                16842919
        };
        Resources unselectedResources = context.getResources();
        int unselectedPressedColor = unselectedResources.getColor(R.color.new_style_button_pressed_color);
        NavBarSelectorDrawable$NavBarBkgndShape unpressedShape2 = new NavBarSelectorDrawable$NavBarBkgndShape(this, unselectedPressedColor);
        ShapeDrawable unselectedPressedDrawable = new ShapeDrawable(unpressedShape2);
        addState(unselectedPressedState, unselectedPressedDrawable);
        // An empty state array matches every state, so this fallback has to be added last or it
        // would hide any entry added after it.
        int[] unselectedUnpressedState = new int[0];
        int defaultUnselectedColor = R.color.nav_bar_default_color;
        int unselectedColor = CustomLayoutUtils.getCustomColor(context, "mb_icon_unselected_color", defaultUnselectedColor);
        NavBarSelectorDrawable$NavBarBkgndShape unpressedShape3 = new NavBarSelectorDrawable$NavBarBkgndShape(this, unselectedColor);
        ShapeDrawable unselectedUnpressedDrawable = new ShapeDrawable(unpressedShape3);
        addState(unselectedUnpressedState, unselectedUnpressedDrawable);
    }
}
