package app.executor;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import app.holder.ContextHolder;
import app.power.WakeLockWrapper;
import app.tasks.CancelListenerHolder;
import app.tasks.CancelCallback;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.H_2;
import com.google.android.gms.common.api.internal.Z_2;
import com.google.android.gms.common.api.internal.x_2;
import com.google.android.gms.tasks.TaskCompletionSource;

import gms.PlayServicesUtil;

import java.io.IOException;

/**
 * Unified Runnable wrapper:
 * - mode 0: Run a task with default thread priority
 * - mode 1: Force-release a wake lock that is still held on timeout
 * - mode 2: Cancel callback dispatch
 * - mode 3: Cancel the availability error notification
 * - mode 4: Invoke the connection handler
 * - mode 5: Disconnect a client that was signed out
 * - mode 6: Report a connection status with code 4
 * - mode default: Fail an RPC with a timeout
 */
public final class DispatchRunnable implements Runnable {

    /**
     * Chooses the branch in run(). The payload's type must match that branch's cast, or run()
     * throws ClassCastException.
     */
    public final int kind;
    public final Object payload;

    public DispatchRunnable(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                // Priority 0 is the default. It applies to the thread running this wrapper.
                android.os.Process.setThreadPriority(0);
                ((Runnable) payload).run();
                break;
            }
            case 1: {
                WakeLockWrapper wakeLock = (WakeLockWrapper) payload;
                Object lock = wakeLock.lock;
                // The check, clear and release happen under the wrapper's lock, so they cannot
                // interleave with other lock users.
                synchronized (lock) {
                    if (wakeLock.isHeld()) {
                        Log.e("WakeLock", String.valueOf(wakeLock.tag).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                        wakeLock.clearAcquisitions();
                        // Still held after clearing, so count is forced to 1 before the single
                        // release() call.
                        if (wakeLock.isHeld()) {
                            wakeLock.count = 1;
                            wakeLock.release();
                        }
                    }
                }
                break;
            }
            case 2: {
                CancelListenerHolder task = (CancelListenerHolder) payload;
                // The listener is read and invoked under the task's lock. A null listener means
                // nothing is notified.
                synchronized (task.lock) {
                    CancelCallback callback = (CancelCallback) task.listener;
                    if (callback != null) {
                        callback.onCanceled();
                    }
                }
                break;
            }
            case 3: {
                x_2 dialog = (x_2) payload;
                Context context = dialog.d;
                // Only the first caller cancels the notification
                if (!PlayServicesUtil.notificationFlag.getAndSet(true)) {
                    try {
                        NotificationManager manager = (NotificationManager) context.getSystemService("notification");
                        if (manager != null) {
                            manager.cancel(10436);
                        }
                    } catch (SecurityException e) {
                        Log.d("GooglePlayServicesUtil",
                                "Suppressing Security Exception %s in cancelAvailabilityErrorNotifications.", e);
                    }
                }
                break;
            }
            case 4: {
                H_2 connection = (H_2) payload;
                connection.g();
                break;
            }
            case 5: {
                // Unlike case 4, the H_2 arrives wrapped in a ContextHolder's value.
                Api.Client client = ((H_2) ((ContextHolder) payload).value).c;
                client.disconnect(client.getClass().getName() + " disconnecting because it was signed out.");
                break;
            }
            case 6: {
                ((Z_2) payload).j.a(new ConnectionResult(4));
                break;
            }
            default: {
                IOException ex = new IOException("TIMEOUT");
                // "No response" is logged only when this call failed the task.
                if (((TaskCompletionSource) payload).trySetException(ex)) {
                    Log.w("Rpc", "No response");
                }
                break;
            }
        }
    }
}
