package tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Core's task completion source (Play Core client internals, not served): task
 * fails once through it and then runs the listeners added to it.
 */
public class TaskHolder {
    public final PendingTask task = new PendingTask();

    public boolean trySetException(Exception e) {
        return task.settle(e);
    }

    public static final class PendingTask {
        private final List<Runnable> listeners = new ArrayList<>();
        private boolean complete;
        public Exception exception;

        synchronized boolean settle(Exception e) {
            if (complete) {
                return false;
            }
            complete = true;
            exception = e;
            for (Runnable listener : listeners) {
                listener.run();
            }
            listeners.clear();
            return true;
        }

        public synchronized void addListener(Runnable listener) {
            if (complete) {
                listener.run();
            } else {
                listeners.add(listener);
            }
        }
    }
}
