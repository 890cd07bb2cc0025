package com.squareup.okhttp.internal;

import java.io.Closeable;
import java.util.regex.Pattern;

/**
 * Loading this class compiles the name pattern and builds one DiskLruCache$4.
 */
public abstract class DiskLruCache implements Closeable  {
    public static final int a = 0;

    static {
        // Results are not kept.
        Pattern.compile("[a-z0-9_-]{1,120}");
        new DiskLruCache$4();
    }
}
