/*
 * Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task), which is not served.
 * A settled result or failure; listeners run at once when added after it settles, else when it does.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
        task.setException(e);
        return task;
    }

    synchronized boolean trySettle(T value, Exception e) {
        if (complete) {
            return false;
        }
        result = value;
        exception = e;
        complete = true;
        List<Runnable> run = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable r : run) {
            r.run();
        }
        return true;
    }

    void setResult(T value) {
        if (!trySettle(value, null)) throw new IllegalStateException("Task is already complete");
    }

    void setException(Exception e) {
        if (!trySettle(null, e)) throw new IllegalStateException("Task is already complete");
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    private synchronized Task<T> whenDone(Runnable r) {
        if (complete) {
            r.run();
        } else {
            waiting.add(r);
        }
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenDone(() -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return whenDone(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    /** Thrown by getResult() for a task that failed. */
    public static class RuntimeExecutionException extends RuntimeException {
        public RuntimeExecutionException(Throwable cause) {
            super(cause);
        }
    }
}
