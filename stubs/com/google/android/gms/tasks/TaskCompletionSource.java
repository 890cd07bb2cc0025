/* Stand-in for Google Play services Tasks' TaskCompletionSource (not served): settles its Task once. */
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.setResult(result);
    }

    public boolean trySetResult(T result) {
        return task.trySettle(result, null);
    }

    public void setException(Exception e) {
        task.setException(e);
    }

    public boolean trySetException(Exception e) {
        return task.trySettle(null, e);
    }
}
