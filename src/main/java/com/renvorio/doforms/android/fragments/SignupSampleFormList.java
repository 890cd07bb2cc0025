/*
 * Shows the step-2 sample-form grid with no forward button. The number of grid columns comes from
 * CustomLayoutUtils, and project headers span the full width. The list is reloaded from
 * FileDbAdapter on every resume, with the hub banner added when AppUtils.isHubTruckApp reports
 * true. When this page is shown again after a later step, onShowed removes that later page from
 * the process activity.
 */
package com.renvorio.doforms.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

public class SignupSampleFormList extends SignupBaseFragment
{
	private RecyclerView mRecyclerView;

	public SignupSampleFormList() {
		super(2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.signup_sample_form_list, container, false);
		// The next button is hidden because this page offers no forward action.
		layout.findViewById(R.id.next).setVisibility(View.GONE);

		mRecyclerView = layout.findViewById(R.id.recycler_view);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onShowed(SignupBaseFragment previous) {
		super.onShowed(previous);
		if (previous != null) {
			if (previous.mSignupStep > mSignupStep) {
				processActivity.removePage(previous);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		loadSampleFormList();
		if (AppUtils.getInstance().isHubTruckApp(getContext())) {
			setHubBanner();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadSampleFormList() {
		Log.d(logTag, "loadSampleFormList: START");
		int rowRes = R.layout.form_grid_cell3;
		// Used both as the grid's span count and as the width of a header row. GridLayoutManager
		// throws for a count below 1, and that throw lands in the catch below.
		int columns = CustomLayoutUtils.getInstance().getFormListColumnCount(getContext());
		String projectName = getContext().getString(R.string.nav_bar_main_project);

		mRecyclerView.setPadding(10, 10, 10, 10);

		FileDbAdapter dbAdapter = new FileDbAdapter(getContext());
		Cursor cursor = null;
		// Any failure is printed and skipped, leaving the grid as it was.
		try {
			dbAdapter.openReadOnly();
			cursor = dbAdapter.fetchProjectsByProjectName(projectName);

			ProjectFormChooserAdapter projectFormAdapter
					= new ProjectFormChooserAdapter(
							getContext(), cursor, rowRes, false, false);
			projectFormAdapter.isFrameView = true;
			projectFormAdapter.projectTextColor
					= CustomLayoutUtils.getInstance().getFormListProjectTextColor(getContext(), R.color.form_list_project_text_color);
			projectFormAdapter.projectDividerColor
					= CustomLayoutUtils.getInstance().getFormListProjectDividerColor(getContext(), R.color.form_list_project_divider_color);
			projectFormAdapter.projectDividerHeight
					= CustomLayoutUtils.getInstance().getFormListProjectDividerThickness(getContext(), R.integer.form_list_project_divider_thickness);


			GridLayoutManager manager = new GridLayoutManager(getContext(), columns);

			// A header takes a whole row of columns cells; each form takes a single cell.
			manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					if (projectFormAdapter.isHeader(position)) {
						return columns; //span
					} else {
						return 1; //normal grid size
					}
				}
			});
			mRecyclerView.setVisibility(View.VISIBLE);
			mRecyclerView.setLayoutManager(manager);
			mRecyclerView.setAdapter(projectFormAdapter);

			mRecyclerView.setFocusable(true);
			mRecyclerView.setFocusableInTouchMode(true);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// The nested finally closes the database even if closing the cursor throws.
			try {
				if (cursor != null && !cursor.isClosed()) {
					Log.d(logTag, "loadSampleFormList: Closing Cursor");
					cursor.close();
				}

			} finally {
				Log.d(logTag, "loadSampleFormList: Closing DB");
				dbAdapter.close2();
			}

		}
		Log.d(logTag, "loadSampleFormList: END");
	}

}
