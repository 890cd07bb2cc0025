/*
 * Lifecycle step that either starts or resumes the delegate's lifecycle, chosen by the mode fixed
 * at construction.
 */
package app.lifecycle;

/**
 * Task used to start or resume the lifecycle
 * of a component through its FragmentLifecycle.
 */
public final class StartResumeTask implements LifecycleTask {
    public final int mode;
    public final LifecycleHelper delegate;

    public StartResumeTask(LifecycleHelper delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override public final int getType() {
        // Mode 0 is the start step, type 4. Every other mode counts as resume, type 5, so modes 1
        // and 7 behave alike.
        switch (mode) {
            case 0: return 4;
            default: return 5;
        }
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                LifecycleHelper.getLifecycle(delegate).onStart();
                break;
            default:
                LifecycleHelper.getLifecycle(delegate).onResume();
                break;
        }
    }
}
