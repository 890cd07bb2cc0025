/*
 * Thread factory that gives every thread it creates the same fixed name.
 */
package app.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    public final String namePrefix;
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override public final Thread newThread(Runnable r) {
        // Wrapping r in a kind-0 DispatchRunnable resets the new thread to the default priority
        // before r runs.
        DispatchRunnable wrapper = new DispatchRunnable(r, 0);
        Thread t = defaultFactory.newThread(wrapper);
        t.setName(namePrefix);
        return t;
    }
}
