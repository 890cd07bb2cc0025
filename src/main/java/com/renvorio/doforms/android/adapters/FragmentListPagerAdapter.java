package com.renvorio.doforms.android.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The page count is the size of fragments. fragmentManager and manager hold the same object.
 */
public final class FragmentListPagerAdapter extends androidx.viewpager.widget.a {
    // Fields
    public ViewGroup container;
    public androidx.fragment.app.a currentTransaction = null;
    public Fragment currentFragment = null;
    public final androidx.fragment.app.i fragmentManager;
    public final ArrayList fragments;
    public final androidx.fragment.app.i manager;

    // Constructor
    public FragmentListPagerAdapter(androidx.fragment.app.i fragmentManager) {
        this.fragmentManager = fragmentManager;
        fragments = new ArrayList();
        manager = fragmentManager;
    }

    // Methods
    @Override
    public final void a(Object obj) {
        Fragment fragment = (Fragment) obj;
        // Creates the transaction on first use and reuses it until b() clears it.
        if (currentTransaction == null) {
            androidx.fragment.app.j_2 managerImpl = (androidx.fragment.app.j_2) this.fragmentManager;
            currentTransaction = new androidx.fragment.app.a(managerImpl);
        }
        currentTransaction.e(fragment);
        // Stops currentFragment from pointing at the fragment passed in.
        if (fragment == currentFragment) {
            currentFragment = null;
        }
    }

    // Executes the pending transaction synchronously, then drops it
    @Override
    public final void b() {
        androidx.fragment.app.a transaction = this.currentTransaction;
        if (transaction != null) {
            if (transaction.h) {
                throw new IllegalStateException("This transaction is already being added to the back stack");
            }
            androidx.fragment.app.j_2 managerImpl = transaction.q;
            // When A is null or H is set, nothing runs, but the transaction is still dropped
            // below.
            if (managerImpl.A != null && !managerImpl.H) {
                managerImpl.J();
                transaction.generateOps(managerImpl.J, managerImpl.K);
                managerImpl.f = true;
                try {
                    // If a0 throws, h() still runs, but the exception leaves currentTransaction
                    // set.
                    managerImpl.a0(managerImpl.J, managerImpl.K);
                } finally {
                    managerImpl.h();
                }
                managerImpl.i0();
                managerImpl.G();
                // Strips null values from map j.
                managerImpl.j.values().removeAll(Collections.singleton(null));
            }
            this.currentTransaction = null;
        }
    }

    @Override
    public final int c() {
        return fragments.size();
    }

    @Override
    public final void e(ViewGroup container) {
        // -1 is View.NO_ID, so the container must have an id.
        if (container.getId() == -1) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }
}
