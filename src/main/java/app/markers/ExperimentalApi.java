/*
 * Member-less marker annotation, stored in class files but not visible at runtime.
 */
package app.markers;

public @interface ExperimentalApi {}
