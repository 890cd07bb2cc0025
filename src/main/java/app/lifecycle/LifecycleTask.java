package app.lifecycle;

/**
 * Represents a unit of work tied to a specific lifecycle step.
 */
public interface LifecycleTask {
    /**
     * Lifecycle step number: 0 inflate, 1 create, 2 view, 4 start, 5 resume.
     */
    int getType();
    void run();
}
