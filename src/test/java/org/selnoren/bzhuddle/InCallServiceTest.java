/*
 * Checks the foreground notification that InCallService posts: its channel, texts, ongoing flag,
 * call category, tap target and microphone service type. It also checks that removing the task
 * stops the service and how the notification language is chosen. start brings a service up and
 * returns the notification it last put in the foreground. savedLocale writes a stored locale into
 * the shared preferences file whose value the service honours. Each title() call builds a fresh
 * service, so a locale written before it takes effect.
 */
package org.selnoren.bzhuddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class InCallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * create must precede startCommand, and the notification is read from the shadow of that same
     * service instance.
     */
    private static Notification start(ServiceController<InCallService> controller) {
        controller.create().startCommand(0, 1);
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    /**
     * commit writes synchronously, so the next service built already sees the value.
     */
    private void savedLocale(String code) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.hokm.locale", code).commit();
    }

    @Test
    public void showsAnOngoingCallNotificationThatOpensTheAppAndStopsWithTheTask() throws Exception {
        ServiceController<InCallService> controller = Robolectric.buildService(InCallService.class);
        Notification notification = start(controller);
        assertEquals("in_call", notification.getChannelId());
        assertEquals("In a call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to go back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertEquals("Ongoing call", app.getSystemService(NotificationManager.class)
            .getNotificationChannel("in_call").getName());
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The type is read from the service's package-manager entry, not from the running service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, app.getPackageManager()
            .getServiceInfo(new ComponentName(app, InCallService.class), 0).getForegroundServiceType());

        // A null intent is enough here, since only the stopSelf effect is checked.
        controller.get().onTaskRemoved(null);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void savedLocaleWinsOverTheDeviceLanguageAndUnknownOnesFallBackToEnglish() {
        // With no saved locale the device language decides the text, and setQualifiers switches
        // that language to fa.
        RuntimeEnvironment.setQualifiers("fa");
        assertEquals("در حال گفتگو", title());
        savedLocale("de");
        assertEquals("Im Gespräch", title());
        // A saved code without its own strings falls back to English, not to the device language.
        savedLocale("it");
        assertEquals("In a call", title());
        // Matching is case-sensitive: FA is not taken as fa, so it also falls back to English.
        savedLocale("FA");
        assertEquals("In a call", title());
    }

    private String title() {
        return start(Robolectric.buildService(InCallService.class))
            .extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
