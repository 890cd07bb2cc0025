/*
 * Adds repeatCount spacer views, each 5 pixels wide and full height, to the recipient, not to this
 * layout.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;

public class TabletGroupView extends LinearLayout {
	
	public static final int TABLET_REPEAT_ROOT = 0;
	public static final int TABLET_REPEAT_SECTION = 1;
	public static final int TABLET_REPEAT_QUESTION = 2;
	
	public TabletGroupView(Context context) {
		super(context);
	}
	
	public TabletGroupView(Context context, ViewGroup recipient, int repeatType, int repeatCount) {
		super(context);
		// For question repeats the last spacer has no right margin, so three spacers get margins
		// 20, 20 and 0.
		if(repeatType == TABLET_REPEAT_QUESTION) {
			for (int i = 0; i < repeatCount; i++) {
				LayoutParams lp = new LayoutParams(5, LayoutParams.MATCH_PARENT);
				if (i == repeatCount - 1)
					lp.setMargins(0, 0, 0, 0);
				else
					lp.setMargins(0, 0, 20, 0);

				View v = View.inflate(context, R.layout.tablet_horizontal_offset, null);
				recipient.addView(v, lp);
			}
		} else {
			// Root and section repeats share one LayoutParams with a right margin of 20 for every
			// spacer.
			LayoutParams lp = new LayoutParams(5, LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 0, 20, 0);
			for (int i = 0; i < repeatCount; i++) {
				View v = View.inflate(context, R.layout.tablet_horizontal_offset, null);
				recipient.addView(v, lp);
			}
		}
	}

}
