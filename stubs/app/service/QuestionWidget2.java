package app.service;

import tasks.TaskHolder;

/**
 * Stand-in for Play Core's service call base (Play Core client internals, not served): run() does
 * connect() and fails the call's task with what it throws.
 */
public abstract class QuestionWidget2 implements Runnable {
    public final TaskHolder taskHolder;

    protected QuestionWidget2(TaskHolder taskHolder) {
        this.taskHolder = taskHolder;
    }

    public abstract void connect();

    @Override
    public final void run() {
        try {
            connect();
        } catch (Exception e) {
            if (taskHolder != null) {
                taskHolder.trySetException(e);
            }
        }
    }
}
