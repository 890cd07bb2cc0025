package com.renvorio.doforms.android.activities.signup;

import androidx.viewpager.widget.ViewPager;

import com.renvorio.doforms.android.adapters.FragmentListPagerAdapter;
import com.renvorio.doforms.android.fragments.SignupBaseFragment;

class SignupProcessActivity$1 implements ViewPager.OnPageChangeListener {
    final SignupProcessActivity activity;

    public SignupProcessActivity$1(SignupProcessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Runs on every scroll callback, so the keyboard closes as soon as a swipe starts.
        activity.hideKeyboard();
    }

    /**
     * Tells the newly selected page which page was current before, or null on the first selection
     * (currentPage still -1). Then it records the new position.
     */
    @Override
    public void onPageSelected(int position) {
        FragmentListPagerAdapter adapter = (FragmentListPagerAdapter) activity.pager.getAdapter();
        SignupBaseFragment current = (SignupBaseFragment) adapter.fragments.get(position);
        int previous = activity.currentPage;
        current.onPageSelected(previous == -1 || previous >= adapter.fragments.size() ? null : (SignupBaseFragment) adapter.fragments.get(previous));
        activity.currentPage = position;
    }
}
