package com.squareup.okhttp.internal;

import java.io.Closeable;
import java.io.IOException;
import java.util.regex.Pattern;
import okio.Buffer;
import okio.Sink;
import okio.Timeout;

/**
 * Loading this class compiles the name pattern and builds one DiscardingSink.
 */
public abstract class DiskLruCache implements Closeable  {
    public static final int a = 0;

    static {
        // Results are not kept.
        Pattern.compile("[a-z0-9_-]{1,120}");
        new DiscardingSink();
    }

    /**
     * A sink that discards all data written to it.
     */
    static final class DiscardingSink implements Sink {
        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            source.skip(byteCount);
        }

        @Override
        public void flush() throws IOException {
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }

        @Override
        public void close() throws IOException {
        }
    }
}
