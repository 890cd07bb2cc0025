package gms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Stand-in for Google Play services' availability API (Play services client internals; not
 * available): the intent that resolves a status (install or update Play services from the store,
 * or enable it in its app settings) and the notification that tells the user of it.
 */
public class ApiAvailability extends ApiAvailabilityLight {
    public static final String PACKAGE = "com.google.android.gms";
    public static final int NOTIFICATION_ID = 10436;

    public Intent getErrorResolutionIntent(Context context, String trackingTag, int status) {
        if (status == 1 || status == 2 || status == 9) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE)).setPackage("com.android.vending");
        }
        if (status == 3) {
            return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + PACKAGE));
        }
        return null;
    }

    public void showErrorNotification(Context context, int status, PendingIntent resolution) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(PACKAGE) == null) {
            manager.createNotificationChannel(new NotificationChannel(PACKAGE, "Google Play services", NotificationManager.IMPORTANCE_DEFAULT));
        }
        String text = status == 3 ? "Enable Google Play services" : status == 2 ? "Update Google Play services" : "Get Google Play services";
        Notification.Builder builder = new Notification.Builder(context, PACKAGE)
                .setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(text).setAutoCancel(true);
        if (resolution != null) {
            builder.setContentIntent(resolution);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
        PlayServicesUtil.notificationFlag.set(false);
    }
}
