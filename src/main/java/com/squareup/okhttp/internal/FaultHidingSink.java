/*
 * Wraps a sink so that the first IOException from write, flush or close goes to onException
 * instead of the caller. After that the delegate is never reached again: close and flush return at
 * once, and writes drop their bytes.
 */
package com.squareup.okhttp.internal;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

public abstract class FaultHidingSink extends ForwardingSink {
    /**
     * Set by the first failure and never cleared, so onException runs at most once per instance.
     */
    private boolean hasErrors;
    public FaultHidingSink(Sink delegate) {
        super(delegate);
    }

    public abstract void onException(IOException e);

    public void close() {
        if (this.hasErrors) {
            return;
        }
        try {
            super.close();
            return;
        } catch (IOException e) {
            this.hasErrors = true;
            onException(e);
        }
    }

    public void flush() {
        if (this.hasErrors) {
            return;
        }
        try {
            super.flush();
            return;
        } catch (IOException e) {
            this.hasErrors = true;
            onException(e);
        }
    }

    public void write(Buffer source, long byteCount) throws IOException {
        if (this.hasErrors) {
            // Skipping consumes the bytes from the caller's buffer just as a successful write
            // would, so callers see the same buffer state either way.
            source.skip(byteCount);
            return;
        }
        try {
            super.write(source, byteCount);
            return;
        } catch (IOException e) {
            this.hasErrors = true;
            onException(e);
        }
    }
}
