/*
 * Shows jobs in an expandable list in one of two layouts fixed at construction: by project, with
 * one header per projectId, or in agenda mode, with one header per calendar day formatted as a
 * full-style date string. Headers are built once in the constructor from the given list, while
 * children and counts are re-derived on every call by filtering formInstances against the header's
 * key. FormInstanceFilter narrows formInstances from allInstances and notifies, leaving the
 * headers as built. findGroupPosition and findPositionInGroup map a job back to header and child
 * indices using the same keys, and checkbox taps go to selectedJob while row taps go to lastJob.
 */
package com.renvorio.doforms.android.adapters;

import com.renvorio.doforms.android.listeners.ItemClickListener;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.data.NameValue;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public final class JobsExpandableListAdapter extends BaseExpandableListAdapter
{
	 public final Context context; 
	 public FormInstanceFilter filter;
	 /**
	  * formInstances is the list children are drawn from, and allInstances is the full list the
	  * filter reads; the constructor points both at the same list object.
	  */
	 public List formInstances = new ArrayList();
	 public List allInstances = new ArrayList();
	 public final int layoutResId;
	 public final int labelViewId;
	 /**
	  * Only the header list for the chosen mode is filled in the constructor, and getGroup,
	  * getGroupCount, getChild and the lookups all branch on this flag, so changing it later pairs
	  * a mode with an empty header list.
	  */
	 public boolean agendaMode  = false;
	 public final ArrayList groups = new ArrayList();
	 /**
	  * Day strings in first-seen order; these are the headers in agenda mode.
	  */
	 public final ArrayList agendaDates = new ArrayList();
	 public boolean showScheduleIcon = false;
	 public ItemClickListener selectedJob = null;
	 public ItemClickListener lastJob = null;
	 
	 public JobsExpandableListAdapter(Context context,int layoutResId,int labelViewId,List formInstances,boolean agendaMode)
	 {
		 this.context = context;
		 this.agendaMode = agendaMode;
		 this.allInstances = formInstances;
		 this.formInstances = formInstances;
		 this.layoutResId = layoutResId;
		 this.labelViewId = labelViewId;
		 // A sequenced job is keyed by its dueDate and skipped when that is null, and any other
		 // job with a start time is keyed by sentDate; jobs with neither appear under no agenda
		 // header. Days compare as formatted strings in the default locale, so two times on the
		 // same day give one header.
		 if (agendaMode)
		 {
			 //BuildAgendaDates
			 agendaDates.clear();
			 for(FormInstance2 instance:(List<FormInstance2>)formInstances)
			 {
				 if (instance.isSequenced())
				 {
					 if (instance.dueDate != null)
					 {
						 String date = DateFormat.getDateInstance(DateFormat.FULL).format( instance.dueDate);
						 if (!agendaDates.contains(date))
							 agendaDates.add(date);
					 }
				 }
				 else if (instance.hasStartTime())
				 {
					String date =DateFormat.getDateInstance(DateFormat.FULL).format( instance.sentDate);
					if (!agendaDates.contains(date))
						agendaDates.add(date);
				 }
			 }	
		 }
		 else
		 {
			 buildGroups(formInstances);
		 }
		
	 }
	/**
	 * Keeps, in list order, every job whose projectId equals groupId; a null list yields an empty
	 * list.
	 */
	public static ArrayList filterByGroupId(String groupId,List formInstances)
	{
		ArrayList subInstances = new ArrayList();
		if (formInstances != null)
		{
			for(FormInstance2 instance:(List<FormInstance2>)formInstances)
			{
				if (instance.projectId.equals(groupId))
				{
				     subInstances.add(instance);
				}
			}
		}
		return subInstances;
			
	}
	/**
	 * Recomputes each job's day string exactly as the constructor does and keeps the exact string
	 * matches. A sequenced job with no dueDate gets an empty string and so matches no header. Each
	 * step is logged at info level.
	 */
	public static ArrayList filterByAgendaDate(String date,List formInstances)
	{
		Log.i("FormInstanceAdapter", "getSubFormInstancesByAgendaDate: "+ date);
		ArrayList subInstances = new ArrayList();
		if (formInstances != null)
		{
			for(FormInstance2 instance:(List<FormInstance2>)formInstances)
			{
				if ((instance.hasStartTime()) || (instance.isSequenced()))
				{
					String workingdate = "";
					if (instance.isSequenced())
					{
						Log.i("FormInstanceAdapter", "getSubFormInstancesByAgendaDate: Sequence Job:ScheduleSubmitDate "+ instance.dueDate);
						if (instance.dueDate != null)
						    workingdate = DateFormat.getDateInstance(DateFormat.FULL).format( instance.dueDate);
					}
					else
					{
						Log.i("FormInstanceAdapter", "getSubFormInstancesByAgendaDate: Schedule Job:ScheduledStartTime "+ instance.sentDate);
						workingdate = DateFormat.getDateInstance(DateFormat.FULL).format( instance.sentDate);
					}
					if (workingdate.equals(date))
				    {
						Log.i("FormInstanceAdapter", "getSubFormInstancesByAgendaDate: Add "+ instance.extraInfo);
						subInstances.add(instance);
				    }
				}
			}
		}
		return subInstances;
			
	}
	/**
	 * One NameValue per project, with key holding the projectId and value the shown name; repeats
	 * are dropped through contains, so this depends on NameValue's equality.
	 */
	private void buildGroups(List formInstances)
	{
		groups.clear();
		if (formInstances != null)
		{
			for(FormInstance2 instance:(List<FormInstance2>)formInstances)
			{
				NameValue group = new NameValue();
				group.key= instance.projectId;
				group.value = instance.projectName;
			    if (!groups.contains(group))
			    {
			       groups.add(group);
			    }
			}
		}
			
	}
	/**
	 * Returns the job's child index within its header, or -1 when it is not found. It rebuilds the
	 * same filtered list getChild uses and searches it by rowId, so the index matches the screen
	 * only while formInstances is unchanged. For example, in project mode with jobs A, B, C in
	 * projects p1, p2, p1, job C gives the list [A, C] and index 1.
	 */
	public int findPositionInGroup(FormInstance2 job)
	{
		int position = -1;
		List jobs = null;
		// A job with neither a start time nor a sequence takes the project lookup even in agenda
		// mode.
		if  ((agendaMode) && ((job.hasStartTime()) || (job.isSequenced())) )
		{
			String workingdate = "";
			if (job.isSequenced())
			{
				if (job.dueDate != null)
				    workingdate = DateFormat.getDateInstance(DateFormat.FULL).format(job.dueDate);
			}
			else
			{
				workingdate = DateFormat.getDateInstance(DateFormat.FULL).format(job.sentDate);
			}
			// An empty day string leaves jobs null, so the result stays -1.
			if (!StringUtils.isNullOrEmpty(workingdate))
			    jobs = JobsExpandableListAdapter.filterByAgendaDate(workingdate,formInstances);
		}
		else
		{
			 jobs  = filterByGroupId(job.projectId,formInstances);
		}
		if ((jobs != null) && (jobs.size() > 0))
		{
			FormInstance2 item = null;
			for(int i=0;i<jobs.size();i++)
			{
				item = (FormInstance2)jobs.get(i);
				if (item.rowId.equals(job.rowId))
				{
					position = i;
					break;
				}
			}
		}
		return position;
	}

	/**
	 * Returns the header index or -1, comparing the job's day string with agendaDates in agenda
	 * mode, or its projectId with the group keys otherwise. It branches the same way as
	 * findPositionInGroup, so the two together give a header and child pair for one job.
	 */
	public int findGroupPosition(FormInstance2 job)
	{
		int position = -1;
		if ((agendaMode) && ((job.hasStartTime()) || (job.isSequenced())) )
		{
			String workingdate = "";
			if (job.isSequenced())
			{
				if (job.dueDate != null)
				    workingdate = DateFormat.getDateInstance(DateFormat.FULL).format(job.dueDate);
			}
			else
			{
				workingdate = DateFormat.getDateInstance(DateFormat.FULL).format(job.sentDate);
			}
			if (agendaDates != null && agendaDates.size() > 0)
			{
				for(int i=0;i<agendaDates.size();i++)
				{
					if (((String)agendaDates.get(i)).equals(workingdate))
					{
						position = i;
						break;
					}
				}
			}
		}
		else
		{
			if (groups != null && groups.size() > 0)
			{
				for(int i=0;i<groups.size();i++)
				{
					if ( ((NameValue)groups.get(i)).key.equals(job.projectId))
					{
						position = i;
						break;
					}
				}
			}
		}
		
		return position;
	}
	
	/**
	 * In agenda mode children come from the date filter, and otherwise from the project filter; an
	 * index past the filtered list returns null.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) 
	{
		Object object = new ArrayList();
		if (agendaMode)
		{
			String agendaDate = (String)agendaDates.get(groupPosition);
			if (!StringUtils.isNullOrEmpty(agendaDate))
			{
				List subJobs = filterByAgendaDate(agendaDate,this.formInstances);
				if (childPosition < subJobs.size())
				{
				    object = subJobs.get(childPosition);
				    return object;
				}
			}
		}
		else
		{
			NameValue group = (NameValue) groups.get(groupPosition);
			if (group != null)
			{
				List subInstances = this.formInstances; 
				List subData = filterByGroupId(group.key,subInstances);
				if (childPosition < subData.size())
				{
				    object = subData.get(childPosition);
				    return object;
				}
			}
		}
		
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) 
	{
		// A row is inflated only when no recycled view is given; the fields below are rebound on
		// each call.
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
		if (view.findViewById(android.R.id.text2) != null)
		{
			String meta = formInstance.meta;
			((TextView)view.findViewById(android.R.id.text2)).setText(meta);	
		}
		// The start time is tested first, so a job that is both scheduled and sequenced shows the
		// scheduled icon.
		if (view.findViewById(R.id.scheduled_job_icon) != null)
		{
			ImageView icon = (ImageView)view.findViewById(R.id.scheduled_job_icon);
			if (showScheduleIcon)
			{
				if ((formInstance.hasStartTime()) || (formInstance.isSequenced()))
				{
					if (formInstance.hasStartTime())
					{
						icon.setImageDrawable(context.getDrawable(R.drawable.scheduled_job));
					}
					else if (formInstance.isSequenced())
					{
						icon.setImageDrawable(context.getDrawable(R.drawable.sequence_job));
					}
					else 
					{
						icon.setImageDrawable(null);	
					}
					TextView tv = (TextView)view.findViewById(labelViewId);
					if (tv != null )
					{
						// measure a single line of text to centre the icon vertically against it
						CharSequence value = tv.getText();
						// A fixed one-line text is measured so the height does not depend on the
						// real label's length, and measure(0,0) passes unspecified specs to get
						// the natural height; the real text is restored afterwards.
						tv.setText("DUMMY");
						tv.measure(0,0);
						int height = tv.getMeasuredHeight();
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)icon.getLayoutParams();
						// The icon is centred on the text line and nudged down by 2; for example a
						// text height of 40 and an icon height of 24 give (40-24)/2 = 8, so the
						// top margin is 10.
						int margin_top = (height-params.height)/2;
						params.topMargin = margin_top+2;
						icon.requestLayout();
						Log.i("FormInstanceAdapter", "getChildView topMargin:"+params.topMargin);
						tv.setText(value);
					}
				}
				else
				{
					icon.setImageDrawable(null);	
				}
			}
			else
			{
				// With showScheduleIcon off the icon takes no space in the row.
				icon.setVisibility(View.GONE);
			}
		}
		if (this.layoutResId == R.layout.simple_list_item_with_separator)
		{
			// A label of exactly "-" turns the row into a divider; the else branch restores text
			// rows when a recycled divider is reused.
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
				                // The new state is stored in the job so a recycled row shows it
				                // again on rebind, and then selectedJob hears of the change.
				                formInstance.value = checked;
				                if (JobsExpandableListAdapter.this.selectedJob != null)
				                {
				                	selectedJob.onItemClick(v, formInstance);
				                }
				            }
				        });
				
			}
		}
		// Replaced on each bind so the captured job is the one this row now shows; row taps go to
		// lastJob, not selectedJob.
		view.setOnClickListener(
				new View.OnClickListener() 
		        {
					@Override
				    public void onClick(View v) 
				    {
				            if (JobsExpandableListAdapter.this.lastJob != null)
				            {
				            	   lastJob.onItemClick(v, formInstance);
				             }
				    }
		        });
		return view;
	}

	/**
	 * The count is the size of the same filtered list getChild uses, one full scan per call.
	 */
	@Override
	public int getChildrenCount(int groupPosition) 
    {
		Object object = new ArrayList();
		if (agendaMode)
		{
			String agendaDate = (String)agendaDates.get(groupPosition);
			if (!StringUtils.isNullOrEmpty(agendaDate))
			{
				List jobs = filterByAgendaDate(agendaDate,this.formInstances);
				return jobs.size();
			}
		}
		else
		{
			NameValue group = (NameValue) groups.get(groupPosition);
			if (group != null)
			{
				List subInstances = this.formInstances; 
				List subInstances2 = filterByGroupId(group.key,subInstances);
				return subInstances2.size();
			}
		}
		return 0;
	}
	@Override
	public Object getGroup(int groupPosition) {
		if (agendaMode)
		{
			return agendaDates.get(groupPosition);
		}
		else
		    return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() 
	{
		if (agendaMode)
			return agendaDates.size();
		else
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
			      rowView = inflater.inflate(R.layout.jobs_group_header, null);
			}
			int count = this.getChildrenCount(position);
			//Basically,we can choose groups or agendadates to display it
			TextView tv = ((TextView)rowView.findViewById(R.id.group_name));
			// Agenda headers show only the day string, on their own background colour; project
			// headers show the name and count, for example "Site A (4)".
			if (agendaMode)
			{
			    tv.setBackgroundColor(context.getResources().getColor(R.color.agenda_group_name_background_color));
			    tv.setText((CharSequence)agendaDates.get(position));
			}
			else
			{
				NameValue currentData = (NameValue) groups.get(position);
			    tv.setText(currentData.value+" ("+count+")");
			}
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

	/**
	 * Keeps the jobs whose row text contains the constraint (ignoring case); with
	 * filterScheduledJobsOnly only jobs with a start time (and, with includedSequencedJobs, also
	 * sequenced jobs) remain. The kept jobs become the adapter's formInstances.
	 */
	public static final class FormInstanceFilter extends android.widget.Filter {
		/**
		 * Both flags start false, so a fresh filter matches on text alone.
		 */
		final JobsExpandableListAdapter adapter;
		boolean scheduledJobsOnly;
		boolean includeSequencedJobs;

		public FormInstanceFilter(JobsExpandableListAdapter adapter) {
			this.adapter = adapter;
		}

		public void setFilterScheduledJobsOnly(boolean scheduledOnly) {
			this.scheduledJobsOnly = scheduledOnly;
		}

		public void setIncludedSequencedJobs(boolean include) {
			this.includeSequencedJobs = include;
		}

		/**
		 * Android's Filter runs this on a worker thread. The constraint is trimmed and lower-cased
		 * with the root locale, and a null or blank constraint keeps every job that passes the
		 * schedule check.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(java.util.Locale.ROOT);
			List<FormInstance2> kept = new ArrayList<>();
			for (FormInstance2 job : (List<FormInstance2>) adapter.allInstances) {
				// With scheduledJobsOnly on and includeSequencedJobs off, a sequenced job without
				// a start time is skipped; turning includeSequencedJobs on keeps it.
				if (scheduledJobsOnly && !(job.hasStartTime() || (includeSequencedJobs && job.isSequenced()))) continue;
				String rowText = job.extraInfo == null ? "" : job.extraInfo.toLowerCase(java.util.Locale.ROOT);
				// For example the constraint " Pump " becomes "pump" and keeps a job whose
				// extraInfo is "Water PUMP check".
				if (!text.isEmpty() && !rowText.contains(text)) continue;
				kept.add(job);
			}
			FilterResults results = new FilterResults();
			results.values = kept;
			results.count = kept.size();
			return results;
		}

		/**
		 * Runs on the UI thread and swaps in the kept list. Headers are not rebuilt, so a header
		 * whose jobs were all filtered out stays, and in project mode it shows a count of 0.
		 */
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			adapter.formInstances = (List) results.values;
			adapter.notifyDataSetChanged();
		}
	}
}
