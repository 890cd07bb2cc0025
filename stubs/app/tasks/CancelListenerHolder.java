package app.tasks;

/**
 * Stand-in for Play services Tasks' holder of a task's cancel listener (not served): the listener,
 * read and cleared under lock.
 */
public class CancelListenerHolder {
    public final Object lock = new Object();
    public Object listener;

    public CancelListenerHolder(CancelCallback listener) {
        this.listener = listener;
    }
}
