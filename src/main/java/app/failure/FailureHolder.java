/*
 * Abstract base whose subclasses report a failure through tryInternalFastPathGetFailure.
 */
package app.failure;

public abstract class FailureHolder {
  public abstract Throwable tryInternalFastPathGetFailure();
}
