package com.squareup.okhttp.internal;

import com.squareup.okhttp.OkHttpClient;

import java.util.logging.Logger;

public abstract class c_2 {
    public static c_2 instance;
    /**
     * Named after OkHttpClient's class, not after c_2.
     */
    public static final Logger logger = Logger.getLogger(OkHttpClient.class.getName());

    public static void initializeInstanceForTests() {
        // Constructed only for the side effects of its constructor.
        new OkHttpClient();
    }
}
