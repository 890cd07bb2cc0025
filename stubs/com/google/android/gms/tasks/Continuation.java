/* Stand-in for Google Play services Tasks' Continuation (not served): what follows a task's end. */
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
