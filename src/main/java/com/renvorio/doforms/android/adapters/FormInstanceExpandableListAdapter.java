/*
 * Shows form instances under expandable headers, one header per distinct status value. The class
 * declares no constructor, so the owner assigns context, groups, formInstances, the layout ids and
 * callback through the public fields, then calls buildGroups before the list is shown. Child views
 * and counts are worked out on demand by re-filtering formInstances by the header's status. A
 * changed formInstances list therefore shows up after a notify without rebuilding groups, as long
 * as no new status appears. Taps on a row or on its checkbox reach callback together with the
 * row's instance.
 */
package com.renvorio.doforms.android.adapters;

import com.renvorio.doforms.android.listeners.ItemClickListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance2;

import java.util.ArrayList;
import java.util.List;

public final class FormInstanceExpandableListAdapter extends BaseExpandableListAdapter
{
	 public Context context; 
	 public List formInstances;
	 public List allInstances;
	 public int layoutResId;
	 public int labelViewId;
	 public JobsExpandableListAdapter.FormInstanceFilter filter;
	 public ArrayList groups;
	 public ItemClickListener callback;
	 /**
	  * Header entry: groupID holds the status shared by its children, and groupName holds the
	  * localized title shown in the header. Equality compares groupID only, which is what lets
	  * buildGroups drop repeats with contains.
	  */
	 private class Group
	 {
		   public String groupName;
		   public String groupID;
		   public Group(){}
		   @Override
		   public boolean equals(Object another)
		   {
			   if (another instanceof Group)
			   {
				   return this.groupID.equals(((Group)another).groupID);
			   }
			   return false;
		   }
	 }
	/**
	 * Linear scan that keeps, in list order, every instance whose status equals groupId. A null
	 * list yields an empty list rather than null, and every instance needs a non-null status.
	 */
	public static ArrayList filterByGroupId(String groupId,List formInstances)
	{
		ArrayList subInstances = new ArrayList();
		if (formInstances != null)
		{
			for(FormInstance2 instance:(List<FormInstance2>)formInstances)
			{
				if (instance.status.equals(groupId))
				{
				      subInstances.add(instance);
				}
			}
		}
		return subInstances;
			
	}
	/**
	 * Rebuilds groups in the order each status first appears; for example statuses complete,
	 * incomplete, complete give two headers, with complete first. Statuses other than the three
	 * recognised cases still get a header, but no title is set for them here.
	 */
	public void buildGroups(List formInstances)
	{
		groups.clear();
		if (formInstances != null)
		{
			for(FormInstance2 instance:(List<FormInstance2>)formInstances)
			{
				Group group = new Group();
				group.groupID = instance.status;
				if (group.groupID.equals("incomplete"))
				{
					group.groupName =context.getResources().getString(R.string.open_form_from_review_incompleted); 
				}
				else if(group.groupID.equals("complete"))
				{
					group.groupName = context.getResources().getString(R.string.open_form_from_review_completed);
				}
				else if (group.groupID.equals("") && "backup".equals( instance.type))
				{
					group.groupName = context.getResources().getString(R.string.open_form_from_review_sent);
				}
			    // contains relies on Group.equals, so instances with the same status share one
			    // header.
			    if (!groups.contains(group))
			    {
			       groups.add(group);
			    }
				
				
			}
		}
			
	}
	/**
	 * Children are found by filtering the whole formInstances list by the group's status on each
	 * call, so childPosition is an index into that filtered list; an index past its end returns
	 * null.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) 
	{
		Object object = new ArrayList();
		Group group = (Group) groups.get(groupPosition);
		if (group != null)
		{
			List subInstances = this.formInstances; 
			List subData = filterByGroupId(group.groupID,subInstances);
			if (childPosition < subData.size())
			{
			    object = subData.get(childPosition);
			    return object;
			}
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		// A row is inflated only when the list has no recycled one to reuse; the fields below are
		// rebound on every call so values from an earlier row are replaced.
		View view = convertView;
		if (view == null)
		{
		      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      view = inflater.inflate(layoutResId, parent,false);
			
		}
		final FormInstance2 formInstance = (FormInstance2)getChild(groupPosition,childPosition);
		String label = formInstance.extraInfo;
		if (view.findViewById(labelViewId) != null)
		{
		    ((TextView)view.findViewById(labelViewId)).setText(label);	
		}
		if (view.findViewById(R.id.text2) != null)
		{
			String createDate = formInstance.createDate;
			((TextView)view.findViewById(R.id.text2)).setText(createDate);	
		}
		// Both the app's text2 id and the platform text2 id are checked, so the row shows the
		// creation date or the meta text depending on which one the inflated layout contains.
		if (view.findViewById(android.R.id.text2) != null)
		{
			String meta = formInstance.meta;
			((TextView)view.findViewById(android.R.id.text2)).setText(meta);	
		}
		// In the separator layout a label of exactly "-" turns the row into a divider by hiding
		// the text and showing the separator; the else branch undoes this when a recycled divider
		// row is reused.
		if (this.layoutResId == R.layout.simple_list_item_with_separator)
		{
			if (label.equals("-"))
			{
				view.findViewById(android.R.id.text1).setVisibility(View.GONE);
				view.findViewById(R.id.hor_separator).setVisibility(View.VISIBLE);
			}
			else
			{
				view.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.hor_separator).setVisibility(View.GONE);
			}		
		}
		if ((layoutResId == R.layout.two_item_multiple_choice2) || (layoutResId == R.layout.one_item_multiple_choice2)|| (layoutResId == R.layout.one_item_multiple_choice))
		{
			if (view.findViewById(R.id.twolinecheckbox)!= null)
			{
				CheckBox cb = (CheckBox) view.findViewById(R.id.twolinecheckbox);
				// The checkbox is driven by the instance's value on each bind, so a null or
				// non-Boolean value shows unchecked.
				if (formInstance.value instanceof Boolean)
				    cb.setChecked((Boolean) formInstance.value);
				else
				    cb.setChecked(false);
				cb.setTag(childPosition);
				cb.setOnClickListener(
						new View.OnClickListener() 
				        {
				            @Override
				            public void onClick(View v) 
				            {
				            	boolean checked = ((CheckBox)v).isChecked();
				                // Writing the new state back into the instance means a recycled
				                // and rebound row shows what the user set.
				                formInstance.value = checked;
				                if (callback != null)
				                {
				                	callback.onItemClick(v, formInstance);
				                }
				            }
				        });
				
			}
		}
		// The listener is replaced on each bind so the captured instance is the one this row
		// currently shows.
		view.setOnClickListener(
				new View.OnClickListener() 
		        {
					@Override
				    public void onClick(View v) 
				    {
				            if (callback != null)
				            {
				            	   callback.onItemClick(v, formInstance);
				             }
				    }
		        });
		return view;
	}

	 /**
	  * The count is the size of the status-filtered list, one full scan of formInstances per call;
	  * getGroupView calls this for every header it draws.
	  */
	 @Override
	 public int getChildrenCount(int groupPosition) 
     {
			Object object = new ArrayList();
			Group group = (Group) groups.get(groupPosition);
			if (group != null)
			{
				List subInstances = this.formInstances; 
				List subInstances2 = filterByGroupId(group.groupID,subInstances);
				return subInstances2.size();
			}
			return 0;
		}
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) 
	{
			View rowView = convertView; 
			if (rowView == null) 
			{ 
			      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			      rowView = inflater.inflate(R.layout.forms_group_header, null);
			}
			int count = this.getChildrenCount(position);
			Group currentData = (Group) groups.get(position);
			((TextView)rowView.findViewById(R.id.group_name)).setText(currentData.groupName+" ("+count+")");
			if (isExpanded)
			{
				((TextView)rowView.findViewById(R.id.group_indicator)).setText("-");
			}
			else
			{
				((TextView)rowView.findViewById(R.id.group_indicator)).setText("+");
			}
			
			return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
