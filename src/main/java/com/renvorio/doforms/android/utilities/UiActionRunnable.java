package com.renvorio.doforms.android.utilities;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.renvorio.doforms.android.activities.StripeStatusSyncActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;

/**
 * Small UI steps posted to the main thread, chosen by kind; target must match kind:
 * 1 retries StripeStatusSyncActivity.maybeStart from the current activity (no target),
 * 3 shows a StripeStatusSyncActivity's overlay, 4 ends a TestAccountActivity's branding update,
 * 6 takes a deleted section's view off the screen, 7 shows a LoadingTaskRunner's dialog.
 */
public final class UiActionRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public UiActionRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                ActivityTracker tracker = ActivityTracker.instance;
                StripeStatusSyncActivity.maybeStart(tracker != null ? tracker.getCurrentActivity() : null);
                break;
            }
            case 3: {
                StripeStatusSyncActivity activity = (StripeStatusSyncActivity) target;
                if (!activity.isFinishing()) {
                    activity.overlay.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 4: {
                TestAccountActivity activity = (TestAccountActivity) target;
                activity.removeDialog(TestAccountActivity.PROGRESS_DLG);
                activity.finishWithResult();
                break;
            }
            case 6: {
                View view = (View) target;
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                break;
            }
            default: {
                // The dialog shows only while the work has not finished: the finished task removes
                // this runnable before it runs.
                Dialog dialog = ((LoadingTaskRunner) target).loadingDialog;
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
                break;
            }
        }
    }
}
