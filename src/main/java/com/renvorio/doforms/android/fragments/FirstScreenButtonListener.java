/*
 * Handles clicks for the first signup screen, with the index given at construction choosing the
 * action. Indexes 0 and 1 step the slide show forward and back, 2 and 3 open the free-trial and
 * sign-in pages, and any other index opens a learn-more page that leads back to the same fragment.
 * A slide step cancels the pending auto-advance runnable, moves selectedSlide, redraws through
 * changeSlide and posts the runnable again 10 seconds out, so a manual step restarts the timer.
 */
package com.renvorio.doforms.android.fragments;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;

public final class FirstScreenButtonListener implements View.OnClickListener {
    /**
     * FirstScreenFragment creates listeners with indexes 0 to 4.
     */
    public final int index;

    public final FirstScreenFragment fragment;

    public FirstScreenButtonListener(FirstScreenFragment firstScreenFragment,int i) {
        this.index = i;
        this.fragment = firstScreenFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FirstScreenFragment firstScreenFragment = fragment;
        int i = this.index;
        switch (i) {
            case 0:
                Log.i("x", "onClick Next");
                // lastSlide is set by changeSlide from the dot count, so on the last slide a Next
                // press changes nothing and leaves the running timer alone.
                if (firstScreenFragment.selectedSlide < firstScreenFragment.lastSlide) {
                    Handler handler = firstScreenFragment.handler;
                    // Removing before reposting keeps a single pending runnable; without it each
                    // press would add another timer.
                    handler.removeCallbacks(firstScreenFragment.slideRunnable);
                    firstScreenFragment.selectedSlide++;
                    firstScreenFragment.changeSlide();
                    handler.postDelayed(firstScreenFragment.slideRunnable, 10000L);
                    return;
                }
                return;
            case 1:
                Log.i("x", "onClick Prev");
                if (firstScreenFragment.selectedSlide > 0) {
                    Handler handler2 = firstScreenFragment.handler;
                    handler2.removeCallbacks(firstScreenFragment.slideRunnable);
                    firstScreenFragment.selectedSlide--;
                    firstScreenFragment.changeSlide();
                    handler2.postDelayed(firstScreenFragment.slideRunnable, 10000L);
                    return;
                }
                return;
            case 2:
                Log.i("x", "onClick START TRIAL");
                firstScreenFragment.processActivity.showPage(new SignupFreeTrialFragment(firstScreenFragment));
                return;
            case 3:
                Log.i("x", "onClick SIGN-IN");
                firstScreenFragment.processActivity.showPage(new SignInAction(firstScreenFragment));
                return;
            default:
                Log.i("x", "onClick LEARN MORE");
                SignupProcessActivity fragmentRouterInstance = firstScreenFragment.processActivity;
                // The learn-more page gets its own handler, slide indexes starting at 0, and the
                // first screen as the fragment it goes to next.
                LearnMoreFragment learnMoreFragment = new LearnMoreFragment(4);
                learnMoreFragment.handler = new Handler();
                learnMoreFragment.selectedSlide = 0;
                learnMoreFragment.lastSlide = 0;
                learnMoreFragment.nextFragment = firstScreenFragment;
                fragmentRouterInstance.showPage(learnMoreFragment);
                return;
        }
    }
}
