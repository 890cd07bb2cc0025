package com.renvorio.doforms.android.fragments;

import android.view.ViewTreeObserver;
import android.widget.Button;

/**
 * On each layout pass, copies the anchor button's height to the target so the two match. A null
 * target is skipped. Both variant values do the same.
 */
public final class ButtonHeightSyncListener
  implements ViewTreeObserver.OnGlobalLayoutListener {
  public final int variant;
  public final Button anchorButton;
  public final Button targetButton;

  public ButtonHeightSyncListener(Button anchorButton, Button targetButton,
                                  int variant) {
    this.variant = variant;
    this.anchorButton = anchorButton;
    this.targetButton = targetButton;
  }

  /**
   * Runs on every global layout, because it is not removed after the first call. setHeight asks
   * for another layout, so it is called only when the heights differ (else every layout pass
   * would start the next one).
   */
  @Override
  public void onGlobalLayout() {
    switch (variant) {
      case 0:
        final int height1 = this.anchorButton.getHeight();
        final Button targetButton1 = this.targetButton;
        if (targetButton1 != null && targetButton1.getHeight() != height1) {
          targetButton1.setHeight(height1);
        }
        break;
      default:
        final int height2 = this.anchorButton.getHeight();
        final Button targetButton2 = this.targetButton;
        if (targetButton2 != null && targetButton2.getHeight() != height2) {
          targetButton2.setHeight(height2);
        }
    }
  }
}
