package app.power;

import android.content.Context;
import android.os.PowerManager;

/**
 * Stand-in for Play services' counted wake lock (Play services client internals, not served): a
 * platform wake lock, released when the acquisitions counted under lock come down to zero.
 */
public class WakeLockWrapper {
    public final Object lock = new Object();
    public final String tag;
    public int count;
    private final PowerManager.WakeLock wakeLock;

    public WakeLockWrapper(Context context, String tag) {
        this.tag = tag;
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.setReferenceCounted(false);
    }

    public void acquire() {
        synchronized (lock) {
            count++;
            wakeLock.acquire();
        }
    }

    public boolean isHeld() {
        return wakeLock.isHeld();
    }

    /** Forgets the acquisitions counted so far; the platform lock stays as it is. */
    public void clearAcquisitions() {
        synchronized (lock) {
            count = 0;
        }
    }

    public void release() {
        synchronized (lock) {
            if (count > 0 && --count == 0) {
                wakeLock.release();
            }
        }
    }
}
