/*
 * Stand-in for Google Play services Tasks' TaskCompletionSource (not served): the producer side of a
 * Task, which it settles once.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    /** Fails the task unless it is already settled; true if this call settled it. */
    public boolean trySetException(Exception e) {
        return task.trySettle(null, e);
    }
}
