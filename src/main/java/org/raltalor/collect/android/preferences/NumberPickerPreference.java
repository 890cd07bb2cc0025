/*
 * Edits an integer setting in a dialog that holds a number-picker view. The constructor converts
 * an existing stored value under the key to an int if it parses, and removes it otherwise. Until
 * the dialog view exists, min, max and value wait in fields. The first onCreateDialogView builds
 * the picker through IMPL and pushes those pending values into it, and from then on every getter
 * and setter goes to the picker. When OK is pressed, the picker's value goes through the change
 * listener and is saved with persistInt.
 */
package org.raltalor.collect.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.renvorio.doforms.android.views.NumberPicker;

public class NumberPickerPreference extends DialogPreference{
	private static final String TAG = NumberPickerPreference.class.getSimpleName();
	
	private View numberPicker;
	private Integer min = 100;
	private Integer max = 500;
	private Integer val;
	private int lastVal = -1;
	
	public NumberPickerPreference(Context context, AttributeSet attrs){
		super(context, attrs); 

		/** Convert values to int if not already int*/
		String key = this.getKey();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing stored under the key there is nothing to convert, so the rest of the
		// constructor only handles an existing entry.
		if (!pref.contains(key)) return; 
		
		Object value = pref.getAll().get(key); 
		Log.d(TAG, "Old value: " + value + " - " + value.getClass());
		// Example: a stored string "250" is removed and put back as int 250. A string such as
		// "abc" fails to parse, so the commit below only removes it.
		if (!(value instanceof Integer)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(key);
			//try put int (legacy case: int value stored as string in preferences)
			try {
				// Appending "" turns any stored object into its string form before it is parsed.
				editor.putInt(key, Integer.parseInt(value + ""));
			} catch (NumberFormatException e){} //ignore
			
			//if value was of some other type, just remove
			editor.commit();
		}
    }
		
	@Override
	protected View onCreateDialogView() {
		// The picker is built once and reused each time the dialog opens, so pending fields are
		// applied only on this first build.
		if (this.numberPicker == null) {
			this.numberPicker = IMPL.getNumberPicker(getContext());
			
			if(this.val != null) {
				IMPL.setValue(this.numberPicker, val);
				// Once a pending value is in the picker it is cleared, because the getters read
				// the picker whenever it exists.
				val = null;
			}
			if(this.min != null) {
				IMPL.setMinValue(this.numberPicker, min);
				min = null;
			}
			if(this.max != null) {
				IMPL.setMaxValue(this.numberPicker, max);
				max = null;
			}
			
		}
		
		// A reused picker may still be attached to the previous dialog's layout, and Android will
		// not add a view that already has a parent, so it is detached first.
		ViewParent parent = this.numberPicker.getParent();
	    if(parent != null){
	        ((ViewGroup)parent).removeView(this.numberPicker);
	    }
		return this.numberPicker;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		Log.d(TAG, String.format("onBindDialogView - lastVal:%d val:%d", lastVal, getValue()));
		// A lastVal of zero or less means nothing is remembered, so this bind records the picker's
		// value. Later binds restore it. Example: open at 300, scroll to 320, cancel and reopen,
		// and the picker shows 300 again.
		if (lastVal > 0) setValue(lastVal);
		else lastVal = getValue();
	}

	/**
	 * Called when dialog is closed
	 * @param positiveResult - true if OK was pressed
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		int value = getValue();
		Log.d(TAG, String.format("onDialogClosed - %s:%d", positiveResult, value));
		if (positiveResult){
			if (callChangeListener(Integer.valueOf(value))){
				boolean ok = persistInt(value);
				Log.d(TAG, "Persist: " + ok);
				// Clearing lastVal after saving a different value lets the next bind take the
				// saved value as the new restore point.
				if (value != lastVal) lastVal = -1;
			}
		}
	}
	
	@Override
	public boolean shouldDisableDependents() {
		int val = getValue();
		// A value outside the picker's range always disables dependents; otherwise the base rule
		// decides.
		if (val < getMinValue() || val > getMaxValue()) return true;
		return super.shouldDisableDependents();
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing default attribute reads as 0, and the default is also stored as the pending or
		// current value.
		int n = a.getInt(index, 0);
		setValue(n);
		return Integer.valueOf(n);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultVal) {
		// When restoring, the current min is the fallback if no int is stored.
		setValue(restoreValue 	? this.getPersistedInt(this.min) 
								: ((Integer) defaultVal).intValue());
	}
	
	/**
	 * Set min value
	 * @param min
	 */
	public void setMinValue(int min){
		// Before the dialog view exists, the bound is kept pending and applied in
		// onCreateDialogView; after that it goes straight to the picker.
		if (this.numberPicker == null) this.min = min;
		else IMPL.setMinValue(numberPicker, min);
	}
	
	/**
	 * @return - min value
	 */
	public int getMinValue(){
		if (this.numberPicker != null) return IMPL.getMinValue(numberPicker);
		return (this.min == null) ? Integer.MIN_VALUE : this.min;
	}
	
	/**
	 * Set max value
	 * @param max
	 */
	public void setMaxValue(int max){
		if (this.numberPicker == null) this.max = max;
		else IMPL.setMaxValue(this.numberPicker, max);
	}
	
	/**
	 * @return max value
	 */
	public int getMaxValue(){
		if (this.numberPicker != null) return IMPL.getMaxValue(numberPicker);
		// An unset bound reads as the widest int, so the range check in shouldDisableDependents
		// cannot fail on it.
		return (this.max == null) ? Integer.MAX_VALUE : this.max;
	}
	
	/**
	 * Set current value
	 * @param n
	 */
	public void setValue(int n){
		if (this.numberPicker == null) this.val = n;
		else IMPL.setValue(this.numberPicker, n);
	}
	
	/**
	 * @return current value
	 */
	public int getValue(){
		if (this.numberPicker != null) return IMPL.getValue(numberPicker);
		// With no picker and no pending value, the value reads as 0.
		return (this.val == null) ? 0 : this.val;
	}
	
	/**
	 * Every picker call goes through this interface via the static IMPL, so the preference code
	 * never touches the concrete picker class.
	 */
	private interface NumberPickerImpl {
		public View getNumberPicker(Context context);
		public void setMinValue(View picker, int min);
		public int getMinValue(View picker);
		public void setMaxValue(View picker, int max);
		public int getMaxValue(View picker);
		public void setValue(View picker, int n);
		public int getValue(View picker);
	}
	
	private static class NewNumberPicker implements NumberPickerImpl {
		public View getNumberPicker(Context context) {
			return null;
		}

		public void setMinValue(View picker, int min) {
		}

		public int getMinValue(View picker) {
			return 0;
		}

		public void setMaxValue(View picker, int max) {
		}

		public int getMaxValue(View picker) {
			return 0;
		}

		public void setValue(View picker, int n) {
		}

		public int getValue(View picker) {
			return 0;
		}
	}
	
	private static class VersionNumberPicker implements NumberPickerImpl {
		public void setMinValue(View picker, int min) {
			((NumberPicker)picker).setMinValue(min);
		}

		public int getMinValue(View picker) {
			return ((NumberPicker)picker).getMinValue();
		}

		public void setMaxValue(View picker, int max) {
			((NumberPicker)picker).setMaxValue(max);
		}

		public int getMaxValue(View picker) {
			return ((NumberPicker)picker).getMaxValue();
		}

		/**
		 * The picker's value is its "current" number, so setValue and getValue map to setCurrent
		 * and getCurrent.
		 */
		public void setValue(View picker, int n) {
			((NumberPicker)picker).setCurrent(n);
		}

		public int getValue(View picker) {
			return ((NumberPicker)picker).getCurrent();
		}

		public View getNumberPicker(Context context) {
			return new NumberPicker(context);
		}
	}
	
	/**
	 * The one implementation shared by every instance of the preference.
	 */
	private static NumberPickerImpl IMPL = new VersionNumberPicker();
}
