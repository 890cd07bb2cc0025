/*
 * Checks service availability through ApiAvailability when it receives message 1 and, for certain
 * results, asks it to show an error notification. It runs on the creating thread's looper, or the
 * main looper when that thread has none.
 */
package app.support;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.os.LooperHandler;

import gms.ApiAvailability;
import gms.ApiAvailabilityLight;
import gms.PlayServicesUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ErrorNotificationHandler extends LooperHandler {
    public final ApiAvailability apiAvailability;
    public final Context appContext;

    public ErrorNotificationHandler(ApiAvailability apiAvailability, Context context) {
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper(), 0);
        this.apiAvailability = apiAvailability;
        // Keeping the application context rather than the passed one means the handler does not
        // hold on to, for example, an Activity.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        // Any message code other than 1 is logged under GoogleApiAvailability and ignored.
        if (what != 1) {
            StringBuilder sb = new StringBuilder(50);
            sb.append("Don't know how to handle this message: ");
            sb.append(what);
            Log.w("GoogleApiAvailability", sb.toString());
            return;
        }
        int versionCode = ApiAvailabilityLight.SERVICES_VERSION_CODE;
        ApiAvailability availability = this.apiAvailability;
        Context context = this.appContext;
        int status = availability.checkAvailability(context, versionCode);
        AtomicBoolean notificationFlag = PlayServicesUtil.notificationFlag;
        // Only statuses 1, 2, 3 and 9 produce a notification; with no resolution intent it is
        // shown without a PendingIntent, and FLAG_UPDATE_CURRENT replaces any earlier intent for
        // request code 0.
        if (status == 1 || status == 2 || status == 3 || status == 9) {
            Intent intent = availability.getErrorResolutionIntent(context, "n", status);
            availability.showErrorNotification(context, status, intent == null ? null : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
