package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list of forms with a checkbox per item.
 * 
 * Checkbox states are kept in an array by this adapter, because ListView
 * recycles item views: it holds views only for the visible elements, not the
 * elements themselves, and the adapter refills those views after scrolling.
 */
public final class FormListAdapter extends ArrayAdapter
{
	public final List forms;
	public View.OnClickListener clickListener;
	/**
	 * One flag per item, indexed by list position and sized from items at construction.
	 */
	public boolean[] checked;

	public boolean multiSelect = true;
	public List items;
	
	public OnCheckStateChangeListener listener;

	public FormListAdapter(Context context, ArrayList items,
			boolean multiSelect)
	{
		super(context, android.R.layout.simple_list_item_checked,
				android.R.id.text1, items);
		int len = items.size();

		forms = items;
		checked = new boolean[len];
		this.multiSelect = multiSelect;
		if (multiSelect)
		{
			// A listener is created only in multi-select mode. It reports the change to the owner,
			// and finally always invalidates the clicked view, even if the callback throws.
			clickListener = new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					try
					{
						// the tapped row's check turns over, then the owner is told
						int position = getPosition(v);
						if (position > -1)
							((FormItem) v).checked.setChecked(checked[position] = !checked[position]);
						if (listener != null)
							listener.onStateChange(getCheckState());
					}
					finally
					{
						v.invalidate();
					}
				}

			};
		}
	}
	
	
	public void applyCheckState(CheckState cs)
	{
		// ordinal 0 checks every item, ordinal 2 clears every item
		switch (cs.ordinal())
		{
		case 0:
			for (int i = 0; i < checked.length; i++)
			{
				if (!checked[i])
					checked[i] = true;
			}
			break;

		// Any other ordinal leaves the flags unchanged, but the list is still invalidated.
		case 2:
			for (int i = 0; i < checked.length; i++)
			{
				if (checked[i])
					checked[i] = false;
			}
			break;
		}

		notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FormItem fi;

		if (convertView == null)
		{
			fi = new FormItem(getContext());

			fi.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}
		else
			fi = (FormItem) convertView;

		// The checkbox tag carries the row position so that click handling can map the view back
		// to its item.
		fi.setPos(position);
		CharSequence form = (CharSequence) this.getItem(position);

		fi.name.setText(form);
		fi.checked.setChecked(checked[position]);
		fi.setOnClickListener(clickListener);

		return fi;
	}

	

	private final class FormItem extends RelativeLayout
	{
		private TextView name;
		private CheckBox checked;

		public FormItem(Context context)
		{
			super(context);

			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.checked_list_item, this, true);

			name = (TextView) findViewById(android.R.id.text1);
			checked = (CheckBox) findViewById(android.R.id.checkbox);
		}

		public int getPos()
		{
			return (Integer) checked.getTag();
		}

		public void setPos(int pos)
		{
			checked.setTag(pos);
		}
	}

	/**
	 * Returns the row position of a FormItem view, or -1 for any other view.
	 */
	public static int getPosition(View v)
	{
		if (v instanceof FormItem)
			return ((FormItem) v).getPos();
		else
			return -1;
	}


	/** Whether all, some or none of the forms are checked. */
	public enum CheckState {
		ALL, MIXED, NONE
	}

	/** Told after a tap changed which forms are checked. */
	public interface OnCheckStateChangeListener {
		void onStateChange(CheckState state);
	}

	/** ALL when every form is checked, NONE when none is (or there are none), else MIXED. */
	public CheckState getCheckState() {
		int count = 0;
		for (boolean b : checked) {
			if (b) count++;
		}
		if (count == 0) return CheckState.NONE;
		return count == checked.length ? CheckState.ALL : CheckState.MIXED;
	}
}
