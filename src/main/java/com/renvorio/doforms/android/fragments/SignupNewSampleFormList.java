/*
 * Shows the step-2 signup page, which lists the sample forms of one project in a three-column grid
 * and has two footer buttons: one opens the free-trial page and one returns to the fragment that
 * opened this page. setupLayout runs once from onCreateView; it wires the buttons and sets their
 * width from the window size. Each onResume reloads the list from the local forms database through
 * FileDbAdapter. When AppUtils.isHubTruckApp reports true, onResume also shows the hub banner. The
 * caller passed to the constructor is kept so that both buttons can route back to it.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

public class SignupNewSampleFormList extends SignupBaseFragment implements View.OnClickListener
{
	private final static String TAG = "SignupNewSampleFormList";

	private RecyclerView mRecyclerView;

	/**
	 * Fragment shown again by the back button, and handed on to the free-trial page so its own
	 * back path can reach the same origin.
	 */
	SignupBaseFragment callingSignupBaseFragment;

	/**
	 * Step number 2 is passed to the base class, which uses it to order the signup pages.
	 */
	public SignupNewSampleFormList(SignupBaseFragment callingSignupBaseFragment) {
		//Signup Step 2
		super(2);
		this.callingSignupBaseFragment = callingSignupBaseFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.signup_new_sample_form_list, container, false);

		setupLayout(layout);

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the adapter and grid manager are rebuilt each time the page
		// comes back into view.
		loadSampleFormList();
		if (AppUtils.getInstance().isHubTruckApp(getContext())) {
			setHubBanner();
		}
	}

	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick: "+view.getId());
		// Buttons are matched by id against the fields that setupLayout fills, so this relies on
		// onCreateView having run first.
		if (view.getId() == startTrialBtn.getId()) {
			Log.i(TAG, "onClick startTrialBtn");
			showPage(new SignupFreeTrialFragment(callingSignupBaseFragment));

			return;
		}

		if (view.getId() == backToHomeBtn.getId()) {
			Log.i(TAG, "onClick backToHomeBtn");
			showPage(callingSignupBaseFragment);
			return;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Filled by setupLayout and left null when the layout has no view with the matching id.
	 */
	private Button backToHomeBtn;
	private Button startTrialBtn;
	private void setupLayout(View layout) {
		mRecyclerView = layout.findViewById(R.id.recycler_view);

		backToHomeBtn = layout.findViewById(R.id.workforce_footer_button_3);
		startTrialBtn = layout.findViewById(R.id.workforce_footer_button_1);
		LinearLayout footerMidBtn = layout.findViewById(R.id.footer_buttons_2);
		// The middle footer cell wraps its content, so it takes no width from the two half-window
		// buttons beside it.
		if (footerMidBtn != null) {
			((LinearLayout.LayoutParams) footerMidBtn.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		// Computed once, then applied to each footer button that is present.
		int buttonWidth = getFooterButtonWidth();

		if (backToHomeBtn != null) {
			backToHomeBtn.setOnClickListener(this);
			backToHomeBtn.setWidth(buttonWidth);
		}

		if (startTrialBtn != null) {
			startTrialBtn.setText(getString(R.string.start_trial));
			startTrialBtn.setOnClickListener(this);
			startTrialBtn.setWidth(buttonWidth);
		}

		// The skip button is hidden, leaving only start-trial and back-to-home.
		Button skipBtn = layout.findViewById(R.id.workforce_footer_button_2);
		if (skipBtn != null) {
			skipBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns half the usable window width in pixels. On API 30 and later, the left and right
	 * system-bar insets are subtracted from the window bounds first, whether or not the bars are
	 * visible: bounds 1080 with insets 126 and 0 give (1080 - 126) / 2 = 477. Older versions halve
	 * the display width with no inset step. requireActivity throws if the fragment is not
	 * attached.
	 */
	private int getFooterButtonWidth() {
		Activity activity = requireActivity();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
			Insets insets = windowMetrics.getWindowInsets()
					.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			int insetsWidth = insets.left+insets.right;
			int windowWidth = windowMetrics.getBounds().width();
			int footerBtnWidth = (windowWidth-insetsWidth)/2;

			return footerBtnWidth;

		} else {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int footerBtnWidth = displayMetrics.widthPixels/2;

			return footerBtnWidth;
		}
	}

	private void loadSampleFormList() {
		Log.d(TAG, "loadSampleFormList: START");
		int rowRes = R.layout.sample_form_list_item;
		// Only forms of the project whose name comes from this string resource are fetched.
		String projectName = getContext().getString(R.string.nav_bar_main_project);

		// These padding values are raw pixels, not density-scaled.
		mRecyclerView.setPadding(10, 10, 10, 10);

		FileDbAdapter dbAdapter = new FileDbAdapter(getContext());
		Cursor cursor = null;
		// Any failure while opening, querying or binding is printed and skipped, so the grid keeps
		// whatever it showed before.
		try {
			dbAdapter.openReadOnly();
			cursor = dbAdapter.fetchProjectsByProjectName(projectName);

			ProjectFormChooserAdapter projectFormAdapter
					= new ProjectFormChooserAdapter(
							getContext(), cursor, rowRes, false, false);
			// The adapter is configured before it is attached to the RecyclerView.
			projectFormAdapter.isFrameView = true;
			projectFormAdapter.projectTextColor
					= CustomLayoutUtils.getInstance().getFormListProjectTextColor(getContext(), R.color.form_list_project_text_color);
			projectFormAdapter.projectDividerColor
					= CustomLayoutUtils.getInstance().getFormListProjectDividerColor(getContext(), R.color.form_list_project_divider_color);
			projectFormAdapter.projectDividerHeight
					= CustomLayoutUtils.getInstance().getFormListProjectDividerThickness(getContext(), R.integer.form_list_project_divider_thickness);

			int columns = 3;
			GridLayoutManager manager = new GridLayoutManager(getContext(), columns);

			// A header row spans all three columns, so each project header sits on its own row,
			// while each form takes a single cell.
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
			// The nested finally makes close2 run even if closing the cursor throws.
			try {
				if (cursor != null && !cursor.isClosed()) {
					Log.d(TAG, "loadSampleFormList: Closing Cursor");
					cursor.close();
				}

			} finally {
				Log.d(TAG, "loadSampleFormList: Closing DB");
				// Runs whether or not openReadOnly succeeded.
				dbAdapter.close2();
			}

		}
		Log.d(TAG, "loadSampleFormList: END");
	}
}
