/*
 * Acts as a drop-down: a text field and an arrow image show the chosen FormInstance2's extraInfo,
 * and a click on either, or on the layout itself, opens an AlertDialog list built from the adapter
 * passed to setAdapter. Picking an entry updates the text and selectedIndex, then notifies the
 * index listener and the item listener. The selected index is saved and restored with the view's
 * instance state. setAdapter must run before the dialog can open and before the adapter-based
 * lookups here are used.
 */
package com.renvorio.doforms.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance2;

import com.renvorio.doforms.android.listeners.ItemChangeListener;
import com.renvorio.doforms.android.listeners.SelectedChangeListener;

public class FormInstanceSpinner extends LinearLayout {
	/**
	 * One clickListener goes on the text, the arrow and the layout, so a tap on any of them opens
	 * the list; setEnabled later removes or restores all three.
	 */
	public FormInstanceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.spinner, this, true);
		
		selectedText = (TextView) findViewById(R.id.selectedText);
		selectedText.setOnClickListener(clickListener);

		ImageView imageView = (ImageView) findViewById(R.id.arrow_drop_img);
		imageView.setOnClickListener(clickListener);
		this.setOnClickListener(clickListener);
	}

	/**
	 * Builds a new dialog on each call and resets the selection to item 0, showing its extraInfo,
	 * so the adapter is expected to hold at least one entry.
	 */
	public final void setAdapter(String title, FormInstanceAdapter adapter) {

		this.adapter = adapter;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FormInstance2 item = FormInstanceSpinner.this.adapter.getItem(which);
				selectedText.setText(item.extraInfo);
				selectedIndex = which;
				// Listeners fire only after the text and index are updated, the index listener
				// before the item listener.
				if (selectedChangeListener != null) {
					selectedChangeListener.OnChange(which);
				}
				if (itemChangeListener != null) {
					itemChangeListener.OnChange(item);
				}

			}
		});
		dialog = builder.create();

		selectedIndex = 0;
		FormInstance2 item = this.adapter.getItem(selectedIndex);
		selectedText.setText(item.extraInfo);
	}

	public void setText(String text) {
		selectedText.setText(text);
	}

	public void setOnSelectedChangeListener(SelectedChangeListener listener) {
		selectedChangeListener = listener;
	}

	public void setOnItemSpinnerChangeListener(ItemChangeListener listener) {
		itemChangeListener = listener;
	}

	/**
	 * Selects the first adapter item whose extraInfo equals the given one; with no match the index
	 * and text stay as they were. Example: items "A", "B", "B" and a selectedItem of "B" give
	 * index 1.
	 */
	public void setSelectedFormInstance(FormInstance2 selectedItem) {

		for (int i = 0; i < adapter.getCount(); i++) {
			FormInstance2 item = adapter.getItem(i);
			if (item.extraInfo.equals(selectedItem.extraInfo)) {
				this.selectedIndex = i;
				selectedText.setText(item.extraInfo);
				break;
			}
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public FormInstance2 getSelectedItem() {
		// An index of -1 means nothing is selected, and a new empty FormInstance2 is returned
		// instead of an adapter lookup.
		if (selectedIndex == -1) {
			return new FormInstance2();
		}
		return adapter.getItem(selectedIndex);
	}

	public String getText() {

		return selectedText.getText().toString();
	}

	/**
	 * -1 clears the text; any other index is applied only when an adapter is set and the index is
	 * below its count, so 5 with a three-item adapter changes nothing.
	 */
	public void setSelectedIndex(int selected) {
		if (selected == -1) {
			this.selectedIndex = selected;
			selectedText.setText("");
		} else {
			if (adapter != null && adapter.getCount() > selected) {
				this.selectedIndex = selected;
				FormInstance2 item = adapter.getItem(selected);
				this.selectedText.setText(item.extraInfo);
			}
		}

	}

	@Override
	public final void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Restores this view's own state but not its children's, so the shown text comes from
		// onRestoreInstanceState through setSelectedIndex, not from the inner TextView's saved
		// state.
		this.dispatchThawSelfOnly(container);
	}

	@Override
	public final Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		FormInstanceSpinner.SavedState ss = new FormInstanceSpinner.SavedState(superState, selectedIndex);
		return ss;
	}

	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		FormInstanceSpinner.SavedState ss = (FormInstanceSpinner.SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// The index is stored first, so it is kept even when setSelectedIndex then ignores it
		// because no adapter is set yet.
		selectedIndex = ss.mCurrentIdx;
		setSelectedIndex(selectedIndex);
	}

	/**
	 * Parcels the superclass state followed by the single selected index; the Parcel constructor
	 * reads them back in that same order.
	 */
	public static class SavedState extends BaseSavedState {

		public final int mCurrentIdx;

		private SavedState(Parcelable superState, int current) {
			super(superState);
			this.mCurrentIdx = current;
		}

		private SavedState(Parcel in) {
			super(in);
			this.mCurrentIdx = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.mCurrentIdx);
		}

		public static final Parcelable.Creator<FormInstanceSpinner.SavedState> CREATOR = new Parcelable.Creator<FormInstanceSpinner.SavedState>() {

			@Override
			public FormInstanceSpinner.SavedState createFromParcel(Parcel in) {
				return new FormInstanceSpinner.SavedState(in);
			}

			@Override
			public FormInstanceSpinner.SavedState[] newArray(int size) {
				return new FormInstanceSpinner.SavedState[size];
			}
		};
	}
	
	public ArrayAdapter<FormInstance2> getApdater() {
		return adapter;
	}

	/**
	 * Enables or disables selection by attaching or removing the click listener on the text, arrow
	 * and layout; the arrow image also takes the enabled flag.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		selectedText = (TextView) findViewById(R.id.selectedText);
		View imageView = (ImageView) findViewById(R.id.arrow_drop_img);
		imageView.setEnabled(enabled);
		if(enabled) {
			selectedText.setOnClickListener(clickListener);
			imageView.setOnClickListener(clickListener);
			this.setOnClickListener(clickListener);
		} else {
			selectedText.setOnClickListener(null);
			imageView.setOnClickListener(null);
			this.setOnClickListener(null);
		}
	}
	public SelectedChangeListener selectedChangeListener;
	public ItemChangeListener itemChangeListener;
	public TextView selectedText;
	public ArrayAdapter<FormInstance2> adapter = null;
	public AlertDialog dialog;
	public int selectedIndex;

	public final OnClickListener clickListener= new OnClickListener(){

		@Override
		public void onClick(View v) {
			if (dialog != null) {
				// With one item or none there is nothing to choose, so the list isn't shown; the
				// dialog stays null until setAdapter runs.
				if(adapter.getCount()>1) {
					dialog.show();
				}
			}

		}

	};
}
