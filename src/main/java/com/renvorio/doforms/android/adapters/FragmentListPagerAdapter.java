/*
 * Shows a list of fragments as ViewPager pages, keeping a fragment attached while its page is in
 * range and detaching it, not removing it, when the page scrolls away. The pager calls
 * startUpdate, then any instantiateItem and destroyItem calls, which all queue into one shared
 * FragmentTransaction, then finishUpdate, which commits that batch at once. setPrimaryItem tracks
 * the front fragment so only it shows its options menu, and getItemPosition drops pages whose
 * fragment is no longer in the list.
 */
package com.renvorio.doforms.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public final class FragmentListPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    // Fields
    public ViewGroup container;
    /**
     * Pending batch of attach, add and detach operations; null when no batch is open.
     */
    public FragmentTransaction currentTransaction = null;
    /**
     * Fragment whose options menu is visible; null until a page becomes primary, and again after
     * that page is destroyed.
     */
    public Fragment currentFragment = null;
    public final FragmentManager fragmentManager;
    /**
     * Page order: the element at index i is the fragment for position i, and its size is the page
     * count.
     */
    public final ArrayList fragments;
    public final FragmentManager manager;

    // Constructor
    public FragmentListPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        fragments = new ArrayList();
        manager = fragmentManager;
    }

    // Methods
    /** Adds the page's fragment to the pager, or attaches it again when it was detached. */
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Reuses a transaction left open by an earlier call in the same update pass, so all page
        // changes commit together in finishUpdate.
        if (currentTransaction == null) {
            currentTransaction = this.fragmentManager.beginTransaction();
        }
        Fragment fragment = (Fragment) fragments.get(position);
        if (fragment.isAdded() || fragment.isDetached()) {
            currentTransaction.attach(fragment);
        } else {
            currentTransaction.add(container.getId(), fragment);
        }
        // Pages built off-screen start with their menu hidden, and setPrimaryItem turns it on for
        // the one in front.
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
        }
        return fragment;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object obj) {
        Fragment fragment = (Fragment) obj;
        // Creates the transaction on first use and reuses it until finishUpdate clears it.
        if (currentTransaction == null) {
            currentTransaction = this.fragmentManager.beginTransaction();
        }
        currentTransaction.detach(fragment);
        // Forgetting the detached fragment means that if it later becomes primary again,
        // setPrimaryItem treats it as new and shows its menu.
        if (fragment == currentFragment) {
            currentFragment = null;
        }
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object obj) {
        Fragment fragment = (Fragment) obj;
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
            }
            fragment.setMenuVisibility(true);
            currentFragment = fragment;
        }
    }

    // Executes the pending transaction synchronously, then drops it
    @Override
    public final void finishUpdate(ViewGroup container) {
        FragmentTransaction transaction = this.currentTransaction;
        if (transaction != null) {
            // With a destroyed manager the commit is skipped, but the transaction is still dropped
            // so the next pass begins a new one.
            if (!this.fragmentManager.isDestroyed()) {
                transaction.commitNowAllowingStateLoss();
            }
            this.currentTransaction = null;
        }
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }

    /** A page whose fragment left the list is dropped from the pager. */
    @Override
    public final int getItemPosition(Object obj) {
        int index = fragments.indexOf(obj);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj) {
        return ((Fragment) obj).getView() == view;
    }

    @Override
    public final void startUpdate(ViewGroup container) {
        // View.NO_ID is -1; add() places fragments by the container's id, so a pager without an id
        // cannot host them.
        if (container.getId() == -1) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }
}
