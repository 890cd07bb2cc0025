package com.google.android.gms.dynamite;

import android.content.Context;

/**
 * Stand-in for Play services' dynamic module loader (Play services client internals). This
 * machine has no Play services, so no module can be loaded: load always throws LoadingException,
 * as on a device without them.
 */
public final class DynamiteModule {
    public static final VersionPolicy PREFER_REMOTE = new VersionPolicy();

    private final Context moduleContext;

    private DynamiteModule(Context moduleContext) {
        this.moduleContext = moduleContext;
    }

    public static DynamiteModule load(Context context, VersionPolicy policy, String moduleId)
            throws LoadingException {
        throw new LoadingException("No acceptable module " + moduleId + " found. Google Play services is not installed.");
    }

    public Context getModuleContext() {
        return moduleContext;
    }

    /** How to choose between a local and a remote module version. */
    public static final class VersionPolicy {
    }

    public static class LoadingException extends Exception {
        public LoadingException(String message) {
            super(message);
        }
    }
}
