/*
 * Builds a horizontally scrolling strip of page buttons for a form, one button per page index,
 * labels them from group headers, and tracks which one is selected. populatePageButtons must run
 * first to create the buttons. setSelectedIndex then highlights one button by its 1-based number,
 * enlarges its text and schedules scrollToSelectedItem to bring it into view. The strip and the
 * buttons share one configurable color.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.util.List;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;

public class PaginationView extends RelativeLayout {
	
	/**
	 * Holds the 0-based position among the button children, unlike the 1-based numbers the setters
	 * take; -1 means nothing has been selected yet.
	 */
	public int selectedIndex = -1;
	public View.OnClickListener pageButtonListener;
	public int pageCount = 0;
	
	public PaginationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pagination, this, true);			
		
		int newColor = CustomLayoutUtils.INSTANCE.getCustomColor(this.getContext(), 
				"mb_icon_unselected_color", R.color.new_style_blue_button_color);
		
		this.setBackgroundDrawable(new ColorDrawable(newColor));
		
		LinearLayout container = (LinearLayout)findViewById(R.id.nav_button_cont);
		container.setBackgroundDrawable(new ColorDrawable(newColor));
	}
	
	
	public static boolean isViewFullyVisible(PaginationView pv, View v) {
		
		HorizontalScrollView h = (HorizontalScrollView)pv.findViewById(R.id.nav_scrollview);
		LinearLayout l = (LinearLayout)pv.findViewById(R.id.nav_button_cont);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
		
		boolean fullyVisible = false;
		// The child's edges, shifted by its margins, are compared with the visible window from
		// scrollX to scrollX plus the scroll view's width; a child that pokes out past either edge
		// counts as not fully visible.
		if(v.getLeft() + lp.leftMargin >= h.getScrollX() && v.getRight() + lp.rightMargin <= h.getScrollX() + h.getWidth()) {
			fullyVisible = true;
		}

		return fullyVisible;
	}
	
	private void setCustomBackground(View v) {
		if(v != null) {
			int newColor = CustomLayoutUtils.INSTANCE.getCustomColor(this.getContext(), 
					"mb_icon_unselected_color", R.color.new_style_blue_button_color);
			// Recolors the drawable for the button's current state in place; if the background is
			// not a state list over a gradient shape, a cast throws and the background stays as it
			// was.
			try {
				StateListDrawable stateDrawable = (StateListDrawable)v.getBackground();
				GradientDrawable drawable = (GradientDrawable)stateDrawable.getCurrent(); //getting drawable background programmatically
				
				if(drawable != null)
					drawable.setColor(newColor);
				
			}
			catch(Exception e) { }
		}
	}
	
	public final void scrollToSelectedItem(final int selected) {
		Log.i("PaginationView", "scrollToSelectedItem: "+selected);
		int idx = selected - 1;
		final LinearLayout l = (LinearLayout)findViewById(R.id.nav_button_cont);
	
		if(l.getChildCount() >= idx && idx >= 0) {
			final TextView tv = (TextView)l.getChildAt(idx);
			// wait for the buttons to be laid out before scrolling
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						int scrl_x = 0, scrl_y = 0;
						Log.i("PaginationView", "scrollToSelectedItem tv:"+tv);
						if(tv != null) {
							if(!isViewFullyVisible(PaginationView.this, tv)) {
								HorizontalScrollView h = (HorizontalScrollView)PaginationView.this.findViewById(R.id.nav_scrollview); 
								// Scrolls so the button's left edge lands at the middle of the
								// visible width; for example, a left edge of 600 in a view 400
								// wide gives a scroll x of 400.
								scrl_x = tv.getLeft() - h.getWidth() / 2; //scroll to center
								 scrl_y = tv.getTop();
								 Log.i("PaginationView", "scrollToSelectedItem intX:"+scrl_x+", intY: "+scrl_y
										 +", scrollView: "+h.getWidth());
								h.scrollTo(scrl_x, scrl_y);
							}
						}
						
					}catch(Exception e) {
						e.printStackTrace();	
					}
				}
			}, 1000);
		}
	}

	public final void populatePageButtons(List<FormIndex> pageIndexes, FormEntryModel fem) {
		
		// There is one button fewer than there are indexes: button i shows index i - 1, and the
		// header case may look ahead at index i, which stays inside the list because i never
		// exceeds size - 1.
		int pgCount = pageIndexes.size()-1;
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(pgCount, "setPageCount: ", "PaginationView");
		pageCount = pgCount;
		LinearLayout l = (LinearLayout)findViewById(R.id.nav_button_cont);
		l.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int secondaryIndex = 0;
		String currentHeaderText = "";
        for(int i = 1;i<=pageCount;i++){
		
            TextView tv = (TextView)inflater.inflate(R.layout.pagination_button, null, true);
            // Ids are offset by 100, so button 1 gets id 101.
            tv.setId(i+100);
            tv.setTextColor(CustomLayoutUtils.INSTANCE.getCustomColor(getContext(),
                    "mb_icon_text_color", R.color.enabled_text_color));
			FormIndex idx = pageIndexes.get(i-1);

			String buttonText = "";
			if(!idx.isBeginningOfFormIndex() && !idx.isEndOfFormIndex()) {
				// An index whose resolved data type is 17 starts a new header: its prompt becomes
				// the label prefix and the per-header counter restarts. Example with the indexes
				// header H, q1, q2, end: button 1 looks ahead at q1 and reads H(1), then q1 and q2
				// read H(2) and H(3).
				if(fem.formDef.getInstance().resolveReference(idx.getReference()).dataType == 17) {

					currentHeaderText = fem.getQuestionPrompt(idx).getLongText();
					secondaryIndex = 0;
                    idx = pageIndexes.get(i);
                    if(!idx.isBeginningOfFormIndex() && !idx.isEndOfFormIndex()
                            && fem.formDef.getInstance().resolveReference(idx.getReference()).dataType != 17) {

                        secondaryIndex++;
                        buttonText = currentHeaderText + "(" + secondaryIndex + ")";
                    } else {
                        buttonText = currentHeaderText;
                    }
				}
				else {
					secondaryIndex++;
					buttonText = currentHeaderText + "(" + secondaryIndex + ")";
				}
			}
			// Beginning and end indexes leave the label empty, so those buttons show the plain
			// button number.
			if(buttonText != null && !buttonText.equals("")) {
				tv.setText(buttonText);
			}	
			else {
				tv.setText(String.valueOf(i)); 
			}

			tv.setOnClickListener(pageButtonListener);
			// The listener is read from the field at this moment, so setPageButtonListener has to
			// be called before the buttons are populated.
			setCustomBackground(tv);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(3, 3, 3, 3);
			l.addView(tv, lp);
		}

	}

	public int getPageCount() {
		return pageCount;
	}

	public TextView[] getPageItems() {
		LinearLayout l = (LinearLayout)findViewById(R.id.nav_button_cont);
		// Every child is cast to TextView, which matches what populatePageButtons adds.
		TextView[] items = new TextView[l.getChildCount()];

		for(int i = 0; i < items.length; i++) {
			View v = l.getChildAt(i);
			TextView tv = (TextView)v;
			Log.i("PaginationView", "getPageItems: view:"+tv.getText());
			items[i] = (TextView)v;
		}
		
		return items;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setPageButtonListener(View.OnClickListener pageButtonListener) {
		this.pageButtonListener = pageButtonListener;
	}

	public void setSelectedIndex(int selectedIndex) {
		Log.i("PaginationView", "setSelectedIndex: " + selectedIndex);
		int idx = selectedIndex - 1;
		
		LinearLayout l = (LinearLayout)findViewById(R.id.nav_button_cont);
		if(l.getChildCount() > idx && idx >= 0) {
			float size = getContext().getResources().getDimension(R.dimen.new_style_button_textsize);
			// Un-highlights the previously selected button and restores its base text size.
			if(this.selectedIndex != -1 && this.selectedIndex < l.getChildCount()) {
				l.getChildAt(this.selectedIndex).setSelected(false);
				TextView tv = (TextView)l.getChildAt(this.selectedIndex);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
			TextView tv = (TextView)l.getChildAt(idx);
			tv.setSelected(true);
			
			// The selected button's text is 10% larger than the base size; for example, 20 px
			// becomes 22 px.
			float size2 = size + (0.1f * size);
			Log.i("PaginationView", "setSelectedIndex: size*0.1f+size " + size2 + ", size:"+size);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
		
			setCustomBackground(tv);
			
			this.selectedIndex = idx;

			// Passes the 1-based number, because scrollToSelectedItem subtracts one itself.
			scrollToSelectedItem(selectedIndex);
		}
	}
}
