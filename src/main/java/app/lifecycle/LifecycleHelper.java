package app.lifecycle;

/**
 * Holds the lifecycle that the deferred LifecycleTask steps (inflate, create, view, start, resume) are
 * replayed on once it exists.
 */
public abstract class LifecycleHelper {
    protected FragmentLifecycle lifecycle;

    public static FragmentLifecycle getLifecycle(LifecycleHelper helper) {
        return helper.lifecycle;
    }
}
