package com.squareup.okhttp.internal;

import com.squareup.okhttp.OkHttpClient;

import java.util.logging.Logger;

public abstract class Internal {
    public static Internal instance;
    /**
     * Named after OkHttpClient's class, not after Internal.
     */
    public static final Logger logger = Logger.getLogger(OkHttpClient.class.getName());

    public static void initializeInstanceForTests() {
        // Constructed only for the side effects of its constructor.
        new OkHttpClient();
    }
}
