/*
 * Member-less marker annotation, invisible to runtime reflection.
 */
package app.meta;

public @interface ThreadSafeMarker {}
