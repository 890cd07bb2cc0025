/*
 * Lifecycle step that calls the delegate lifecycle's onInflate with the stored activity and the
 * two bundles, in field order.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Task that forwards onInflate to the delegate's lifecycle,
 * using the supplied activity and bundles.
 */
public final class InflateTask implements LifecycleTask {
    public final LifecycleHelper delegate;
    public final Activity activity;
    public final Bundle savedState;
    public final Bundle extras;

    public InflateTask(LifecycleHelper delegate, Activity activity, Bundle savedState, Bundle extras) {
        this.delegate = delegate;
        this.activity = activity;
        this.savedState = savedState;
        this.extras = extras;
    }

    @Override
    public final int getType() {
        // Type 0 marks the inflate step, which comes earliest in the shared step numbering.
        return 0;
    }

    @Override
    public final void run() {
        LifecycleHelper.getLifecycle(delegate).onInflate(activity, savedState, extras);
    }
}
