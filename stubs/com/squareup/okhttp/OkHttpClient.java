/*
 * Stand-in for OkHttp 2's OkHttpClient, which the tree's copies of OkHttp internals
 * (com.squareup.okhttp.internal) name. The served okhttp 2.7.5 jar is not used: it holds its own
 * com.squareup.okhttp.internal classes, which would stand on the class path beside the tree's
 * copies under the same names. Like the real client, loading it installs Internal's instance.
 */
package com.squareup.okhttp;

import com.squareup.okhttp.internal.Internal;

public class OkHttpClient {
    static {
        Internal.instance = new Internal() {
        };
    }

    public OkHttpClient() {
    }
}
