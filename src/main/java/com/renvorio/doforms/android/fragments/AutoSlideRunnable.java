/*
 * Advances a slide show by one step each time it runs, then posts itself again on the page's
 * handler for another 10 seconds, so a single post keeps the cycle going. variant 0 works on a
 * LearnMoreFragment and any other value on a FirstScreenFragment. Both branches read and write
 * that page's selectedSlide, lastSlide, handler and slideRunnable fields. After the last slide it
 * wraps back to slide 0.
 */
package com.renvorio.doforms.android.fragments;

import android.os.Handler;

public final class AutoSlideRunnable implements Runnable {
  /**
   * 0 picks the LearnMoreFragment branch; every other value casts target to FirstScreenFragment.
   */
  public final int variant;
  public final SignupBaseFragment target;

  public AutoSlideRunnable(SignupBaseFragment target, int type) {
    this.variant = type;
    this.target = target;
  }

  @Override
  public void run() {
    int index;
    switch (variant) {
      case 0:
        int slidesCount = ((LearnMoreFragment) target).selectedSlide;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(slidesCount, "u",
          new StringBuilder("autoChangeSlide selectedSlide:"));
        slidesCount = ((LearnMoreFragment) target).selectedSlide;
        index = ((LearnMoreFragment) target).lastSlide;
        Handler h = ((LearnMoreFragment) target).handler;
        // Wrap case: with lastSlide 3, slide 3 goes back to 0. If selectedSlide is ever above
        // lastSlide, neither branch runs and nothing is posted again, so the cycle stops.
        if (slidesCount == index) {
          ((LearnMoreFragment) target).selectedSlide = 0;
          ((LearnMoreFragment) target).changeSlide();
          // removeCallbacks clears any copy that a button tap posted, which leaves exactly one
          // pending post of slideRunnable.
          h.removeCallbacks(((LearnMoreFragment) target).slideRunnable);
          h.postDelayed(((LearnMoreFragment) target).slideRunnable, 10000);
        } else if (slidesCount < index) {
          // Step case: slide 1 becomes slide 2.
          int currentSlide = slidesCount + 1;
          ((LearnMoreFragment) target).selectedSlide = currentSlide;
          ((LearnMoreFragment) target).changeSlide();
          h.removeCallbacks(((LearnMoreFragment) target).slideRunnable);
          h.postDelayed(((LearnMoreFragment) target).slideRunnable, 10000);
        }
        break;
      default:
        index = ((FirstScreenFragment) target).selectedSlide;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(index, "x", new StringBuilder("autoChangeSlide selectedSlide:"));
        index = ((FirstScreenFragment) target).selectedSlide;
        Handler autoSlideHandler = ((FirstScreenFragment) target).handler;
        // Same wrap and step rule as the LearnMoreFragment branch, using changeSlide.
        if (index == ((FirstScreenFragment) target).lastSlide) {
          ((FirstScreenFragment) target).selectedSlide = 0;
          ((FirstScreenFragment) target).changeSlide();
          autoSlideHandler.removeCallbacks(((FirstScreenFragment) target).slideRunnable);
          autoSlideHandler.postDelayed(((FirstScreenFragment) target).slideRunnable, 10000);
        } else {
          if (index < ((FirstScreenFragment) target).lastSlide) {
            index = index + 1;
            ((FirstScreenFragment) target).selectedSlide = index;
            ((FirstScreenFragment) target).changeSlide();
            autoSlideHandler
              .removeCallbacks(((FirstScreenFragment) target).slideRunnable);
            autoSlideHandler
              .postDelayed(((FirstScreenFragment) target).slideRunnable, 10000);
          }
        }
    }
  }
}
