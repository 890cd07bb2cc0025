/* Stand-in for SQLCipher for Android's net.zetetic.database.Logger (sqlcipher-android is not served): writes to android.util.Log. */
package net.zetetic.database;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
