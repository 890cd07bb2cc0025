/*
 * A RelativeLayout that fills itself from the doforms_footer layout as soon as it is built,
 * attaching the inflated views as its own children.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;

public class doFormsFooter extends RelativeLayout {

	public doFormsFooter(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.doforms_footer, this, true);
	}
}
