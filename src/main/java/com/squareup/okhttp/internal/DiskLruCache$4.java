package com.squareup.okhttp.internal;

import okio.Buffer;
import okio.Sink;
import okio.Timeout;

import java.io.IOException;

/**
 * A sink that discards all data written to it.
 */
final class DiskLruCache$4 implements Sink {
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
