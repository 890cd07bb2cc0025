/*
 * Builds a bottom navigation bar by inflating a single-row menu layout into itself, then evening
 * out button heights in its containers and giving each button a colour that follows its pressed,
 * focused and enabled state. The constructor and refresh run the same inflate, resize, background
 * sequence, and refresh first removes every child so the layout can be inflated again.
 * resizeButtonHeights works on any LinearLayout of buttons and returns at once for a null
 * container.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

public class FormEntryBottomMenu extends RelativeLayout {
	public FormEntryBottomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.form_entry_bottom_menu_single_row, this, true);
		resizeButtonHeights((LinearLayout) findViewById(R.id.bottom_menu_container3));
		resizeButtonHeights((LinearLayout) findViewById(R.id.bottom_menu_container2));
		setFormButtonBackGrounds((LinearLayout) findViewById(R.id.bottom_menu_container2));
		setFormButtonBackGrounds((LinearLayout) findViewById(R.id.bottom_menu_container3));
		setFormButtonBackGrounds((LinearLayout) findViewById(R.id.bottom_menu_container12));
	}

	
	/**
	 * Method to set the button backgrounds for forms view navigation buttons.
	 * 
	 * @param menuContainer
	 */
	private void setFormButtonBackGrounds(LinearLayout menuContainer) {
		for (int i = 0; i < menuContainer.getChildCount(); i++) {
			View v = menuContainer.getChildAt(i);
			if (v instanceof Button) {
				// Each button gets its own StateListDrawable, whose states are checked in the
				// order added with the first match used: an idle enabled button and a disabled
				// unpressed one show the custom colour, while a pressed or focused enabled one
				// shows the pressed colour.
				StateListDrawable resStates = new StateListDrawable();

				CustomLayoutUtils instance = CustomLayoutUtils.INSTANCE;
				// Colour looked up under "mb_form_button_color", with R.color.light_blue passed as
				// the default; it is read again for every button.
				int tempColor = instance.getCustomColor(getContext(), "mb_form_button_color",
						R.color.light_blue);
				resStates.addState(new int[] { -android.R.attr.state_pressed, android.R.attr.state_enabled,
						-android.R.attr.state_focused }, new ColorDrawable(tempColor));
				resStates.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
						new ColorDrawable(getContext().getResources().getColor(R.color.new_style_button_pressed_color)));
				resStates.addState(new int[] { -android.R.attr.state_pressed, android.R.attr.state_enabled,
						android.R.attr.state_focused }, new ColorDrawable(getContext().getResources().getColor(R.color.new_style_button_pressed_color)));
				resStates.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_enabled },
						new ColorDrawable(tempColor));
				((Button) v).setBackgroundDrawable(resStates);
			}
		}
	}
	
	public final String logTag = this.getClass().getName();
	/**
	 * Discards all children and inflates the layout again, repeating the constructor's steps;
	 * unlike the constructor, it also resizes container12 when the stored language code isn't
	 * "en".
	 */
	public final void refresh() {
		this.invalidate();
		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.form_entry_bottom_menu_single_row, this, true);
		resizeButtonHeights((LinearLayout) findViewById(R.id.bottom_menu_container3));
		resizeButtonHeights((LinearLayout) findViewById(R.id.bottom_menu_container2));
		// File and key are both named "language changed"; with nothing stored the code defaults to
		// "en", and container12 is then left unresized.
		SharedPreferences lang_change_pref = getContext().getSharedPreferences("language changed", Context.MODE_PRIVATE);
		String strLangCode = lang_change_pref.getString("language changed", "en");
		if (!(strLangCode.equals("en"))) {
			if (findViewById(R.id.bottom_menu_container12) != null)
				resizeButtonHeights((LinearLayout) findViewById(R.id.bottom_menu_container12));
		}
		setFormButtonBackGrounds((LinearLayout) findViewById(R.id.bottom_menu_container2));
		setFormButtonBackGrounds((LinearLayout) findViewById(R.id.bottom_menu_container3));
		setFormButtonBackGrounds((LinearLayout) findViewById(R.id.bottom_menu_container12));

	}
	/**
	 * Lets the button with the longest label wrap its content and makes every other child fill the
	 * parent height, so shorter buttons match the row height the longest label sets. Example:
	 * labels "Back", "Save Draft", "Next" give lengths 4, 10, 4, so "Save Draft" wraps and both
	 * others fill.
	 */
	public final void resizeButtonHeights(LinearLayout container) {
		if (container == null)
			return;
		
		View longestBtn = null;
		String longestText = "";
		int longestCount = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if ( v instanceof Button) {
				Button b = (Button) v;
				String buttonText = b.getText().toString();
				// Strict comparison keeps the first button on ties and never picks an empty label,
				// so if every label is empty longestBtn stays null and every child fills.
				if (longestCount < buttonText.length()) {
					longestCount = buttonText.length();
					longestText = buttonText;
					longestBtn = b;
				}
			}
		}
		Log.i(logTag, "resizeButtonHeigths longest text: " + longestText);
		
		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if (longestBtn == v) {
				Button b = (Button) v;
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) b.getLayoutParams();
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				longestBtn.setLayoutParams(params);
			} else {
				// Every child other than the longest is cast to Button, so the container is
				// expected to hold only buttons.
				Button b = (Button) v;
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) b.getLayoutParams();
				params.height = LayoutParams.FILL_PARENT;
				b.setLayoutParams(params);
			}
		}

	}

}
