/*
 * Runs as a foreground service for the length of a call and posts an ongoing, low-importance
 * notification whose tap brings MainActivity back to the front. onStartCommand calls
 * buildNotification. That method reads a locale code from shared preferences, falling back to the
 * device's first locale, and creates the channel on Android 8+. It passes every visible text
 * through localize. If promotion to the foreground fails, or the app's task is removed, the
 * service stops itself. It returns START_NOT_STICKY, so the system does not recreate it after
 * killing it.
 */
package org.selnoren.bzhuddle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service that runs while a call is ongoing and shows an ongoing
 * notification leading back to the app.
 */
public final class InCallService extends Service {

    public static final int NONE = 0;
    /**
     * A fixed id, so each startForeground call reuses the same notification slot instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 7301;


    /**
     * Picks one of five strings by language code. A null code, or any code other than fa, de, es
     * or fr, yields the English text; for example, "pt" returns en.
     */
    public static final String localize(
        String localeCode,
        String en,
        String fa,
        String de,
        String es,
        String fr
    ) {
        if (localeCode == null) return en;
        switch (localeCode) {
            case "fa": return fa;
            case "de": return de;
            case "es": return es;
            case "fr": return fr;
            default: return en;
        }
    }

    public final Notification buildNotification() {
        // The app's stored locale takes precedence, and the system locale is used only when this
        // key is absent.
        String localeCode = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.hokm.locale", null);
        if (localeCode == null) {
            localeCode = getResources().getConfiguration().getLocales().get(0).getLanguage();
        }

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist only from Android 8. Creating one with an existing id updates its name
        // rather than failing, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel channel = new NotificationChannel(
                "in_call",
                localize(localeCode, "Ongoing call", "تماس جاری", "Laufender Anruf", "Llamada en curso", "Appel en cours"),
                NotificationManager.IMPORTANCE_LOW
            );
            nm.createNotificationChannel(channel);
        }
        Intent openIntent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The constructor without a channel is deprecated, but it is the only one available before
        // Android 8.
        @SuppressWarnings("deprecation")
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(this, "in_call")
            : new Notification.Builder(this);
        return builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(localize(localeCode, "In a call", "در حال گفتگو", "Im Gespräch", "En una llamada", "En appel"))
            .setContentText(localize(localeCode, "Tap to go back", "برای برگشتن بزنید", "Zum Zurückkehren tippen", "Toca para volver", "Touchez pour revenir"))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification notification = buildNotification();
            // On Android 11+ the microphone service type is passed, matching the RECORD_AUDIO
            // permission that MainActivity checks before starting this service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.w("bzcall", "in-call service refused: " + e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away from recents ends the service, and with it the ongoing
        // notification.
        stopSelf();
    }
}
