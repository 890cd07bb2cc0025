/*
 * Lifecycle step that forwards the saved state to the delegate's onCreate.
 */
package app.lifecycle;

import android.os.Bundle;

/**
 * Task that triggers the creation lifecycle of a fragment.
 */
public final class CreateTask implements LifecycleTask {
    public final LifecycleHelper delegate;
    public final Bundle savedState;

    public CreateTask(LifecycleHelper delegate, Bundle savedState) {
        this.delegate = delegate;
        this.savedState = savedState;
    }

    @Override
    public final int getType() {
        // Type 1 identifies the create step in the numbering shared by the lifecycle tasks.
        return 1;
    }

    @Override
    public final void run() {
        LifecycleHelper.getLifecycle(delegate).onCreate(savedState);
    }
}
