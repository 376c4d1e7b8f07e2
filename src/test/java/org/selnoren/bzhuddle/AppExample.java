/*
 * Drives MainActivity end to end under Robolectric and prints the results instead of asserting
 * them. It launches the activity from a call notification with the microphone permission granted.
 * It then sends a fixed list of method calls through MainActivityTest.call. Finally it builds
 * InCallService from the intent the activity asked to start and prints that service's foreground
 * notification. The started-service lookup must come after the loop, because the setInCall(true)
 * call in the list is what queues the start.
 */
package org.selnoren.bzhuddle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does, sends the Dart side's method calls and prints what happens. */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch: MainActivityTest shows that setInCall(true) records no service
        // start without this permission, so the started-service lookup below would return null and
        // dereferencing it would throw.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
            MainActivityTest.notificationIntent("SELECT_NOTIFICATION", "call:1")).setup().get();
        System.out.println("launched from a call notification: showWhenLocked="
            + shadowOf(activity).getShowWhenLocked() + " turnScreenOn=" + shadowOf(activity).getTurnScreenOn());
        // Each pair is a method name and its argument. Per MainActivityTest, voiceGain answers
        // 2.0, the huddle, routing and setInCall calls answer null, and unknownMethod gets the
        // notImplemented marker.
        Object[][] calls = {{"voiceGain", null}, {"setHuddleActive", true}, {"routeToSpeaker", null},
            {"setHuddleActive", false}, {"setInCall", true}, {"unknownMethod", 1}};
        for (Object[] call : calls) {
            System.out.println(call[0] + "(" + call[1] + ") -> "
                + MainActivityTest.call(activity, (String) call[0], call[1]));
        }
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("service asked for: " + started.getComponent().getShortClassName());
        // Calling create and then startCommand brings the service up the same way
        // InCallServiceTest does before reading its last foreground notification.
        InCallService service = Robolectric.buildService(InCallService.class, started).create()
            .startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("foreground notification on " + n.getChannelId() + ": "
            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Turning the call off asks the app to stop the same service, which shows up in the
        // stopped-service queue.
        System.out.println("setInCall(false) -> " + MainActivityTest.call(activity, "setInCall", false)
            + ", stopped: " + shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
    }
}
