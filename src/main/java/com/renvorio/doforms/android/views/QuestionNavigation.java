/*
 * Inflates a bar of form navigation buttons (previous, next, up, down and close), tints them with
 * a configurable color, and shows or hides each one for the current position in the form.
 * updateButtonVisibility is the only place that decides visibility, so the caller runs it whenever
 * the position changes. When the bar leaves the window, the background drawables of the four arrow
 * buttons are dropped.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import org.elrovex.core.model.FormIndex;

public class QuestionNavigation extends RelativeLayout {

	public QuestionNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.question_navigation2, this, true);		

		setCustomBackground(this.findViewById(R.id.prev_button));
		setCustomBackground(this.findViewById(R.id.next_button));
		setCustomBackground(this.findViewById(R.id.up_button));
		setCustomBackground(this.findViewById(R.id.down_button));
		setCustomBackground(this.findViewById(R.id.close_button));
	}


	public void setMenuControllingButtonListener(
			android.view.View.OnClickListener onClickListener) {
	}
	
	private void setCustomBackground(View v) {
		if(v != null) {
			try {
				int newColor = CustomLayoutUtils.INSTANCE.getCustomColor(this.getContext(), "mb_form_button_color", R.color.new_style_blue_button_color);

				ColorDrawable colorDrawable = new ColorDrawable(newColor);

				// The close button gets a new state list that shows the configured color when idle
				// or disabled and the pressed color while pressed or focused. The other buttons
				// keep their layout backgrounds and have only the shape layer of their current
				// state recolored.
				if(v.getId() == R.id.close_button) {
					StateListDrawable stateDrawable = new StateListDrawable();
					stateDrawable.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_enabled, -android.R.attr.state_focused }, colorDrawable);
					stateDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, new ColorDrawable(getContext().getResources().getColor(R.color.new_style_button_pressed_color)));
					stateDrawable.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_enabled, android.R.attr.state_focused }, new ColorDrawable(getContext().getResources().getColor(R.color.new_style_button_pressed_color)));
					stateDrawable.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_enabled }, colorDrawable);

					v.setBackgroundDrawable(stateDrawable);
				}
				else {
					// Any background that is not a state list over a layer list makes a cast
					// throw, which the catch below absorbs, so that button's look stays unchanged.
					StateListDrawable stateDrawable = (StateListDrawable)v.getBackground();
					LayerDrawable drawable = (LayerDrawable)stateDrawable.getCurrent();

					GradientDrawable shape = (GradientDrawable)drawable.findDrawableByLayerId(R.id.question_nav_layer_shape);

					if(shape != null) {
						shape.setColor(newColor);
						drawable.setDrawableByLayerId(R.id.question_nav_layer_shape, shape);
					}
				}
			}
			catch(Exception e) {

			}
		}
	}
	/**
	 * The branches are checked in order and the first match wins. A question count of 0 shows only
	 * next, and a count of 1 away from the form start shows only previous. Outside a wizard page,
	 * previous depends on whether previousPages is zero, and next hides at a count of 1. On a
	 * wizard page both arrows show. Example: atWizardPage false, previousPages 0 and questionCount
	 * 3 hide previous and show next.
	 */
	public final void updateButtonVisibility(int questionCount, boolean beginningOfFormIndex, FormIndex previousGroup, FormIndex nextGroup, boolean atWizardPage, int previousPages) {

		/*first page -- hide back*/
		if(questionCount == 0) {
			((ImageView)findViewById(R.id.prev_button)).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.next_button)).setVisibility(View.VISIBLE);
		}
		/*last page -- hide forward*/
		else if(!beginningOfFormIndex && questionCount == 1) {
			((ImageView)findViewById(R.id.prev_button)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.next_button)).setVisibility(View.GONE);
		}
		//not in a page based repsonse
		else if(!atWizardPage) {

			if(previousPages == 0) {
				((ImageView)findViewById(R.id.prev_button)).setVisibility(View.GONE);
			}
			else {
				((ImageView)findViewById(R.id.prev_button)).setVisibility(View.VISIBLE);
			}

			if(questionCount == 1) {
				((ImageView)findViewById(R.id.next_button)).setVisibility(View.GONE);
			}
			else {
				((ImageView)findViewById(R.id.next_button)).setVisibility(View.VISIBLE);
			}

		}
		else {//must be on an intermediate page of a wizard
			((ImageView)findViewById(R.id.prev_button)).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.next_button)).setVisibility(View.VISIBLE);
		}

		//up / down stuff

		if(previousGroup != null && nextGroup != null) {
			// Up and down each depend on whether their group index is non-null, which gives four
			// combinations.
			findViewById(R.id.up_button).setVisibility(View.VISIBLE);
			findViewById(R.id.down_button).setVisibility(View.VISIBLE);
		}
		else if(previousGroup != null) {
			findViewById(R.id.up_button).setVisibility(View.VISIBLE);
			findViewById(R.id.down_button).setVisibility(View.GONE);
		}
		else if(nextGroup != null) {
			findViewById(R.id.up_button).setVisibility(View.GONE);
			findViewById(R.id.down_button).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.up_button).setVisibility(View.GONE);
			findViewById(R.id.down_button).setVisibility(View.GONE);
		}
		
		// The close button appears only on wizard pages.
		if(atWizardPage) {
			findViewById(R.id.close_button).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.close_button).setVisibility(View.GONE);
		}
		
	}


	@Override
	public final void onDetachedFromWindow() {
		Log.i("QuestionNavigation", "onDetachedFromWindow");
		// Clears the backgrounds of the four arrow buttons after the parent's detach handling
		// runs; the close button keeps its own state list.
		super.onDetachedFromWindow();
		((ImageView)findViewById(R.id.prev_button)).setBackgroundDrawable(null);
		((ImageView)findViewById(R.id.next_button)).setBackgroundDrawable(null);
		((ImageView)findViewById(R.id.up_button)).setBackgroundDrawable(null);
		((ImageView)findViewById(R.id.down_button)).setBackgroundDrawable(null);

	}


}
