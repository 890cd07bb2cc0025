/*
 * Empty marker annotation whose default class retention keeps it from runtime reflection.
 */
package app.markers;

public @interface DeprecatedApi {}
