/*
 * Lifecycle step that builds the fragment's view through the delegate's lifecycle and places it in
 * the host FrameLayout. It passes on the stored inflater, parent and saved state. It reports type
 * 2, the create-view step.
 */
package app.lifecycle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Task used for adding a fragment's view
 * to the host FrameLayout during the view stage of lifecycle creation.
 */
public final class CreateViewTask implements LifecycleTask {
    public final LifecycleHelper delegate;
    public final FrameLayout container;
    public final LayoutInflater inflater;
    public final ViewGroup parent;
    public final Bundle savedState;

    public CreateViewTask(LifecycleHelper delegate, FrameLayout container, LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        this.delegate = delegate;
        this.container = container;
        this.inflater = inflater;
        this.parent = parent;
        this.savedState = savedState;
    }

    @Override
    public final int getType() {
        return 2;
    }

    @Override
    public final void run() {
        FrameLayout container = this.container;
        // Clearing first means running the step again replaces the old view instead of stacking a
        // second one.
        container.removeAllViews();

        FragmentLifecycle cb = LifecycleHelper.getLifecycle(delegate);
        Bundle arg = savedState;

        View v = cb.onCreateView(inflater, parent, arg);
        // The returned view becomes the container's only child.
        container.addView(v);
    }
}
