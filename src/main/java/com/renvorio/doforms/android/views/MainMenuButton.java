/*
 * Inflates a menu button from a layout and fills in its background, icon, caption and an optional
 * bracketed count label. The constructor only passes the attributes up, so configure must run
 * before anything shows. After that, setAvailableCount updates the label, but only while the count
 * is enabled.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

public class MainMenuButton extends RelativeLayout {

	public TextView availableCountView = null;
	public boolean showAvailableCount = true;
	
	public MainMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}		

	public final void configure(Context context, int background, int iconId, String caption, boolean showAvailableCount) {		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.main_menu_button, this, true);		
		this.showAvailableCount = showAvailableCount;
		setBackgroundResource(background);
		
		ImageView icon = (ImageView) this.findViewById(R.id.icon);
		if(icon != null)
			icon.setBackgroundResource(iconId);
		
		TextView tv = (TextView) this.findViewById(R.id.caption_textview);
		if(tv != null)
			tv.setText(caption);
		
		// Kept in a field so setAvailableCount can reach the label later; it stays null until
		// configure runs, so any count update made before then does nothing.
		availableCountView = (TextView) this.findViewById(R.id.available_count_textview);
		if(showAvailableCount) {
			setAvailableCount(0);
		}
		else {
			if(availableCountView != null)
				availableCountView.setText(" ");
		}
	}

	public void setAvailableCount(int count) {
		if(showAvailableCount && availableCountView != null) {
			availableCountView.setText("[ " + count + " ]");
		}
	}
}
