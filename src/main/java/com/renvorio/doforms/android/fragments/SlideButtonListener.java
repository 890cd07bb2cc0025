/*
 * Handles every LearnMoreFragment button, with actionIndex choosing the action: 0 opens sample
 * forms, 1 and 2 step back and forward through the slides, 3 opens the demo page in a browser, and
 * any other value goes back to home. The arrow actions share the fragment's handler and
 * slideRunnable with AutoSlideRunnable, and each tap restarts its 10-second wait.
 */
package com.renvorio.doforms.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

public final class SlideButtonListener implements View.OnClickListener {
  public final int actionIndex;
  public final LearnMoreFragment fragment;

  public SlideButtonListener(LearnMoreFragment learnMoreFragment,
                             int actionIndex) {
    this.actionIndex = actionIndex;
    this.fragment = learnMoreFragment;
  }

  @Override
  public void onClick(View view) {
    Handler autoSlideEveryObj;
    Intent intent;
    switch (actionIndex) {
      case 0:
        final LearnMoreFragment learnMoreFragment = fragment;
        Log.i("u", "onClick sampleFormsBtn");
        // Signed-up users go straight to the sample list. Others first get a sample account from
        // SampleAccountTask, whose sign-in returns to LearnMoreFragment.onActivityResult.
        if (AppUtils.isSignedUp(learnMoreFragment.processActivity)) {
          learnMoreFragment.navigateTo(
            new SampleFormListFragment(learnMoreFragment.nextFragment));
        } else {
          synchronized (learnMoreFragment) {
            new LearnMoreFragment.SampleAccountTask(learnMoreFragment).execute();
          }
        }
        break;
      case 1:
        final LearnMoreFragment learnMoreFragment2 = fragment;
        Log.i("u", "onClick leftBtn");
        // At slide 0 the tap does nothing; the left arrow is hidden there too.
        if (learnMoreFragment2.selectedSlide > 0) {
          autoSlideEveryObj = learnMoreFragment2.handler;
          // Removing the pending step before the change restarts the count: a tap 7 seconds after
          // the last step puts the next auto step 10 seconds after the tap, not 3.
          autoSlideEveryObj.removeCallbacks(
            learnMoreFragment2.slideRunnable);
          learnMoreFragment2.selectedSlide--;
          learnMoreFragment2.changeSlide();
          autoSlideEveryObj.postDelayed(
            learnMoreFragment2.slideRunnable,
            10000);
        }
        break;
      case 2:
        final LearnMoreFragment learnMoreFragment3 = fragment;
        Log.i("u", "onClick rightBtn");
        // Stops at lastSlide instead of wrapping to 0 as the auto step does.
        if (learnMoreFragment3.selectedSlide < learnMoreFragment3.lastSlide) {
          autoSlideEveryObj = learnMoreFragment3.handler;
          autoSlideEveryObj.removeCallbacks(learnMoreFragment3.slideRunnable);
          learnMoreFragment3.selectedSlide++;
          learnMoreFragment3.changeSlide();
          autoSlideEveryObj.postDelayed(learnMoreFragment3.slideRunnable, 10000);
        }
        break;
      case 3:
        final LearnMoreFragment learnMoreFragment4 = fragment;
        Log.i("u", "onClick scheduleDemoBtn");
        intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://www.company.example/book-a-demo/"));
        try {
          learnMoreFragment4.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // If no app handles the view intent, shows a long toast instead of crashing.
          Toast.makeText(learnMoreFragment4.activity, R.string.url_error, Toast.LENGTH_LONG)
            .show();
        }
        break;
      default:
        final LearnMoreFragment learnMoreFragment5 = fragment;
        Log.i("u", "onClick backToHomeBtn");
        // Action 4 and any other index end here.
        learnMoreFragment5.navigateTo(learnMoreFragment5.nextFragment);
        break;
    }
  }
}
