/*
 * Runs each submitted Runnable by posting it to a Handler, so the task runs later on that
 * handler's looper thread. The constructor picks which handler is used: the main looper, a given
 * looper, or a caller-supplied Handler.
 */
package app.executor;

import app.os.LooperHandler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executor that posts each task to a Handler.
 */
public final class MainThreadExecutor implements Executor {

    public final int mode;
    public final Handler handler;

    // Default: main-thread handler (mode 1)
    public MainThreadExecutor() {
        this.mode = 1;
        Handler h = new LooperHandler(Looper.getMainLooper(), 0);
        Looper.getMainLooper();
        this.handler = h;
    }

    // Constructor with specific Looper (mode 0)
    public MainThreadExecutor(Looper looper) {
        this.mode = 0;
        this.handler = new LooperHandler(looper);
    }

    // Constructor using a provided Handler (mode 2)
    public MainThreadExecutor(Handler handler) {
        this.mode = 2;
        this.handler = handler;
    }

    /**
     * Modes 0 and 1 were built with a LooperHandler, so the cast holds. Mode 2 wraps an arbitrary
     * Handler and posts through the base Handler type.
     */
    @Override public final void execute(Runnable command) {
        switch (mode) {
            case 0:
                ((LooperHandler) handler).post(command);
                break;
            case 1:
                ((LooperHandler) handler).post(command);
                break;
            default:
                handler.post(command);
                break;
        }
    }
}
