package app.context;

import android.content.Context;

import app.holder.ContextHolder;

/**
 * Singleton holder for ContextHolder.
 * Stores a single ContextHolder instance cached from first use.
 */
public final class SharedInstanceHolder {

    public static final SharedInstanceHolder INSTANCE;

    static {
        SharedInstanceHolder holder = new SharedInstanceHolder();
        holder.cached = null;
        INSTANCE = holder;
    }

    public ContextHolder cached;

    /**
     * Creates (if necessary) and returns the cached ContextHolder.
     * Uses the application context when available.
     */
    public static ContextHolder get(Context context) {
        // Locking on INSTANCE means concurrent first calls create a single holder. Later calls
        // return it whatever context they pass.
        synchronized (INSTANCE) {
            if (INSTANCE.cached == null) {
                Context target;
                // The application context is preferred when it is non-null, so the long-lived
                // holder keeps no shorter-lived context. A null context throws
                // NullPointerException.
                if (context.getApplicationContext() != null) {
                    target = context.getApplicationContext();
                } else {
                    target = context;
                }
                INSTANCE.cached = new ContextHolder((Object) target, 2);
            }
            return INSTANCE.cached;
        }
    }
}
