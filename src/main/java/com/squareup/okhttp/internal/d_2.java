/*
 * Declares an empty interface with no members or behavior.
 */
package com.squareup.okhttp.internal;

public interface d_2 {
}
