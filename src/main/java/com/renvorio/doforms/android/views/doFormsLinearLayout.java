/*
 * A form-entry LinearLayout that lets an outside listener decide touch interception, reports each
 * layout pass to a FormEntryCallback, and handles key events before the input method sees them.
 * When that callback is a FormEntryTabletActivity, releasing Back while the input method is active
 * hides the activity's bottom bar. The bar stays if the focused autocomplete field is showing its
 * drop-down. L1 and R1 keys are also sent to that activity.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;

import com.renvorio.doforms.android.listeners.FormEntryCallback;

import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

public class doFormsLinearLayout extends LinearLayout {
	public interface InterceptTouchListener {
		// Implementations can take over the touch event whenever they want
		public boolean onInterceptTouchEvent(MotionEvent ev);
	}

	public InterceptTouchListener s;

	public void setOnInterceptTouchListener(InterceptTouchListener s) {
		this.s = s;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		// With no listener set, touches are never intercepted and go to the children.
		if (s != null) {
			return s.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}

	public FormEntryCallback layoutListener = null;

	public void setOnLayoutListener(FormEntryCallback l) {
		this.layoutListener = l;
	}

	public doFormsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Taking focus before its descendants, and being focusable in touch mode, lets the layout
		// itself hold focus instead of a child.
		this.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		this.setFocusableInTouchMode(true);
	}

	@Override
	public final View findFocus() {
		try {
			// The current call stack is rendered to a string; if any frame text contains "fling",
			// the layout reports itself as focused, otherwise the real focused descendant is
			// returned. A StackOverflowError also falls back to this.
			String stackTrace = Log.getStackTraceString(new Exception());
			if(stackTrace.contains("fling")){
				Log.i("doFormsLinearLayout", "findFocus return this");
				return this;
			} else {
				Log.i("doFormsLinearLayout", "findFocus return super.findFocus");
				return super.findFocus();
			}
		} catch (StackOverflowError e){
			Log.e("doFormsLinearLayout", "findFocus return this due to StackOverflowError");
			e.printStackTrace();
			return this;
		}
	}

	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(layoutListener!=null) {
			layoutListener.onLayout(changed, l, t, r, b);
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("doFormsLinearLayout", "onMeasure w:" + widthMeasureSpec + " h: " + heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public final boolean dispatchKeyEventPreIme(KeyEvent event) {
		Log.d("doFormsLinearLayout", "dispatchKeyEventPreIme(" + event + ")");

	/**
	 * On KEYCODE_BACK while the IME is active, hide the bottom bar of
	 * FormEntryTabletActivity unless a lookup drop-down is showing.
	 */
	InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	Log.d("doFormsLinearLayout", "dispatchKeyEventPreIme imm:" + imm.isActive());
	if(imm.isActive()) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(event.getAction() == KeyEvent.ACTION_UP) {
				// Only a FormEntryTabletActivity callback triggers this. It reads focus from the
				// inside_widget_container layout through getCurrentFocus, which skips the stack
				// check in findFocus.
				if(layoutListener instanceof FormEntryTabletActivity) {
					FormEntryTabletActivity formEntryTabletActivity = (FormEntryTabletActivity)layoutListener;
					View currFocus = ((doFormsLinearLayout)formEntryTabletActivity.findViewById(R.id.inside_widget_container)).getCurrentFocus();
					Log.d("FormEntryTabletActivity", "isLUDropDownShown currFocus:" + currFocus);
					if(currFocus instanceof doFormsAutoCompleteTextView) {
						doFormsAutoCompleteTextView autocompletedView = (doFormsAutoCompleteTextView) currFocus;
						if(autocompletedView.isPopupShowing())
							return super.dispatchKeyEventPreIme(event);
					}
					formEntryTabletActivity.hideTemporarilyBottomBar();
				}
			}
		}
	}


		if(layoutListener instanceof FormEntryTabletActivity){
			if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1
					) {
				/*
				 * Manually dispatch the L1/R1 button KeyEvent to FormEntryTabletActivity.dispatchKeyEvent
				 */
				((FormEntryTabletActivity)layoutListener).dispatchKeyEvent(event);
			}
		}

		// Every path still passes the event to the base class, so L1 and R1 are handled both by
		// the activity and by normal dispatch.
		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Returns the real focused view, without the stack check that findFocus applies.
	 */
	public View getCurrentFocus(){
		Log.i("doFormsLinearLayout","getCurrentFocus");
		return super.findFocus();
	}
}
