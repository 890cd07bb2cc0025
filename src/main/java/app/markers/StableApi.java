/*
 * Member-less marker annotation with default class retention, so it is invisible at runtime.
 */
package app.markers;

public @interface StableApi {}
