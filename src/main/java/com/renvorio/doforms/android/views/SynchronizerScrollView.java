/*
 * Shows a horizontal scrollbar that moves in mirror image to a hidden conductor scroll view, both
 * inflated from one layout. The conductor reports its scroll to this view, which reverses the
 * position, passes it to an optional listener and scrolls the scrollbar container to match.
 * setScrollWidth sizes both tracks and hides the bar when the display is wide enough, and onLayout
 * starts the conductor at its right end. The context must be an Activity, since display width is
 * read through its window manager.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.ScrollViewListener;

public class SynchronizerScrollView extends FrameLayout implements ScrollViewListener {
	private static final String TAG = SynchronizerScrollView.class.getSimpleName();

	private ScrollViewListener scrollViewListener = null;
	private HorizontalScrollView mScrollbarContainer = null;
	private doFormsHorizontallScrollView mScrollerConductor = null;

	public SynchronizerScrollView(Context context) {
		super(context);
		buildView();
	}

	public SynchronizerScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildView();
	}

	public SynchronizerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildView();
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void buildView() {
		/* Load layout for main view: */
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
		li.inflate(R.layout.horizontal_scroll_view, this, true);

		mScrollbarContainer = (HorizontalScrollView) findViewById(R.id.scrollbar_container);
		mScrollerConductor = (doFormsHorizontallScrollView) findViewById(R.id.scroller_conductor);

		// Consuming every touch keeps the scrollbar from being dragged directly, so it moves only
		// through scrollTo.
		mScrollbarContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

		// Conductor scroll events arrive at onScrollChanged below.
		mScrollerConductor.setScrollViewListener(this);
	}

	@Override
	public void onScrollChanged(int x, int y, int oldl, int oldt) {
		// With no listener set, the scrollbar is not moved either.
		if (scrollViewListener != null) {
			/* Mirror the conductor's scroll position onto the scrollbar: */
			TextView conductor = (TextView) findViewById(R.id.dummy_text_conductor);
			int parentWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
			// Reverses the position: conductor width 1000, display 400 and x 100 give 500.
			x = conductor.getWidth() - parentWidth - x;

			scrollViewListener.onScrollChanged(x, y, oldl, oldt);
			mScrollbarContainer.scrollTo(x, y);
		}
	}

	/**
	 * The scrollbar track is narrower than the conductor track by resId pixels.
	 */
	public void setScrollWidth(int newWidth, int resId) {
		TextView tv = (TextView) findViewById(R.id.dummy_text_scrollbar);
		if (tv != null)
			tv.setWidth(newWidth - resId);

		tv = (TextView) findViewById(R.id.dummy_text_conductor);
		if (tv != null)
			tv.setWidth(newWidth);

		// A display of 800 and a newWidth of 600 hides this view.
		int parentWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();

		/* Set the visibility: */
		if (parentWidth >= newWidth)
			setVisibility(View.GONE);
		else
			setVisibility(View.VISIBLE);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Scrolling to conductor width minus display width puts the conductor at its right end,
		// which the mirror in onScrollChanged maps to x 0.
		int parentWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
		TextView conductor = (TextView) findViewById(R.id.dummy_text_conductor);
		mScrollerConductor.scrollTo(conductor.getWidth() - parentWidth, 0);
	}

}
