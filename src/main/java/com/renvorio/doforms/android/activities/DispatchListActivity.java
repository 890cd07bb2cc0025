/*
 * Shows local dispatch records either flat through FormInstanceAdapter or grouped in an
 * ExpandableListView through JobsExpandableListAdapter, the grouped form being used when the
 * jobs-by-project preference is on or viewType is 1. onCreate, onResume, the broadcast receiver
 * and status results all rebuild the list through loadJobs or loadInstances. Those methods filter
 * asynchronously and install the adapter when filtering completes. Check-box clicks maintain
 * selectedIds, which updateButtons and updateCheckedItems turn into button and check state.
 * Rejecting a record, or opening an unviewed one, sends "path::key::Status::name::mobileKey"
 * strings to UpdateDispatchStatusTask, whose callbacks drive dialogs 1 (progress), 3 (cancelling)
 * and 2 (result).
 */
package com.renvorio.doforms.android.activities;

import paths.StoragePaths;

import com.renvorio.doforms.android.listeners.ProgressListener;
import com.renvorio.doforms.android.listeners.ItemClickListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter.FormInstanceFilter;
import com.renvorio.doforms.android.adapters.JobsExpandableListAdapter;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringBuilderUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.elrovex.core.model.utils.DateUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Lists dispatch records either flat or grouped, depending on the jobs-by-project preference and
 * the dispatch view. Selected records can be rejected through UpdateDispatchStatusTask, which
 * reports back through ProgressListener.
 */
public class DispatchListActivity extends ListActivity implements ProgressListener {

	/**
	 * Comes from the intent extra "DispatchListActivity.ViewType". Only 1 counts as the dispatch
	 * view in isDispatchView. Any value other than 0 also hides the search and sort buttons in
	 * updateButtons.
	 */
	public int viewType = 0;

	public AlertDialog noInternetDialog;

	/**
	 * Filter text passed to the adapters' filters on every load. It comes from the
	 * "search_condition" extra or from saved state, and is "" when there is none.
	 */
	public String condition = "";

	/**
	 * Row ids of the checked records. checkListener checks contains before adding, so an id
	 * appears at most once. The list drives the button bar and decides which records are rejected.
	 */
	public final ArrayList<String> selectedIds = new ArrayList();

	public FormInstanceAdapter listAdapter;

	public Button rejectSortButton;

	public Button searchButton;

	public boolean sortAscending = true;

	public ProgressDialog progressDialog;

	public ProgressDialog cancelDialog;

	public AlertDialog resultDialog;

	/**
	 * Rebuilt from the database on every loadJobs or loadInstances call. It is cleared and set to
	 * null in onDestroy.
	 */
	public ArrayList instances;

	/**
	 * Paths of records the server reported as "record_deleted". The result dialog's delete button
	 * removes their folders.
	 */
	public ArrayList<String> deletedInstances = new ArrayList();

	/**
	 * Current status-update task. It survives configuration changes through
	 * onRetainNonConfigurationInstance, and onCreate takes it back from
	 * getLastNonConfigurationInstance.
	 */
	public UpdateDispatchStatusTask uploaderTask;

	/**
	 * Collects one line per failed record. It starts and is reset as "\n", which trims to empty,
	 * so the result dialog adds error details only after a failure line has been appended.
	 */
	public String resultDetail = "\n";

	public String progressMessage = "";

	/**
	 * Number of request strings in the current reject batch, which is the denominator in the
	 * progress and result messages.
	 */
	public int totalCount = 0;

	public int successCount = 0;

	public int failedCount = 0;

	/**
	 * Id of the managed dialog most recently created (1, 2 or 3), or 0. onPause and
	 * updateStatusComplete pass it to removeDialog.
	 */
	public int dialogState = 0;

	public static final int DEFAULT_INDEX = 0;

	/**
	 * Set by scrollListener and read by the loaders to restore the scroll position after a
	 * rebuild.
	 */
	public int firstVisibleItem;

	public Toast toast;

	public JobsExpandableListAdapter expandableAdapter;

	public ExpandableListView expandableListView = null;

	/**
	 * Encoded request strings of the current reject batch. updateStatusComplete removes each entry
	 * as its result arrives.
	 */
	public ArrayList<String> selectedInstances;

	/**
	 * Group positions the user has expanded. While it is null, loadJobs expands every group in the
	 * default view. It is carried across pauses in the intent and across recreation in the saved
	 * Bundle.
	 */
	public ArrayList<Integer> expandedGroups = null;

	public TextView agendaDateView;

	/**
	 * Day shown by the agenda. It defaults to the current time when the intent carries no
	 * "DispatchListActivity.AgendaDate".
	 */
	public Date agendaDate;

	/**
	 * Turns the item's startTime, endTime and scheduleSubmitDate strings into sentDate,
	 * receivedDate and dueDate, each shifted by one offset. A null or empty string leaves its date
	 * field untouched. A timezone string for the record's path is read as minutes, so "-300" gives
	 * -300 * 60000 = -18,000,000 ms. A non-numeric string makes Long.valueOf throw
	 * NumberFormatException out of this method.
	 */
	public final void prepareTimes(FormInstance2 item) {
		// Both fields are in milliseconds. For example, UTC-5 during DST gives -18,000,000 +
		// 3,600,000 = -14,400,000, which is used when no per-record timezone is stored.
		int ZONE_OFFSET = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
				+ Calendar.getInstance().get(Calendar.DST_OFFSET);
		long timezoneOffset = ZONE_OFFSET;
		String timezone = AppUtils.instance.getTimeZoneForKey(this, item.path);
		Log.i("DispatchListActivity", "getStartEndTime timezone:" + timezone);
		if (!timezone.equals("")) {
			timezoneOffset = Long.valueOf(timezone) * 60000;
		}
		if (!StringUtils.isNullOrEmpty(item.startTime)) {
			Date startTimeDate = DateUtils.parseDateTime(item.startTime);
			long timet = startTimeDate.getTime() + timezoneOffset;
			item.sentDate = new Date(timet);

		}

		if (!StringUtils.isNullOrEmpty(item.endTime)) {

			Date endTimeDate = DateUtils.parseDateTime(item.endTime);
			long timet = endTimeDate.getTime() + timezoneOffset;
			item.receivedDate = new Date(timet);
		}

		if (!StringUtils.isNullOrEmpty(item.scheduleSubmitDate)) {
			Date scheduleSubmitDate = DateUtils.parseDateTime(item.scheduleSubmitDate);
			long timet = scheduleSubmitDate.getTime() + timezoneOffset;
			item.dueDate = new Date(timet);
		}
	}

	public final Activity getDialogContext() {
		if (getParent() != null) {
			return getParent();
		} else {
			return this;
		}
	}

	/**
	 * Builds "start - end" from sentDate and receivedDate, for example "09:00 AM - 05:00 PM". When
	 * the end falls on another calendar day, the end gets the configured date format in front of
	 * the time. With neither date set, the result is " - ".
	 */
	public final String getScheduledTimeString(FormInstance2 item) {
		TimeZone tz = TimeZone.getDefault();
		Log.i("DispatchListActivity",
				"getScheduledStartEndTimeString, name:" + tz.getID() + ", ZONE_OFFSET:" + Calendar.getInstance().get(
						Calendar.ZONE_OFFSET) / 60000 + ", DST:" + Calendar.getInstance().get(Calendar.DST_OFFSET)
						/ 60000);
		String timeString = " - ";
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
		long startTime = 0;
		long endTime = 0;
		// When sentDate is null, startTime stays 0, so the day comparison below is made against
		// the epoch day and the end time normally gets a date prefix.
		if (item.sentDate != null) {
			startTime = item.sentDate.getTime();
			timeString = timeFormat.format(new Date(startTime)) + " - ";
		}
		if (item.receivedDate != null) {
			endTime = item.receivedDate.getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			// Compares calendar days as MM/dd/yyyy strings in the device timezone, because both
			// formatters use the default zone.
			if (!dateFormat.format(new Date(startTime)).equals(dateFormat.format(new Date(endTime)))) {
				String dateFormatString = CustomLayoutUtils.INSTANCE.getDateFormat(getDialogContext());
				timeFormat = new SimpleDateFormat(dateFormatString + " hh:mm aa");
			}
			timeString = android.device.StringHelpers.newBuilder(timeString).append(timeFormat.format(new Date(endTime))).toString();
		}
		return timeString;
	}

	public final boolean isDispatchView() {
		if (viewType == 1) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Inside NavBarStyleMainActivity the call is ignored, so the tab stays alive. The finish call
	 * in onActivityResult then has no effect there.
	 */
	@Override
	public final void finish() {
		if (getParent() instanceof NavBarStyleMainActivity) {
			Log.i("DispatchListActivity", "finish not exit due to parent is NavBarStyleMainActivity");
		} else {
			super.finish();
		}
	}

	/**
	 * Reads the flag from the "layout pref name" preferences on every call. It returns false when
	 * the key is absent, or when reading throws anything including OutOfMemoryError. Most actions
	 * call it again, so a preference change shows up on the next reload or click.
	 */
	public final boolean isJobsByProject() {
		boolean showJobsByProject = false;
		try {
			SharedPreferences preferences = getSharedPreferences("layout pref name", Context.MODE_PRIVATE);
			if (preferences.contains("assDisplayFornListJobsByProject")) {
				showJobsByProject = preferences.getBoolean("assDisplayFornListJobsByProject", false);
			}
		} catch (OutOfMemoryError e) {
			Log.i("CustomLayoutUtils", "isShowJobsByProject error :");
			e.printStackTrace();
		} catch (Exception e) {
			Log.i("CustomLayoutUtils", "isShowJobsByProject error :");
			e.printStackTrace();
		}
		android.device.StringHelpers.logInfoValueLast("isShowJobsByProject ret :", "CustomLayoutUtils", showJobsByProject);
		return showJobsByProject;
	}

	public final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Opens SearchActivity with request code 1. onActivityResult forwards a non-cancelled result
	 * as this activity's own result.
	 */
	public final View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
			intent.putExtra("remembertype", "rememberdispatch");
			intent.putExtra("type", "dispatch");
			startActivityForResult(intent, 1);
			Log.i("DispatchListActivity", "onClick 3");
		}
	};

	/**
	 * Flips sortAscending and re-sorts the list already loaded, without querying the database. The
	 * new direction also controls the ORDER BY of later non-dispatch loads.
	 */
	public final View.OnClickListener sortClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DispatchListActivity.this.sortAscending = !DispatchListActivity.this.sortAscending;

			Log.i("DispatchListActivity", "sort() mSort: " + DispatchListActivity.this.sortAscending);
			if (isJobsByProject()) {
				JobsExpandableListAdapter ca = DispatchListActivity.this.expandableAdapter;
				final boolean sortAscending = DispatchListActivity.this.sortAscending;
				ca.notifyDataSetChanged();
				// In the grouped list, ascending sorts formInstances by FormInstance2's natural
				// order. Descending only reverses the list's current order in place.
				if (sortAscending) {
					Collections.sort(ca.formInstances);
				} else {
					Collections.reverse(ca.formInstances);
				}
				ca.notifyDataSetInvalidated();
			} else {
				// In the flat list, ascending passes null as the comparator and descending passes
				// Collections.reverseOrder(). Both depend on FormInstance2's natural ordering.
				if (DispatchListActivity.this.sortAscending) {
					DispatchListActivity.this.listAdapter.sort((Comparator) null);
				} else {
					@SuppressWarnings({ "unchecked", "rawtypes" }) Comparator<FormInstance2> fileSort = Collections
							.reverseOrder();
					DispatchListActivity.this.listAdapter.sort(fileSort);
				}
			}
		}
	};

	/**
	 * Checks, in order, that storage is mounted, that it has space and that the network is up. The
	 * first check that fails shows a toast or dialog and stops. Otherwise it turns each selected
	 * id into a "path::smsKey::Rejected::formName::mobileKey" request and starts
	 * UpdateDispatchStatusTask with the whole batch.
	 */
	public final View.OnClickListener rejectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!FileUtils.isExternalStorageMounted()) {
				AppUtils.instance
						.showToastWithView(DispatchListActivity.this, DispatchListActivity.this.toast,
								getString(R.string.sd_card_is_not_available));
			} else if (!FileUtils.isSdCardSpaceAvailable()) {
				AppUtils.instance
						.showToastWithView(DispatchListActivity.this, DispatchListActivity.this.toast,
								getString(R.string.sdcard_full, 10));
			} else if (AppUtils.instance.isNetworkAvailable(DispatchListActivity.this)) {
				// Clears the previous batch's server-deleted paths so that the result dialog only
				// offers deletions from this batch.
				deletedInstances.clear();
				selectedInstances = new ArrayList();
				String mobileKey = AppUtils.getMobileKey(DispatchListActivity.this);
				for (String id : selectedIds) {
					// The grouped case searches the adapter's full formInstances list. The flat
					// case only searches the items the adapter currently reports.
					if (isJobsByProject() || isDispatchView()) {
						List<FormInstance2> formInstances = expandableAdapter.formInstances;
						if (null != formInstances) {
							int size = formInstances.size();
							for (int i = 0; i < size; i++) {
								FormInstance2 item = formInstances.get(i);
								if (item.rowId.equals(id)) {
									// "::" inside the form name becomes "..", so that
									// updateStatusComplete's split gives exactly five fields. For
									// example, form "A::B" with path "/d/r.xml", key "K1" and
									// mobile key "M" becomes "/d/r.xml::K1::Rejected::A..B::M".
									selectedInstances.add(
											item.path + "::" + item.smsKey + "::Rejected::" + item.formName.replace(
													"::", "..") + "::" + mobileKey);
									com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("reject path: ")
											.append(item.path).append(" with recordkey"), item.smsKey,
											"DispatchListActivity");
								}
							}
						}
					} else {
						int size = listAdapter.getCount();
						for (int i = 0; i < size; i++) {
							FormInstance2 item = (FormInstance2) listAdapter.getItem(i);
							if (item.rowId.equals(id)) {
								selectedInstances.add(
										item.path + "::" + item.smsKey + "::Rejected::" + item.formName.replace("::",
												"..") + "::" + mobileKey);
								com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("reject path: ")
										.append(item.path).append(" with recordkey"), item.smsKey,
										"DispatchListActivity");
							}
						}
					}
				}
				// Counts request strings, not selected ids. An id with no matching item adds
				// nothing, and an id matching two items adds two.
				totalCount = selectedInstances.size();
				if (totalCount > 0) {
					// instantiate the UploadTask and set the parent activity.
					failedCount = 0;
					successCount = 0;
					uploaderTask = new UpdateDispatchStatusTask();
					AppUtils.setBusy(DispatchListActivity.this, true);
					// The listener is attached before execute, so that progressUpdate and
					// updateStatusComplete reach this activity.
					uploaderTask.setListener(DispatchListActivity.this);
					String[] recordPaths = selectedInstances.toArray(new String[selectedInstances.size()]);
					uploaderTask.execute(recordPaths);
					showDialog(1);

				} else {
					Toast.makeText(DispatchListActivity.this, getString(R.string.noselect_error), Toast.LENGTH_SHORT)
							.show();
				}

			} else {
				// (alert) no internet
				noInternetDialog = new AlertDialog.Builder(getDialogContext()).create();

				View noInternetMsgTitle = View.inflate(getDialogContext(), R.layout.no_internet_dialog, null);
				((ImageView) noInternetMsgTitle.findViewById(R.id.image))
						.setImageResource(android.R.drawable.ic_dialog_info);
				((TextView) noInternetMsgTitle.findViewById(R.id.text))
						.setText(getString(R.string.reject_no_internet_msg_));
				noInternetDialog.setCancelable(false);
				noInternetDialog.setCustomTitle(noInternetMsgTitle);
				noInternetDialog.setButton(getString(R.string.close), dismissListener);
				noInternetDialog.show();
			}
		}
	};

	/**
	 * Used by every managed dialog here. It swallows the hardware Search key and lets every other
	 * key through.
	 */
	public final DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// consume the hardware Search key
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Updates the buttons depending on whether any items are selected.
	 */
	public final void updateButtons() {
		// In search-results mode (a "search_condition" extra) the whole button bar is hidden and
		// none of the selection logic below applies.
		if (getIntent().getStringExtra("search_condition") != null) {
			findViewById(R.id.buttonholder).setVisibility(View.GONE);
		} else {

			// With nothing selected, the pair shows Search and Sort. With a selection, the second
			// button becomes Reject and Search is made invisible.
			if (selectedIds.isEmpty()) {
				this.searchButton.setText(getString(R.string.search_button));
				this.searchButton.setVisibility(View.VISIBLE);
				this.searchButton.setOnClickListener(searchClickListener);

				// Any view other than the default keeps Sort hidden even though its text and
				// listener are set.
				if (viewType != 0) {
					this.rejectSortButton.setVisibility(View.GONE);
				}
				this.rejectSortButton.setText(getString(R.string.sort_button));
				this.rejectSortButton.setOnClickListener(sortClickListener);
			} else {
				this.searchButton.setVisibility(View.INVISIBLE);
				this.rejectSortButton.setVisibility(View.VISIBLE);
				this.rejectSortButton.setText(getString(R.string.reject_button));
				this.rejectSortButton.setOnClickListener(rejectClickListener);

				// An earlier call may have hidden the bar through the viewType branch below, so a
				// new selection must show it again.
				if (findViewById(R.id.buttonholder).getVisibility() != View.VISIBLE) {
					// if an item is selected then show the button bar
					this.findViewById(R.id.buttonholder).setVisibility(View.VISIBLE);
				}

			}
			// In non-default views Search never shows, and the bar disappears whenever nothing is
			// selected, so only Reject can appear.
			if (viewType != 0) {
				this.searchButton.setVisibility(View.GONE);

				if (selectedIds.isEmpty()) {
					this.findViewById(R.id.buttonholder).setVisibility(View.GONE);
				}
			}

		}

	}

	/**
	 * Syncs the checked state of the list items with the selected ids.
	 */
	public final void updateCheckedItems() {

		// The grouped list maps each item to its flat row through its group and child position.
		// Items with a negative position, such as items not placed in any group, are skipped. An
		// exception stops the loop for the remaining items but is only printed.
		if (isJobsByProject() || isDispatchView()) {
			if (expandableListView != null && expandableAdapter != null) {
				try {
					for (FormInstance2 formInstance : (List<FormInstance2>) expandableAdapter.formInstances) {
						int groupPos = expandableAdapter.findGroupPosition(formInstance);
						int childPos = expandableAdapter.findPositionInGroup(formInstance);

						if (groupPos >= 0 && childPos >= 0) {
							long packedPos = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
							int flatPos = expandableListView.getFlatListPosition(packedPos);
							if (this.selectedIds.contains(formInstance.rowId)) {
								expandableListView.setItemChecked(flatPos, true);
								// The value field mirrors the check state as a Boolean on the item
								// itself, alongside the view's checked flag.
								formInstance.value = new Boolean(true);
							} else {
								expandableListView.setItemChecked(flatPos, false);
								formInstance.value = new Boolean(false);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			// The flat list walks every row the ListView reports and checks it when its rowId is
			// in selectedIds.
			ListView ls = this.getListView();

			for (int i = 0; i < ls.getCount(); i++) {

				FormInstance2 item = (FormInstance2) ls.getItemAtPosition(i);
				if (this.selectedIds.contains(item.rowId)) {
					ls.setItemChecked(i, true);
					item.value = new Boolean(true);
				} else {
					ls.setItemChecked(i, false);
					item.value = new Boolean(false);
				}
			}
		}

		// Refreshes the button bar last, so that it reflects the selection just applied.
		updateButtons();
	}

	/**
	 * Rebuilds the grouped list. It queries dispatch rows, converts them to FormInstance2, wraps
	 * them in a new JobsExpandableListAdapter and runs its filter with condition. The adapter is
	 * installed, groups re-expanded and scroll restored in the filter callback. It also attaches
	 * expand, collapse and scroll listeners and schedules the agenda-day expansion.
	 */
	public final void loadJobs() {

		FileDbAdapter fda = null;
		Cursor cur = null;
		try {

			fda = new FileDbAdapter(this);
			fda.openReadOnly();

			// The dispatch view always orders by start_time ascending and ignores sortAscending.
			// Otherwise four columns share one direction, for example "schedule_submit_date
			// DESC,sequence DESC,form_name DESC,createdate DESC".
			String sort = sortAscending ? " ASC" : " DESC";
			String sortOrder;
			if (this.isDispatchView()) {
				sortOrder = "start_time ASC";
			} else {
				sortOrder = "schedule_submit_date" + sort + "," + "sequence" + sort + "," + "form_name" + sort + ","
						+ "createdate" + sort;
			}

			cur = fda.queryFilesByTypeAndStatus("dispatch", null, sortOrder);
			// The cursor is managed only while the loop runs. The finally block closes it either
			// way.
			this.startManagingCursor(cur);
			Vector<String> downloadIds = AppUtils.instance.getDispatchQueue();

			instances = new ArrayList<FormInstance2>();
			Hashtable dueDatesCountMap = new Hashtable();
			// The loop starts from the cursor's position as returned by the query and stops at
			// isAfterLast. It does not call moveToFirst.
			while (!cur.isAfterLast()) {

				FormInstance2 instance = new FormInstance2();
				if (this.isDispatchView()) {
					instance.loadFromCursor(cur, new String[] { "start_time" }, false);
				} else {
					instance.loadFromCursor(cur, new String[] { "schedule_submit_date", "sequence", "form_name",
							"createdate" }, false);
				}

				// Computes sentDate, receivedDate and dueDate before the extraInfo strings below
				// read them.
				prepareTimes(instance);

				if (viewType == 1) {
					// Dispatch-view items with a start time show a time range. Sequenced items
					// without one get a 1-based number per due day in cursor order, so three such
					// items due on one day get "1", "2" and "3". Days are keyed by the FULL date
					// string in the device locale.
					if (instance.hasStartTime()) {
						instance.extraInfo = getScheduledTimeString(instance);
					} else {
						if (instance.isSequenced() && instance.dueDate != null) {
							String dueDateString = DateFormat.getDateInstance(DateFormat.FULL).format(instance.dueDate);
							int dueDateCount = 1;
							if (dueDatesCountMap.containsKey(dueDateString)) {
								dueDateCount = ((Integer) dueDatesCountMap.get(dueDateString)).intValue() + 1;
							}
							dueDatesCountMap.put(dueDateString, dueDateCount);

							instance.extraInfo = "" + dueDateCount;
						}
					}
					instance.meta = instance.formName;
				} else {
					instance.extraInfo = instance.formName;

					// For records still in "Received" status, the stored word in meta is replaced
					// by a localized "received" or "added" label depending on the
					// immediate-download setting. Records in the download queue also get " - " and
					// the downloading label appended.
					if (instance.status.equals("Received")) {
						if (AppUtils.instance.isImmediatelyDownloadDispatch(DispatchListActivity.this)) {
							instance.meta = instance.meta.replace("Received", getString(R.string.database_received));
						} else {
							instance.meta = instance.meta.replace("Received", getString(R.string.database_added))
									.replace(getString(R.string.database_received), getString(R.string.database_added));
						}
						if (downloadIds != null) {
							for (String s : downloadIds) {
								if (s.equals(instance.rowId)) {
									Log.i("DispatchListActivity",
											"refreshJobList set downloading to id:" + s + ", " + instance.formName);
									instance.meta = instance.meta + " - "
											+ getResources().getString(R.string.downloading);
									break;
								}
							}
						}
					} else {
						if (AppUtils.instance.isImmediatelyDownloadDispatch(DispatchListActivity.this)) {
							instance.meta = instance.meta.replace(getString(R.string.database_added), getString(R.string.database_received));
						} else {
							instance.meta = instance.meta.replace(getString(R.string.database_added), getString(R.string.database_received));
						}
					}
				}

				// Every item starts unchecked. Callers such as onResume then apply selectedIds
				// through updateCheckedItems.
				instance.value = new Boolean(false);
				instances.add(instance);
				cur.moveToNext();
			}

			this.stopManagingCursor(cur);

			Log.i("DispatchListActivity", "refreshJobList arrFormInstance.size: " + instances.size());

			// Search results use the plain dispatch row layout and hide the button bar. Otherwise
			// rows use the multiple-choice layout with check boxes.
			if (getIntent().getStringExtra("search_condition") != null) {
				expandableAdapter = new JobsExpandableListAdapter(this, R.layout.two_item_dispatch, R.id.text1,
						instances, isDispatchView());
				this.findViewById(R.id.buttonholder).setVisibility(View.GONE);
			} else {
				expandableAdapter = new JobsExpandableListAdapter(this, R.layout.two_item_multiple_choice2, R.id.text1,
						instances, isDispatchView());
			}
			if (this.viewType == 0) {
				expandableAdapter.showScheduleIcon = true;
			} else {
				expandableAdapter.showScheduleIcon = false;
			}
			// display progress bar when loading data
			View searchProgressBarView = findViewById(R.id.search_progress_bar);
			Log.i("DispatchListActivity", "refreshJobList search_progress_bar " + searchProgressBarView);
			if (searchProgressBarView != null) {
				findViewById(android.R.id.empty).setVisibility(View.GONE);
				searchProgressBarView.setVisibility(View.VISIBLE);

			}

			// When the layout's list is not an ExpandableListView the method returns here. The
			// finally block still runs, but the listener setup and the agenda runnable after the
			// try are skipped.
			if (findViewById(android.R.id.list) instanceof ExpandableListView) {
				expandableListView = (ExpandableListView) findViewById(android.R.id.list);
			} else {
				Log.i("DispatchListActivity",
						"refreshJobList return due to: " + String.valueOf(findViewById(android.R.id.list)));
				return;
			}

			Log.i("DispatchListActivity", "refreshJobList currentFirstVisibleItem: " + firstVisibleItem);
			// The scroll position is captured now because the filter callback runs later, after
			// firstVisibleItem may have changed.
			final int currentFirstVisibleItem = firstVisibleItem;
			if (expandableAdapter.filter == null) {
				expandableAdapter.filter = new JobsExpandableListAdapter.FormInstanceFilter(
						expandableAdapter);
			}
			JobsExpandableListAdapter.FormInstanceFilter jobsFilter = expandableAdapter.filter;
			// The dispatch view shows only scheduled jobs, with sequenced jobs included.
			if (isDispatchView()) {
				jobsFilter.setFilterScheduledJobsOnly(true);
				jobsFilter.setIncludedSequencedJobs(true);
			}
			jobsFilter.filter(condition, new Filter.FilterListener() {
				public void onFilterComplete(int count) {
					expandableListView.setAdapter(expandableAdapter);
					expandableListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					expandableListView.setItemsCanFocus(false);
					// Saved expansions are replayed by position. With no saved list, the default
					// view expands every group and other views leave all groups collapsed.
					if (expandedGroups != null) {
						for (int i = 0; i < expandableAdapter.getGroupCount(); i++) {
							if (expandedGroups.contains(i)) {
								expandableListView.expandGroup(i);
							}
						}
					} else {
						// Expand all groups by default.
						if (viewType == 0) {
							for (int i = 0; i < expandableAdapter.getGroupCount(); i++) {
								expandableListView.expandGroup(i);
							}
						}
					}
					// Gives the adapter the row-click and check-box handlers defined below.
					expandableAdapter.lastJob = itemClickListener;
					expandableAdapter.selectedJob = checkListener;

					View searchProgressBarView = findViewById(R.id.search_progress_bar);
					if (searchProgressBarView != null) {
						if (count == 0) {
							findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
						} else {
							findViewById(android.R.id.empty).setVisibility(View.GONE);
						}

						searchProgressBarView.setVisibility(View.GONE);

					}
					// The scroll is posted so that it runs after the list has laid out the new
					// adapter. Here the target is one past the saved position; loadInstances uses
					// the position unchanged.
					if(currentFirstVisibleItem > 0) {
						Runnable runnable = new Runnable() {
							public void run() {
								expandableListView.setSelectionFromTop(currentFirstVisibleItem + 1, 0);
							}
						};
						expandableListView.post(runnable);
					}
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(count, "onFilterComplete count:", "DispatchListActivity");
				}
			});

		} finally {
			Log.i("DispatchListActivity", "refreshJobList finally arrFormInstance.size: " + instances.size());
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
			if (fda != null) {
				fda.release();
			}
		}

		// Keeps expandedGroups in step with what the user opens and closes. The list is created on
		// the first expansion and holds no duplicates.
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				if (expandedGroups == null) {
					expandedGroups = new ArrayList<Integer>();
				}
				if (!expandedGroups.contains(groupPosition)) {
					expandedGroups.add(groupPosition);
				}

			}
		});
		expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				if (expandedGroups != null) {
					if (expandedGroups.contains(groupPosition)) {
						// The Object cast selects remove(Object), so that the group number is
						// removed as a value rather than used as an index.
						expandedGroups.remove((Object) groupPosition);
					}
				}
			}
		});
		expandableListView.setOnScrollListener(scrollListener);

		// In agenda mode, finds the group whose date string equals agendaDate formatted as a FULL
		// date and expands it. When no group matches, the position stays -1 and nothing happens.
		Runnable runnable = new Runnable() {
			public void run() {
				Date date = agendaDate;
				int groupPosition = -1;
				if (expandableAdapter.agendaMode) {
					String dateString = DateFormat.getDateInstance(DateFormat.FULL).format(date);
					ArrayList<String> agendaDates = expandableAdapter.agendaDates;
					if (agendaDates != null && agendaDates.size() > 0) {
						for (int i = 0; i < agendaDates.size(); i++) {
							String agendaDateString = agendaDates.get(i);
							if (agendaDateString.equals(dateString)) {
								groupPosition = i;
								break;
							}
						}
					}
				}

				if (groupPosition >= 0) {
					expandableListView.expandGroup(groupPosition);
				}
			}
		};
		// The 500 ms delay on the current thread's Handler is the only thing ordering this
		// expansion after the filter callback has installed the adapter.
		new Handler().postDelayed(runnable, 500);
	}

	/**
	 * Rebuilds the flat list. It queries dispatch rows ordered by form name and creation date,
	 * builds FormInstance2 items with status and schedule text, wraps them in a new
	 * FormInstanceAdapter and installs it when the filter finishes.
	 */
	public final void loadInstances() {

		FileDbAdapter fda = null;
		Cursor cur = null;
		try {
			fda = new FileDbAdapter(this);
			fda.openReadOnly();

			String sort = sortAscending ? " ASC" : " DESC";
			String sortOrder;
			// The dispatch view always sorts descending. Otherwise sortAscending applies, giving
			// for example "form_name ASC,createdate ASC".
			if (viewType == 1) {
				sort = " DESC";
			}
			sortOrder = "form_name" + sort + "," + "createdate" + sort;

			cur = fda.queryFilesByTypeAndStatus("dispatch", null, sortOrder);
			this.startManagingCursor(cur);

			Vector<String> downloadIds = AppUtils.instance.getDispatchQueue();

			instances = new ArrayList<FormInstance2>();
			while (!cur.isAfterLast()) {

				FormInstance2 instance = new FormInstance2();
				instance.loadFromCursor(cur, new String[] { "form_name", "createdate" }, false);

				if (instance.status.equals("Received")) {
					if (AppUtils.instance.isImmediatelyDownloadDispatch(DispatchListActivity.this)) {
						instance.meta = instance.meta.replace("Received", getString(R.string.database_received));
					} else {
						instance.meta = instance.meta
								.replace("Received", getString(R.string.database_added))
								.replace(getString(R.string.database_received), getString(R.string.database_added));
					}
					if (downloadIds != null) {
						// Locks the Vector while iterating it. Vector's own methods synchronize on
						// the same object, so other threads cannot add or remove queue ids
						// mid-loop.
						synchronized (downloadIds) {
							for (String s : downloadIds) {
								if (s.equals(instance.rowId)) {
									Log.i("DispatchListActivity",
											"refreshView set downloading to id:" + s + ", " + instance.formName);
									instance.meta = instance.meta + " - "
											+ getResources().getString(R.string.downloading);
									break;
								}
							}

						}

					}
				} else {
					if (AppUtils.instance.isImmediatelyDownloadDispatch(DispatchListActivity.this)) {
						instance.meta = instance.meta.replace(getString(R.string.database_added),
								getString(R.string.database_received));

					} else {
						instance.meta = instance.meta.replace(getString(R.string.database_added),
								getString(R.string.database_received));
					}
				}

				// The dispatch view shows the scheduled time range as extraInfo and the form name
				// as meta. Other views show the form name as extraInfo and keep the status text in
				// meta.
				if (viewType == 1) {
					instance.extraInfo = getScheduledTimeString(instance);
					instance.meta = instance.formName;
				} else {
					instance.extraInfo = instance.formName;
				}

				instance.value = new Boolean(false);
				instances.add(instance);
				cur.moveToNext();
			}

			this.stopManagingCursor(cur);
			Log.i("DispatchListActivity", "refreshView arrFormInstance.size: " + instances.size());
			if (getIntent().getStringExtra("search_condition") != null) {
				listAdapter = new FormInstanceAdapter(this, R.layout.two_item_dispatch, R.id.text1, instances);
				this.findViewById(R.id.buttonholder).setVisibility(View.GONE);
			} else {
				listAdapter = new FormInstanceAdapter(this, R.layout.two_item_multiple_choice2, R.id.text1, instances);
			}

			// Schedule icons are switched on only in the default view. Other views keep the
			// adapter's own setting.
			if (this.viewType == 0) {
				listAdapter.showScheduleIcons = true;
			}

			// display progress bar when loading data
			View searchProgressBarView = findViewById(R.id.search_progress_bar);
			Log.i("DispatchListActivity", "refreshView search_progress_bar " + searchProgressBarView);
			if (searchProgressBarView != null) {
				findViewById(android.R.id.empty).setVisibility(View.GONE);
				searchProgressBarView.setVisibility(View.VISIBLE);
			}

			Log.i("DispatchListActivity", "refreshView currentFirstVisibleItem: " + firstVisibleItem);
			final int currentFirstVisibleItem = firstVisibleItem;

			// In the dispatch view the filter also receives the agenda date as a start-date
			// condition, alongside the text condition.
			FormInstanceFilter ff = (FormInstanceFilter) listAdapter.getFilter();
			if (1 == viewType) {
				ff.setStartDateCondition(agendaDate);
			}
			ff.filter(condition, new Filter.FilterListener() {
				public void onFilterComplete(int count) {
					// The adapter is attached only once filtering finishes, so the list does not
					// show unfiltered rows first.
					setListAdapter(listAdapter);
					getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					getListView().setItemsCanFocus(false);
					listAdapter.listener = itemClickListener;
					listAdapter.callback = checkListener;

					View searchProgressBarView = findViewById(R.id.search_progress_bar);
					if (searchProgressBarView != null) {
						if (count == 0) {
							findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
						} else {
							findViewById(android.R.id.empty).setVisibility(View.GONE);
						}
						searchProgressBarView.setVisibility(View.GONE);

					}
					Runnable runnable = new Runnable() {
						public void run() {
							getListView().setSelectionFromTop(currentFirstVisibleItem, 0);
						}
					};
					if(currentFirstVisibleItem > 0) {
						getListView().post(runnable);
					}
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(count, "onFilterComplete count:", "DispatchListActivity");
				}
			});
			// Unlike loadJobs, the scroll listener is attached right away rather than after
			// filtering.
			getListView().setOnScrollListener(scrollListener);
		} finally {
			Log.i("DispatchListActivity", "refreshView finally arrFormInstance.size: " + instances.size());
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
			if (fda != null) {
				fda.release();
			}
		}
	}

	/**
	 * Shows a centered short message in the custom toast_view layout, reusing the Toast created in
	 * onCreate.
	 */
	public final void showToast(String message) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.toast_view, null);

		// set the text in the view
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(message);

		if (toast != null) {
			toast.cancel();
		}
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Clicks on records in "Downloading" status are ignored. A "Received" record gets the
	 * downloading marker appended once and is queued for download by rowId. Any other record is
	 * opened through openRecordNew.
	 */
	public final ItemClickListener itemClickListener = new ItemClickListener() {

		@Override
		public void onItemClick(View v, FormInstance2 item) {
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("mOnListItemClickListener item.getStatus():"),
					item.status, "DispatchListActivity");
			if (!"Downloading".equals(item.status)) {
				if ("Received".equals(item.status)) {
					// The contains check keeps repeated taps from appending the marker more than
					// once while the download is pending.
					if (!item.meta.contains(getResources().getString(R.string.downloading))) {
						item.meta = item.meta + " - " + getResources().getString(R.string.downloading);
						if (isJobsByProject() || isDispatchView()) {
							expandableAdapter.notifyDataSetChanged();
						} else {
							listAdapter.notifyDataSetChanged();
						}
					}

					AppUtils.instance.downloadSingleDispatchEntries(item.rowId);
				} else {
					openRecordNew(item);
				}
			}
		}
	};

	/**
	 * Adds the record's rowId to selectedIds when its check box is checked and removes it
	 * otherwise. A click from a view that is not a CheckBox counts as unchecked. It then mirrors
	 * that state onto the list row and refreshes the buttons.
	 */
	public final ItemClickListener checkListener = new ItemClickListener() {

		@Override
		public void onItemClick(View csl, FormInstance2 item) {
			boolean isChecked = false;
			if (csl instanceof CheckBox) {
				CheckBox cb = (CheckBox) csl;
				isChecked = cb.isChecked();
			}
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(StringBuilderUtils.build("onItemClick: ", " ", isChecked)
					.append(selectedIds.contains(item.rowId)).append("  "), item.rowId, "DispatchListActivity");
			if (isChecked) {
				// add it to the selected list
				if (!selectedIds.contains(item.rowId)) {
					selectedIds.add(item.rowId);
				}
			} else {
				// remove it from the selected list
				if (selectedIds.contains(item.rowId)) {

					selectedIds.remove(item.rowId);
				}
			}
			if (isJobsByProject() || isDispatchView()) {
				if (expandableListView != null && expandableAdapter != null) {
					try {

						// Grouped rows are located through their group and child position, as in
						// updateCheckedItems. The check state is taken from selectedIds, not
						// directly from the check box.
						int groupPos = expandableAdapter.findGroupPosition(item);
						int childPos = expandableAdapter.findPositionInGroup(item);
						if (groupPos >= 0 && childPos >= 0) {
							long packedPos = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
							int flatPos = expandableListView.getFlatListPosition(packedPos);
							if (selectedIds.contains(item.rowId)) {
								expandableListView.setItemChecked(flatPos, true);
								item.value = new Boolean(true);
							} else {
								expandableListView.setItemChecked(flatPos, false);
								item.value = new Boolean(false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				AbsListView lv = getListView();
				if (csl instanceof CheckBox) {
					CheckBox cb = (CheckBox) csl;
					// In the flat list the check box's tag holds the row's list position as an
					// Integer. That position marks the ListView row.
					lv.setItemChecked(((Integer) cb.getTag()).intValue(), cb.isChecked());
				}
			}

			updateButtons();

		}
	};

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled result returns immediately, without the super call. Request 1, the search,
		// passes the data on as this activity's result.
		switch (resultCode) {
		case Activity.RESULT_CANCELED:
			return;
		}
		switch (requestCode) {
		case 1:
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
			break;

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Sets up the activity in the order the later steps need it. Language is synced before any
	 * view, and viewType and the agenda date are read before the layout is chosen. Content is set
	 * before findViewById, and state is restored before the first load. It ends by registering the
	 * not-exported receiver, which onDestroy unregisters.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		Log.i("DispatchListActivity", "onCreate");
		super.onCreate(savedInstanceState);
		DoFormsBaseActivity.syncLanguageWithSystem(this);

		viewType = getIntent().getIntExtra("DispatchListActivity.ViewType", 0);
		long agendaTimet = getIntent().getLongExtra("DispatchListActivity.AgendaDate",
				Calendar.getInstance().getTimeInMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(agendaTimet);
		agendaDate = cal.getTime();

		String title = getString(R.string.dispatch_title);
		// Grouped and flat modes use different layouts. When hosted in NavBarStyleMainActivity or
		// DispatchTabbedActivity, the header-less variant is used because the parent draws the
		// title.
		if (this.isJobsByProject() || this.isDispatchView()) {
			if (getParent() instanceof NavBarStyleMainActivity || getParent() instanceof DispatchTabbedActivity) {
				// don't show header because already shown in main frame
				AppUtils.instance.setActivityContentView(this, R.layout.jobs_by_project_no_header);
			} else {
				AppUtils.instance.setActivityContentView(this, R.layout.jobs_by_project);
			}
		} else {
			if (getParent() instanceof NavBarStyleMainActivity || getParent() instanceof DispatchTabbedActivity) {
				AppUtils.instance.setActivityContentView(this, R.layout.dispatch_list_no_header);
			} else {

				AppUtils.instance.setActivityContentView(this, R.layout.dispatch_list);
			}
		}
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		agendaDateView = (TextView) findViewById(R.id.agenda_date);
		// if the search term has been set (by initiating activity, let's
		// indicate to the
		// end user that a search term is in effect.
		if (getIntent().getStringExtra("search_condition") != null) {
			// In search-results mode the title becomes "title > search > results" and is shortened
			// to the screen width when a title view exists.
			title = android.device.StringHelpers.newBuilder(title, " > ").append(getString(R.string.search_title))
					.append(" > ").append(getString(R.string.get_data_search_results)).toString();

			if (titleTextView != null) {
				title = AppUtils.instance.truncateTextToWidth(title, titleTextView, getWindowManager()
						.getDefaultDisplay().getWidth());
			}
		}

		AppUtils.instance.setTitleText(this, title);

		// retrieve previous configuration object, if there is one.
		final Object retain = this.getLastNonConfigurationInstance();
		// A status-update task kept over a configuration change is taken back here. onResume then
		// reattaches this activity as its listener.
		if (retain instanceof UpdateDispatchStatusTask) {
			this.uploaderTask = (UpdateDispatchStatusTask) retain;
		}

		progressMessage = getString(R.string.please_wait);

		toast = new Toast(this);

		rejectSortButton = (Button) findViewById(R.id.reject_sort_button);
		searchButton = (Button) findViewById(R.id.search_button);
		// The dispatch view shows the agenda date as a FULL date string and hides both buttons.
		if (viewType == 1) {
			if (agendaDateView != null) {
				agendaDateView.setVisibility(View.VISIBLE);
				agendaDateView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(agendaDate));
			}
			searchButton.setVisibility(View.GONE);
			rejectSortButton.setVisibility(View.GONE);
		}
		// restore the current sort order

		if (savedInstanceState != null) {

			// onSaveInstanceState always writes "selected_items", so the array is present whenever
			// a Bundle is passed here.
			this.dialogState = savedInstanceState.getInt("state_dialog");
			String[] items = savedInstanceState.getStringArray("selected_items");
			for (int i = 0; i < items.length; i++) {
				this.selectedIds.add(items[i]);
			}
			this.sortAscending = savedInstanceState.getBoolean("sort state");
			this.condition = savedInstanceState.getString("condition");
			this.progressMessage = savedInstanceState.getString("updatedprogress");

			selectedInstances = savedInstanceState.getStringArrayList("selectedinstance");
			deletedInstances = savedInstanceState.getStringArrayList("deletedinstance");
			expandedGroups = savedInstanceState.getIntegerArrayList("expandedGroups");
		} else {

			// On a fresh start the search condition comes from the intent. Null becomes "" so that
			// the filters always get a string.
			condition = getIntent().getStringExtra("search_condition");
			if (condition == null) {
				condition = "";
			}
		}

		// The first load. onResume loads again right after, so a fresh start queries the database
		// twice.
		if (isJobsByProject() || isDispatchView()) {
			loadJobs();
		} else {
			loadInstances();
		}

		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver. This
		// activity itself sends the same action from updateStatusComplete.
		registerReceiver(receiver, new IntentFilter("com.renvorio.doforms.android.services.displayevent"),
				Context.RECEIVER_NOT_EXPORTED);
		// add Dashboard
		CustomLayoutUtils.INSTANCE.applyWallPaper(this);

	}

	/**
	 * Builds managed dialogs by id: 1 for the update progress, 3 for cancelling and 2 for the
	 * result. Each records its id in dialogState, is not cancelable and swallows the Search key.
	 * Any other id gives null.
	 */
	@Override
	public final Dialog onCreateDialog(int id) {
		DialogInterface.OnKeyListener keyListener = dialogKeyListener;
		switch (id) {

		case 1:
			progressDialog = new ProgressDialog(getDialogContext());
			progressDialog.setTitle(getString(R.string.update_status_dispatch));
			progressDialog.setMessage(progressMessage);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			// The dialog's Cancel button is the positive button. progressUpdate enables it only
			// while the task reports allowRetry.
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),
					cancelClickListener);
			progressDialog.setOnKeyListener(keyListener);
			dialogState = 1;
			return progressDialog;
		case 3: {
			cancelDialog = new ProgressDialog(getDialogContext());
			cancelDialog.setIndeterminate(true);
			cancelDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			cancelDialog.setCancelable(false);
			cancelDialog.setMessage(getString(R.string.cancelling));
			cancelDialog.setOnKeyListener(keyListener);
			dialogState = 3;
			return cancelDialog;
		}
		case 2:
			resultDialog = new AlertDialog.Builder(getDialogContext()).create();
			resultDialog.setTitle(getString(R.string.update_status_dispatch_result));
			String temp = "";
			// The message is chosen from the counts. For example, 3 successes and 2 failures out
			// of 5 use the mixed string with (3, 5, 2, 5). With both counts at zero the message
			// stays empty.
			if (successCount > 0 && failedCount > 0) {
				temp = getString(R.string.update_status_dispatch_uccessful_and_failed, this.successCount, this.totalCount, this.failedCount, this.totalCount);
			} else if (successCount > 0 && failedCount == 0) {
				temp = getString(R.string.uupdate_status_dispatch_all_successful, this.successCount, this.totalCount);
			} else if (successCount == 0 && failedCount > 0) {
				temp = getString(R.string.update_status_dispatch_some_failed, this.failedCount, this.totalCount);
			}
			if (!resultDetail.trim().equals("")) {
				temp = android.device.StringHelpers.newBuilder(temp, "\n").append(getString(R.string.error_details))
						.append(resultDetail).toString();
			}

			resultDialog.setMessage(temp);
			// An OK button appears only after a failure. It removes the dialog, clears the
			// selection, reloads and resets the counters, and asks a NavBarStyleMainActivity
			// parent to refresh its tabs.
			if (this.failedCount != 0) {

				DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						removeDialog(dialogState);
						DispatchListActivity.resetSelectionAndRefresh(DispatchListActivity.this);
						DispatchListActivity.this.updateCheckedItems();
						failedCount = 0;
						successCount = 0;
						resultDetail = "\n";
						if (getParent() instanceof NavBarStyleMainActivity) {
							((NavBarStyleMainActivity) getParent()).refreshAllTabs("Dispatchs");
						}
					}
				};
				resultDialog.setButton(getString(R.string.ok), quitListener);
			}
			// When the server reported deleted records, a second button deletes each record's
			// folder in the internal root and the same path under the external root. It then
			// cleans dispatch rows from the database and resets like OK does.
			if (deletedInstances.size() > 0) {
				DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						for (String path : deletedInstances) {

							Log.i("DispatchListActivity", "onClick Delete record: " + path);
							// Delete local folder
							String strFileFolder = path.substring(0, path.lastIndexOf("/"));
							FileUtils.deleteDirectory(strFileFolder);
							strFileFolder = strFileFolder.replace(StoragePaths.internalRoot,
									StoragePaths.externalRoot);
							Log.i("DispatchListActivity", android.device.StringHelpers.newBuilder("onClick deleteFolder: ", strFileFolder, ":")
									.append(FileUtils.deleteDirectory(strFileFolder)).toString());

						}

						FileDbAdapter fda = new FileDbAdapter(DispatchListActivity.this);
						fda.open();
						fda.cleanFilesByType(DispatchListActivity.this, "dispatch");

						fda.close2();

						removeDialog(dialogState);

						DispatchListActivity.resetSelectionAndRefresh(DispatchListActivity.this);
						DispatchListActivity.this.updateCheckedItems();
						failedCount = 0;
						successCount = 0;
						resultDetail = "\n";
						if (getParent() instanceof NavBarStyleMainActivity) {
							((NavBarStyleMainActivity) getParent()).refreshAllTabs("Dispatchs");
						}
					}
				};
				resultDialog.setButton2(getString(R.string.delete_without_update_status), deleteListener);
			}
			resultDialog.setCancelable(false);
			resultDialog.setOnKeyListener(keyListener);
			dialogState = 2;
			// Without failures there is no button. The dialog is removed after 1000 ms, and
			// selection, list and counters are reset then.
			if (failedCount == 0) {
				Runnable runnable = new Runnable() {
					public void run() {
						try {
							removeDialog(2);
							DispatchListActivity.resetSelectionAndRefresh(DispatchListActivity.this);
							DispatchListActivity.this.updateCheckedItems();
							failedCount = 0;
							successCount = 0;
							resultDetail = "\n";
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				new Handler().postDelayed(runnable, 1000);
			}
			return resultDialog;

		}
		return null;
	}

	/**
	 * Unregisters the receiver from onCreate. It also cancels the flat adapter's filter so that a
	 * running filter stops, then drops the record list.
	 */
	@Override
	public final void onDestroy() {

		Log.i("DispatchListActivity", "onDestroy");
		unregisterReceiver(receiver);
		// Stop filter thread
		if (listAdapter != null) {
			FormInstanceFilter ff = (FormInstanceFilter) listAdapter.getFilter();
			ff.setCancelled(true);
		}
		if (instances != null) {
			instances.clear();
			instances = null;
		}
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Under NavBarStyleMainActivity, Back is handed to the parent and consumed. Menu opens the
		// parent's menu but still reaches the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_MENU && getParent() instanceof NavBarStyleMainActivity) {
				((NavBarStyleMainActivity) getParent()).showMenu();
			}
		} else if (getParent() instanceof NavBarStyleMainActivity) {
			((NavBarStyleMainActivity) getParent()).handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles three kinds of "displayevent" broadcasts. A positive "count" reloads the whole list.
	 * "download_failed" strips the downloading marker from one record. Otherwise the record named
	 * by "itemId" is re-read from the database in place.
	 */
	public final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("DispatchListActivity", "broadcastDispatchReceiver");
			int count = intent.getIntExtra("count", 0);

			// updateStatusComplete broadcasts its success count here, so a successful rejection
			// also triggers this reload.
			if (count > 0) {
				Log.i("DispatchListActivity", "broadcastDispatchReceiver count: " + intent.getIntExtra("count", 0));
				if (isJobsByProject() || isDispatchView()) {
					loadJobs();
				} else {
					// A flat reload is skipped when the layout already holds an
					// ExpandableListView, which loadInstances cannot fill.
					if (!(findViewById(android.R.id.list) instanceof ExpandableListView)) {
						loadInstances();
					} else {
						Log.i("DispatchListActivity",
								"broadcastDispatchReceiver return due to " + String.valueOf(findViewById(
										android.R.id.list)));
						return;
					}
				}
				updateCheckedItems();
			} else if (intent.hasExtra("download_failed")) {
				String id = intent.getStringExtra("download_failed");

				android.device.StringHelpers.logDebug("broadcastDispatchReceiver KEY_DOWNLOAD_FAILED id:", id,
						"DispatchListActivity");

				// The failed record is found by rowId in the current adapter. Only the downloading
				// label is removed from its meta, and the row is redrawn.
				if (instances != null && instances.size() > 0) {
					if (isJobsByProject() || isDispatchView()) {
						List<FormInstance2> formInstances = expandableAdapter.formInstances;
						if (null != formInstances) {
							int size = formInstances.size();
							for (int i = 0; i < size; i++) {
								final FormInstance2 item = formInstances.get(i);
								if (item.rowId.equals(id)) {
									item.meta = 
											item.meta.replace(getResources().getString(R.string.downloading), "");
									expandableAdapter.notifyDataSetChanged();
									Log.i("DispatchListActivity", "broadcastDispatchReceiver Failed ShowJobsByProject update id:"
											+ id);
									break;
								}
							}
						}
					} else {

						for (int i = 0; i < listAdapter.getCount(); i++) {
							FormInstance2 item = (FormInstance2) listAdapter.getItem(i);
							if (item.rowId.equals(id)) {
								item.meta = item.meta.replace(getResources().getString(R.string.downloading), "");
								listAdapter.notifyDataSetChanged();
								Log.i("DispatchListActivity", "broadcastDispatchReceiver Failed update id:" + id);
								break;
							}
						}

					}
				}
			} else {
				String id = intent.getStringExtra("itemId");
				FormInstance2 runThing = null;
				if (isJobsByProject() || isDispatchView()) {
					List<FormInstance2> formInstances = expandableAdapter.formInstances;
					if (null != formInstances) {
						int size = formInstances.size();
						for (int i = 0; i < size; i++) {
							FormInstance2 candidate = formInstances.get(i);
							if (candidate.rowId.equals(id)) {
								runThing = candidate;
								break;
							}
						}
					}
				} else {
					int size = listAdapter.getCount();
					for (int i = 0; i < size; i++) {
						FormInstance2 candidate = (FormInstance2) listAdapter.getItem(i);
						if (candidate.rowId.equals(id)) {
							runThing = candidate;
							break;
						}
					}
				}
				if (runThing != null) {
					// The status is cleared before the database lookup, so a record id with no
					// database row is left with an empty status.
					runThing.status = "";
					FileDbAdapter fda = new FileDbAdapter(DispatchListActivity.this);
					fda.openReadOnly();
					Cursor runThingCur = null;
					try {
						runThingCur = fda.getFileRecordById(Long.valueOf(id));
						if (runThingCur != null && runThingCur.getCount() > 0) {
							// The single-row refresh reuses the flat-list column set, prepareTimes
							// and the same extraInfo and meta rules as loadInstances.
							runThing.loadFromCursor(runThingCur, new String[] { "form_name", "createdate" }, false);

							prepareTimes(runThing);
							if (viewType == 1) {
								runThing.extraInfo = getScheduledTimeString(runThing);
								runThing.meta = runThing.formName;
							} else {
								runThing.extraInfo = runThing.formName;
							}
							runThing.value = new Boolean(false);
							Log.i("DispatchListActivity", "broadcastDispatchReceiver Success update id:" + id);
							if (isJobsByProject() || isDispatchView()) {
								expandableAdapter.notifyDataSetChanged();
							} else {
								listAdapter.notifyDataSetChanged();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Close cursors.
					if (runThingCur != null && !runThingCur.isClosed()) {
						runThingCur.close();
					}
					fda.release();
				}
			}
		}

	};

	/**
	 * A tap on a flat-list row opens the record directly, without the "Received" and "Downloading"
	 * checks of itemClickListener.
	 */
	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		// get the item from the view
		FormInstance2 item = (FormInstance2) l.getItemAtPosition(position);

		openRecordNew(item);
	}

	@Override
	public final void onPause() {

		Log.i("DispatchListActivity", "onPause");

		// Removes the managed dialog recorded in dialogState, so it is rebuilt from the current
		// counters if shown again. dialogState itself is not reset.
		removeDialog(dialogState);

		super.onPause();

		if (getParent() instanceof NavBarStyleMainActivity) {
			((NavBarStyleMainActivity) getParent()).autoSelectEnabled = false;
		}
		// make sure the expanded groups are kept
		if (getIntent() != null) {
			// Expanded groups are stored in the intent because onResume reads them from there,
			// after the value from any restored Bundle.
			getIntent().putExtra("expandedGroups", expandedGroups);
		}
	}

	/**
	 * Runs after onCreate. onCreate may already have added the same ids from this Bundle, so ids
	 * are added only when missing. Counters and result text are restored here so that a recreated
	 * result dialog shows the same numbers.
	 */
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {

		Log.i("DispatchActivity", "onRestoreInstanceState");

		super.onRestoreInstanceState(savedInstanceState);

		this.totalCount = savedInstanceState.getInt("totalcount");
		this.successCount = savedInstanceState.getInt("totalcountsuccess");
		this.failedCount = savedInstanceState.getInt("totalcountfailed");
		this.dialogState = savedInstanceState.getInt("state_dialog");
		this.resultDetail = savedInstanceState.getString("result_detail");

		String[] items = savedInstanceState.getStringArray("selected_items");
		for (int i = 0; i < items.length; i++) {
			if (!this.selectedIds.contains(items[i])) {
				this.selectedIds.add(items[i]);
			}
		}
		expandedGroups = savedInstanceState.getIntegerArrayList("expandedGroups");
	}

	@Override
	public final void onResume() {
		Log.i("DispatchListActivity", "onResume");
		super.onResume();
		// The intent's "expandedGroups" extra replaces whatever was restored, because onPause and
		// onStop write it there.
		Bundle b = getIntent().getExtras();
		/* Set the Expanded Groups from last Activity Stop */
		if (b != null) {
			expandedGroups = b.getIntegerArrayList("expandedGroups");
		}
		if (uploaderTask != null) {
			uploaderTask.setListener(this);
		}


		// Every resume reloads from the database and reapplies the selection, so changes made in
		// the form entry screen show up on return.
		if (isJobsByProject() || isDispatchView()) {
			loadJobs();
		} else {
			loadInstances();
		}
		updateCheckedItems();
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		Log.i("DispatchListActivity", "onRetainNonConfigurationInstance");
		// if the task is not completed and, therefore, hasn't called
		// setListener(null), then return it so it gets restored.
		if (uploaderTask != null && uploaderTask.getStatus() != AsyncTask.Status.FINISHED) {
			return uploaderTask;
		}

		return null;
	}

	/**
	 * The Bundle keys must match those read in onCreate and onRestoreInstanceState. The selection
	 * is copied into a String array under "selected_items".
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ArrayList<String> selectedFiles = this.selectedIds;
		String[] items = new String[selectedFiles.size()];
		for (int i = 0; i < selectedFiles.size(); i++) {
			items[i] = selectedFiles.get(i);
		}
		outState.putStringArray("selected_items", items);
		outState.putBoolean("sort state", this.sortAscending);
		outState.putString("condition", this.condition);
		outState.putInt("state_dialog", this.dialogState);
		outState.putInt("totalcountfailed", failedCount);
		outState.putInt("totalcountsuccess", successCount);
		outState.putInt("totalcount", totalCount);
		outState.putString("result_detail", this.resultDetail);

		outState.putString("updatedprogress", this.progressMessage);

		outState.putStringArrayList("selectedinstance", selectedInstances);
		outState.putStringArrayList("deletedinstance", deletedInstances);
		outState.putIntegerArrayList("expandedGroups", expandedGroups);
	}

	@Override
	public final void onStop() {

		super.onStop();
		// Sticky expanded groups
		getIntent().putExtra("expandedGroups", expandedGroups);
	}

	/**
	 * -1 in either argument means there is nothing to show. The message uses totalCount rather
	 * than the total argument, so 2 of a 5-record batch reads with (2, 5). The Cancel button
	 * follows the task's allowRetry.
	 */
	@Override
	public final void progressUpdate(int progress, int total) {
		if (progress != -1 && total != -1 && progressDialog != null) {
			progressMessage = getString(R.string.updating_status_XofY, progress, totalCount);
			progressDialog.setMessage(progressMessage);
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("mInstanceUploaderTask.isCancellable: "),
					this.uploaderTask.allowRetry, "DispatchListActivity");
			progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(this.uploaderTask.allowRetry);
			progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).invalidate();
		}

	}

	/**
	 * Takes one entry per request. Index 0 holds the request string, 1 the outcome and 2 the
	 * server's detail text. "record_deleted" and "update_failed" count as failures. Any other
	 * outcome counts as a success only when the request's status field is "Rejected", so "Viewed"
	 * requests count as neither. Each entry also clears its geofences. Afterwards folders are
	 * deleted, the list reloads and the success count is broadcast.
	 */
	@Override
	public final void updateStatusComplete(ArrayList<String[]> result) {
		Log.i("DispatchListActivity", "updateStatusComplete");
		deletedInstances.clear();
		FileDbAdapter fda = null;
		Cursor cursor = null;
		try {

			// Removes the progress or cancelling dialog and detaches this activity from the
			// finished task before results are processed.
			removeDialog(dialogState);
			if (uploaderTask != null) {
				uploaderTask.setListener(null);
			}

			if (result == null) {
				finish();
			}
			int resultSize = result.size();
			fda = new FileDbAdapter(this);
			fda.open();
			String key = null;
			ArrayList<String> deleteFolderList = new ArrayList<String>();

			for (int i = 0; i < resultSize; i++) {

				// Splits the request string back into its fields.
				// "/d/r.xml::K1::Rejected::A..B::M" gives path, key, status, title and mobile key.
				// Any other field count leaves path, status and title as "".
				String[] instanceResult = result.get(i)[0].split("::");
				Log.i("DispatchListActivity", "updateStatusComplete result:" + Arrays.toString(instanceResult));
				String potentiallyDeletedRunToUpdatePath = "";
				String title = "";
				String status = "";

				if (instanceResult.length == 5) {
					Log.i("DispatchListActivity", "Start get recordkey and status in request");
					status = instanceResult[2];
					title = instanceResult[3];
					potentiallyDeletedRunToUpdatePath = instanceResult[0];
				} else {
					Log.i("DispatchListActivity", "Don't find key in response");
				}
				// A record deleted on the server is remembered for the result dialog's delete
				// button, and its localized error is appended to resultDetail.
				if (result.get(i)[1].equals("record_deleted")) {
					if (selectedInstances.contains(result.get(i)[0])) {
						selectedInstances.remove(result.get(i)[0]);
					}
					deletedInstances.add(potentiallyDeletedRunToUpdatePath);

					resultDetail += title + " " + localizeUploadError((result.get(i)[2])) + "\n";
					this.failedCount++;
				} else if (result.get(i)[1].equals("update_failed")) {
					if (selectedInstances.contains(result.get(i)[0])) {
						selectedInstances.remove(result.get(i)[0]);
					}

					resultDetail += title + " " + localizeUploadError((result.get(i)[2])) + "\n";
					this.failedCount++;
				} else if ("Rejected".equals(status)) {
					File instanceFile = new File(potentiallyDeletedRunToUpdatePath);
					if (instanceFile.exists()) {
						deleteFolderList.add(potentiallyDeletedRunToUpdatePath);
						fda.insertFile(potentiallyDeletedRunToUpdatePath, "", result.get(i)[2]);
					} else {
						//Update instance path base on key
						String recordKey = instanceResult[1];
						cursor = fda.queryFilesBySmsKey(recordKey);
						if (cursor.getCount() > 0) {
							String oldInstancePath = cursor.getString(cursor.getColumnIndex("path"));
							instanceFile = new File(oldInstancePath);
							if (instanceFile.exists()) {
								deleteFolderList.add(oldInstancePath);
								fda.insertFile(oldInstancePath, "", result.get(i)[2]);
							} else {
								fda.deleteFileBySmsKey(recordKey);
							}
							cursor.close();
						}

					}

					if (selectedInstances.contains(result.get(i)[0])) {
						selectedInstances.remove(result.get(i)[0]);
					}

					this.successCount++;
				}

				// The key field is read for every entry. An entry with fewer than two fields
				// throws here and ends in the catch below as one more failure.
				key = instanceResult[1];
				fda.deleteDispatchedGeofences(key);

				Log.i("DispatchListActivity", "Send broadcast : " + GeofenceMonitorService.GEOFENCE_CHANGED);
				// Every processed entry sends one geofence-changed broadcast.
				sendBroadcast(new Intent(GeofenceMonitorService.GEOFENCE_CHANGED));

			}

			// Delete folder
			int listSize = deleteFolderList.size();
			String strFileFolder;
			for (int i = 0; i < listSize; i++) {
				// The folder is the queued path up to its last "/". It is deleted under the
				// internal root and then under the same path moved to the external root.
				strFileFolder = deleteFolderList.get(i).substring(0, deleteFolderList.get(i).lastIndexOf("/"));
				// Delete folder
				FileUtils.deleteDirectory(strFileFolder);
				strFileFolder = strFileFolder.replace(StoragePaths.internalRoot,
						StoragePaths.externalRoot);
				Log.i("DispatchListActivity", "updateStatusComplete deleteFolder: " + strFileFolder + ":"
						+ FileUtils.deleteDirectory(strFileFolder));
			}

			fda.cleanFilesByType(this, "instance");

			// When nothing counted as success or failure, for example a lone "Viewed" update, no
			// dialog is shown and a NavBarStyleMainActivity parent only refreshes its tabs.
			if (this.failedCount == 0 && this.successCount == 0) {
				// Refresh tabs
				if (getParent() instanceof NavBarStyleMainActivity) {
					((NavBarStyleMainActivity) getParent()).refreshAllTabs("Dispatchs");
				}
			} else {
				showDialog(2);
			}

			if (isJobsByProject() || isDispatchView()) {
				loadJobs();
			} else {
				loadInstances();

			}
			updateCheckedItems();
			updateButtons();
			Intent i = new Intent("com.renvorio.doforms.android.services.displayevent");
			i.putExtra("count", Integer.valueOf(successCount));
			sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
			this.failedCount++;
			showDialog(2);

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (fda != null) {
				fda.close2();
			}
		}

	}

	/**
	 * Attempts to localize an upload error.
	 * 
	 * @param errorText
	 *            the English, developer-friendly description of the upload failure
	 * @return a user-friendly, localized description of the upload failure
	 */
	public final String localizeUploadError(String errorText) {
		String localizedErrorText = errorText;
		if (localizedErrorText.contains("Sent failed")) {
			localizedErrorText = getString(R.string.upload_sending_sent_failed);
		} else if (localizedErrorText.contains("Form is not the current version.")) {
			localizedErrorText = getString(R.string.upload_sending_not_current_version);
		} else if (localizedErrorText.contains("no Internet connection")) {
			localizedErrorText = getString(R.string.upload_sending_no_internet_connection);
		} else if (localizedErrorText.contains("Mobile unit unavailable")) {
			localizedErrorText = getString(R.string.upload_sending_mobile_unit_unavailable);
		} else if (localizedErrorText.contains("Record has been deleted in server")) {
			localizedErrorText = getString(R.string.upload_sending_record_deleted_in_server);
		}

		return localizedErrorText;
	}

	/**
	 * Replaces everything from the last dot with ".xmlorg", so "/f/rec.xml" becomes
	 * "/f/rec.xmlorg". A path with no dot makes substring throw StringIndexOutOfBoundsException.
	 */
	public static String toFormPath(String instancePath) {
		String formPath = instancePath.substring(0, instancePath.lastIndexOf("."));
		return android.device.StringHelpers.suffixed(formPath, ".xmlorg");
	}

	// open record with view flag
	public final void openRecordNew(FormInstance2 item) {

		Log.i("DispatchListActivity", "openRecordNew item:" + item);
		if (!FileUtils.isExternalStorageMounted()) {
			this.showToast(this.getString(R.string.sd_card_is_not_available));
		} else if (!FileUtils.isSdCardSpaceAvailable()) {
			this.showToast(this.getString(R.string.sdcard_full, 10));
		} else {
			FileDbAdapter fda = null;
			Cursor cur = null;
			fda = new FileDbAdapter(this);
			try {
				fda.open();
				cur = fda.getFileById(Long.valueOf(item.rowId));
				if (cur != null && !cur.getString(cur.getColumnIndex("status")).equals("dispatch_viewed")) {
					openAndMarkViewed(fda, item);
					// The finally blocks close the cursor and the database adapter only after
					// openAndMarkViewed returns, so that method must finish its database use
					// before returning.
					return; // it opens the record itself
				}
			} finally {
				try {
					if (cur != null) {
						cur.close();
					}
				} finally {
					fda.close2();
				}
			}

			String action = AppUtils.getFormEntryAction(DispatchListActivity.this);
			Intent intent = new Intent(action);
			// The same extras are built in openAndMarkViewed and OpenRecordClickListener, so all
			// three must change together.
			intent.putExtra("formpath", toFormPath(item.path));
			intent.putExtra("instancepath", item.path);
			intent.putExtra("project_id", item.projectId);
			intent.putExtra("project_name", item.projectName);
			intent.putExtra("form_id", item.formId);
			intent.putExtra("form_name", item.formName);
			intent.putExtra("form_key", item.formKey);
			intent.putExtra("_id", item.rowId);
			startActivity(intent);
		}
	}

	/**
	 * Sends a single "Viewed" status request through a new UpdateDispatchStatusTask, marks the
	 * local file as "dispatch_viewed" and opens the record. The caller's FileDbAdapter must be
	 * open, because it is used here synchronously.
	 */
	public final void openAndMarkViewed(FileDbAdapter fda, FormInstance2 item) {
		// mark form completed, update form status to viewed and send update status file to server
		uploaderTask = new UpdateDispatchStatusTask();
		AppUtils.setBusy(this, true);
		uploaderTask.setListener(this);

		String mobileKey = "";
		String path = item.path;
		File xmlFile = new File(path);
		DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations where the parser supports it
			DBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder DB = null;
		Document doc = null;
		try {
			DB = DBF.newDocumentBuilder();
			doc = DB.parse(xmlFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The mobile key comes from the text of the first "mobilekey" element. When parsing fails
		// or that text is empty, the device's own key is used.
		if (doc != null) {
			Node element = doc.getElementsByTagName("mobilekey").item(0);
			if (element.getChildNodes().getLength() > 0) {
				mobileKey = element.getChildNodes().item(0).getNodeValue();
			}
		}
		if (mobileKey == null || mobileKey.equals("")) {
			mobileKey = AppUtils.getMobileKey(this);
		}
		Log.i("DispatchListActivity", "openRecord mobileKey:" + mobileKey);
		String[] recordPath = new String[1];

		recordPath[0] = item.path + "::" + item.smsKey + "::Viewed::" + item.formName.replace("::", "..") + "::"
				+ mobileKey;

		uploaderTask.formName = item.formName;
		// The request is sent before the local status changes, so it is already running even if
		// marking the file fails below.
		uploaderTask.execute(recordPath);

		try {
			// change form status to viewed
			fda.insertDispatchStatusFile(item.path, "dispatch_viewed");
		} catch (Exception e) {
			e.printStackTrace();
			// retry once after a short delay
			if (e instanceof FileNotFoundException) {
				try {
					Thread.sleep(500);
					fda.insertDispatchStatusFile(item.path, "dispatch_viewed");
				} catch (Exception e2) {
					AlertDialog errorDialog = new AlertDialog.Builder(DispatchListActivity.this).create();
					errorDialog.setMessage(getString(R.string.load_error, item.formName));
					errorDialog.setCancelable(false);
					errorDialog.setButton(getString(R.string.ok), dismissListener);
					errorDialog.show();
					return;
				}
			}
		}
		String action = AppUtils.getFormEntryAction(DispatchListActivity.this);
		Intent intent = new Intent(action);
		intent.putExtra("formpath", toFormPath(item.path));
		intent.putExtra("instancepath", item.path);
		intent.putExtra("project_id", item.projectId);
		intent.putExtra("project_name", item.projectName);
		intent.putExtra("form_id", item.formId);
		intent.putExtra("form_name", item.formName);
		intent.putExtra("form_key", item.formKey);
		intent.putExtra("_id", item.rowId);

		startActivity(intent);

	}

	/**
	 * Cancels the task only while it reports allowRetry, but always replaces the progress dialog
	 * with the cancelling one. That dialog stays until a later removeDialog(dialogState), as in
	 * updateStatusComplete or onPause.
	 */
	public final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int i) {
			// cancel only while the task allows it
			if (uploaderTask.allowRetry) {
				uploaderTask.cancel(true);
			}
			removeDialog(1);
			showDialog(3);
		}
	};

	public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView view, int currentFirstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Keeps the latest first visible row, so that the next rebuild can scroll back to it.
			DispatchListActivity.this.firstVisibleItem = currentFirstVisibleItem;
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(DispatchListActivity.this.firstVisibleItem, "DispatchListActivity",
					new StringBuilder("onScroll currentFirstVisibleItem: "));
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	/**
	 * Clears the selection and reloads whichever list the current mode uses. Callers then run
	 * updateCheckedItems to reset check marks and buttons.
	 */
	public static void resetSelectionAndRefresh(DispatchListActivity activity) {
		activity.selectedIds.clear();
		if (activity.isJobsByProject() || activity.isDispatchView()) {
			activity.loadJobs();
		} else {
			activity.loadInstances();
		}
	}

    /**
     * Dialog click handler that dismisses its dialog and opens the given record in form entry,
     * with the same extras as openRecordNew. It holds the activity and the item it was built with.
     */
    static class OpenRecordClickListener implements DialogInterface.OnClickListener {
    	final DispatchListActivity activity;
    	final FormInstance2 item;

    	public OpenRecordClickListener(DispatchListActivity activity, FormInstance2 item) {
    		this.activity = activity;
    		this.item = item;
    	}

    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		dialog.dismiss();
    		String formEntryAction = AppUtils.getFormEntryAction(activity);
    		Intent intent = new Intent(formEntryAction);
    		intent.putExtra("formpath", DispatchListActivity.toFormPath(item.path));
    		intent.putExtra("instancepath", item.path);
    		intent.putExtra("project_id", item.projectId);
    		intent.putExtra("project_name", item.projectName);
    		intent.putExtra("form_id", item.formId);
    		intent.putExtra("form_name", item.formName);
    		intent.putExtra("form_key", item.formKey);
    		intent.putExtra("_id", item.rowId);
    		activity.startActivity(intent);
    	}
    }
}
