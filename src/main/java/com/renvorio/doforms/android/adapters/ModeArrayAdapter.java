/*
 * Array adapter whose rows depend on a mode fixed at construction: mode 0 shows IndustryModel
 * names, mode 1 shows NavBarButton captions and their enabled state, and any other mode copies
 * text from TextView items and picks a border by their selected state. Only mode 0 customizes the
 * dropdown rows.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.IndustryModel;
import com.renvorio.doforms.android.views.NavBarButton;

import java.util.List;

public final class ModeArrayAdapter extends ArrayAdapter
{
	private final int mode;

	public ModeArrayAdapter(Context context, int textViewResourceId,
			Object[] objects, int mode)
	{
		super(context, textViewResourceId, objects);

		this.mode = mode;
	}

	/**
	 * Sets up an industry picker in mode 0 with the platform spinner layouts, so each item's name
	 * comes from getName.
	 */
	public ModeArrayAdapter(Context context, List<IndustryModel> industries)
	{
		super(context, android.R.layout.simple_spinner_item, industries);
		this.mode = 0;
		setDropDownViewResource(android.R.layout.simple_list_item_1);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		switch (mode)
		{
			case 0:
			{
				// The superclass first fills text1 from the item's toString, and the name then
				// overwrites it.
				final TextView tv = (TextView) super.getDropDownView(position,
						convertView, parent);
				IndustryModel item = (IndustryModel) getItem(position);
				String item_Name = item.getName();

				tv.setText(item_Name);

				return tv;
			}

			default:
			{
				return super.getDropDownView(position, convertView, parent);
			}
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		switch (mode)
		{
			case 0:
			{
				final TextView tv = (TextView) super.getView(position,
						convertView, parent);
				IndustryModel item = (IndustryModel) getItem(position);
				String item_Name = item.getName();

				tv.setText(item_Name);
				
				return tv;
			}
			
			case 1:
			{
				final View convView = super.getView(position, convertView,
						parent);
				// Items must be NavBarButton objects here; the row's enabled state follows the
				// button's.
				final NavBarButton item = (NavBarButton) getItem(position);

				TextView tv = (TextView) convView.findViewById(android.R.id.text1);
				tv.setText(item.getCaption());
				convView.setEnabled(item.isEnabled());

				return convView;
			}

			default:
			{
				final View convView = super.getView(position, convertView,
						parent);
				// Items must be TextView objects here; the row copies their text, and the blue
				// border marks the selected one.
				final TextView item = (TextView) getItem(position);

				TextView tv1 = (TextView) convView
						.findViewById(android.R.id.text1);
				tv1.setText(item.getText());
				if (item.isSelected())
					convView.setBackgroundDrawable(getContext().getResources()
							.getDrawable(R.drawable.form_item_border_blue));
				else
					convView.setBackgroundDrawable(getContext().getResources()
							.getDrawable(R.drawable.page_list_item_border));
				return convView;
			}
		}
	}
}
