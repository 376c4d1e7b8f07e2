package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Stand-in for Google Play services' availability API (a device service): availability is read
 * from whether the services package is installed, at what version and whether it is enabled.
 * Results: 0 success, 1 missing, 2 update required, 3 disabled.
 */
public class ApiAvailabilityApi {
    public static final String PACKAGE = "com.google.android.gms";
    static final String CHANNEL = "play_services";
    static final int NOTIFICATION_ID = 39789;

    public int checkAvailability(Context context, int minVersion) {
        PackageInfo info;
        try {
            // The installed package's signature is not checked here, while Play services'
            // availability check also verifies it and reports 9 (SERVICE_INVALID) on a mismatch.
            info = context.getPackageManager().getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
        if (info.getLongVersionCode() < minVersion) return 2;
        if (info.applicationInfo != null && !info.applicationInfo.enabled) return 3;
        return 0;
    }

    /** Where the user can mend the error: the store page, or the app's settings when disabled. */
    public Intent getErrorResolutionIntent(Context context, int errorCode, String tag) {
        switch (errorCode) {
            case 1:
            case 2:
                return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
            case 3:
                return new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + PACKAGE));
            default:
                return null;
        }
    }

    /** Posts a plain notification of the error that opens the resolution when tapped. */
    public void notifyError(Context context, int errorCode, PendingIntent resolution) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Google Play services",
            NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Google Play services")
            .setContentText("Google Play services is unavailable (error " + errorCode + ")")
            .setContentIntent(resolution)
            .setAutoCancel(true)
            .build();
        nm.notify(NOTIFICATION_ID, notification);
    }
}
