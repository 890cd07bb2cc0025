/*
 * Two static checks: isDebugging reports whether a debugger or tracer is attached to this process,
 * and isReleaseBuild reports whether both the app and the system image are non-debug builds. Each
 * logs its result before returning.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

public class SecurityChecks {
    private static final String TAG = SecurityChecks.class.getSimpleName();
    public static boolean isDebugging() {
        if (Debug.waitingForDebugger()) {
            Log.i(TAG, "isDebugging: TRUE");

            return true;
        } else if (Debug.isDebuggerConnected()) {
            Log.i(TAG, "isDebugging: TRUE");

            return true;
        } else {
            try {
                BufferedReader localBufferedReader =
                        new BufferedReader(new FileReader("/proc/self/status"));
                // Looks for the TracerPid line of this process's status, whose value is the id of
                // the process tracing it or 0; the prefix is 10 characters long, hence
                // substring(10).
                while (true) {
                    String line = localBufferedReader.readLine();
                    if (line != null) {
                        if (line.startsWith("TracerPid:")) {
                            int tracerPid = Integer.parseInt(line.substring(10).trim());
                            if (tracerPid > 0) {
                                Log.i(TAG, "isDebugging: TRUE - tracerPid: " + tracerPid);

                                return true;
                            }
                        }
                    } else {
                        localBufferedReader.close();
                        break;
                    }
                }
            } catch (Exception e) {

            }

            // A missing file, a read error or an unparsable value all end up here and count as not
            // debugging.
            Log.i(TAG, "isDebugging: FALSE");
        }

        return false;
    }

    public static boolean isReleaseBuild(Context context) {
        boolean isRelease = true;
        try {
            // If reading the flags throws, the value stays true and only the system build tags
            // decide.
            isRelease = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        } catch (Exception e) {

        }

        // A system image whose build tags contain "debug" also makes this false, whatever the
        // app's own flag says.
        isRelease &= !Build.TAGS.contains("debug");

        Log.i(TAG, "isReleaseBuild: " + isRelease);
        return isRelease;
    }
}
