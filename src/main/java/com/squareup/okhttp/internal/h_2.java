/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.squareup.okhttp.internal;

public abstract class h_2 {
}
