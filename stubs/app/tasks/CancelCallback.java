package app.tasks;

/** Stand-in for Play services Tasks' listener of a cancelled task (not served). */
public interface CancelCallback {
    void onCanceled();
}
