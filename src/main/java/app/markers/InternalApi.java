/*
 * Empty marker annotation; without a Retention setting, runtime reflection cannot see it.
 */
package app.markers;

public @interface InternalApi {}
