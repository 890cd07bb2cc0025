/*
 * Lists sample forms on a signup page. On each resume it opens the form database read-only,
 * fetches the projects named by a localized string and shows them in a three-column grid where
 * project headers fill a whole row. The cursor and database are closed in nested finally blocks
 * whether or not the load succeeds. Footer button 1 starts the free trial and footer button 3
 * returns to the home fragment given to the constructor; both get half the usable width, and
 * footer button 2 is hidden.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

public final class SampleFormListFragment extends SignupBaseFragment implements View.OnClickListener {
    public RecyclerView recyclerView;

    public Button startTrialButton;
    /**
     * Both the trial page and the back button lead from here to this same home fragment.
     */
    public final SignupBaseFragment homeFragment;

    public Button backToHomeButton;

    public SampleFormListFragment(SignupBaseFragment homeFragment) {
        super(2);
        this.homeFragment = homeFragment;
    }

    @Override
    public final void onClick(View view) {
        Log.d("y", "onClick: " + view.getId());
        // Buttons are matched by id, and only the two footer buttons wired in onCreateView reach
        // this method.
        if (view.getId() == this.startTrialButton.getId()) {
            Log.i("y", "onClick startTrialBtn");
            SignupFreeTrialFragment signupFreeTrialFragment = new SignupFreeTrialFragment(this.homeFragment);
            navigateTo(signupFreeTrialFragment);
            return;
        }
        if (view.getId() == this.backToHomeButton.getId()) {
            Log.i("y", "onClick backToHomeBtn");
            navigateTo(this.homeFragment);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.signup_new_sample_form_list, viewGroup, false);
        this.recyclerView = view.findViewById(R.id.recycler_view);

        this.backToHomeButton = view.findViewById(R.id.workforce_footer_button_3);
        this.startTrialButton = view.findViewById(R.id.workforce_footer_button_1);

        LinearLayout footerButtons2 = view.findViewById(R.id.footer_buttons_2);
        if (footerButtons2 != null) {
            ((LinearLayout.LayoutParams) footerButtons2.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        Activity activity = requireActivity();
        int width;
        // From API 30 the width is the window bounds less the system-bar insets on each side;
        // older versions use the display width. A 1080 px window with no side insets gives 540 px
        // per button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics currentWindowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insetsIgnoringVisibility = currentWindowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = (currentWindowMetrics.getBounds().width() - insetsIgnoringVisibility.left - insetsIgnoringVisibility.right) / 2;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels / 2;
        }
        View view2 = this.backToHomeButton;
        if (view2 != null) {
            view2.setOnClickListener(this);
            this.backToHomeButton.setWidth(width);
        }
        TextView textView = this.startTrialButton;
        if (textView != null) {
            textView.setText(getString(R.string.start_trial));
            this.startTrialButton.setOnClickListener(this);
            this.startTrialButton.setWidth(width);
        }
        Button footerButton2 = view.findViewById(R.id.workforce_footer_button_2);
        if (footerButton2 != null) {

            footerButton2.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();

        Log.d("y", "loadSampleFormList: START");
        Context context = getContext();
        int i = R.layout.sample_form_list_item;
        // The project name comes from a string resource, so the query follows the app's current
        // locale.
        String string = context.getString(R.string.nav_bar_main_project);
        this.recyclerView.setPadding(10, 10, 10, 10);
        FileDbAdapter fileDbAdapter = new FileDbAdapter(getContext());
        Cursor cursor = null;
        try {
            // Opened read-only; close2 sits in an inner finally so it runs even if closing the
            // cursor throws.
            fileDbAdapter.openReadOnly();
            cursor = fileDbAdapter.fetchProjectsByProjectName(string);

            ProjectFormChooserAdapter projectFormChooserAdapter = new ProjectFormChooserAdapter(context, cursor, i, false, false);
            projectFormChooserAdapter.gridMode = true;
            projectFormChooserAdapter.headerTextColor = CustomLayoutUtils.INSTANCE.getFormListTextColor(context, R.color.form_list_project_text_color);
            projectFormChooserAdapter.headerDividerColor = CustomLayoutUtils.INSTANCE.getFormListDividerColor(context, R.color.form_list_project_divider_color);
            projectFormChooserAdapter.headerDividerHeight = CustomLayoutUtils.INSTANCE.getFormListDividerThickness(context, R.integer.form_list_project_divider_thickness);
            // Three spans per row. Per-item span sizes are given by HeaderSpanLookup
            // using the adapter.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
            // The span lookup reads header positions from the same adapter the list is given
            // below.
            gridLayoutManager.setSpanSizeLookup(new HeaderSpanLookup(projectFormChooserAdapter));
            this.recyclerView.setVisibility(View.VISIBLE);
            this.recyclerView.setLayoutManager(gridLayoutManager);
            this.recyclerView.setAdapter(projectFormChooserAdapter);
            this.recyclerView.setFocusable(true);
            this.recyclerView.setFocusableInTouchMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The cursor is null when opening or fetching failed, and is closed only if it is
                // still open.
                if (cursor != null && !cursor.isClosed()) {
                    Log.d("y", "loadSampleFormList: Closing Cursor");
                    cursor.close();
                }
            } finally {
                Log.d("y", "loadSampleFormList: Closing DB");
                fileDbAdapter.close2();
            }
        }
        Log.d("y", "loadSampleFormList: END");
        // Runs after the load attempt whether it succeeded or not: the Hubtruck app shows its
        // header banner over the list.
        if (AppUtils.isHubTruckApp(getContext())) {
            loadHeaderBanner();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /** A project header takes the whole row of three spans, a form one span. */
    static final class HeaderSpanLookup extends androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup {
        private final com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter adapter;

        HeaderSpanLookup(com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getSpanSize(int position) {
            // The 3 must match the span count given to GridLayoutManager in onResume: a header at
            // 0 followed by four forms gives a header row, then rows of three and one.
            return adapter.isHeaderAt(position) ? 3 : 1;
        }
    }
}
