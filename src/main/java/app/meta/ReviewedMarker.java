/*
 * Empty marker annotation with default class retention.
 */
package app.meta;

public @interface ReviewedMarker {}
