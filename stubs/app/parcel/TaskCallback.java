package app.parcel;

import app.service.IntegrityManager;
import tasks.TaskHolder;

/**
 * Stand-in for Play Core's listener on a service call's task (Play Core client internals, not
 * served): once the task is settled, the call leaves the manager's pending list.
 */
public final class TaskCallback implements Runnable {
    private final IntegrityManager manager;
    private final TaskHolder holder;

    public TaskCallback(IntegrityManager manager, TaskHolder holder, int kind) {
        this.manager = manager;
        this.holder = holder;
    }

    @Override
    public void run() {
        synchronized (manager.lock) {
            manager.pendingRequests.remove(holder);
        }
    }
}
