/*
 * Exercises small library classes: parcel round trips, the Play services availability handler,
 * Pigeon reply handlers, result callbacks, providers and forwarding tasks. roundTrip and
 * availabilityCheck are shared with LibraryExample. log gathers every message under one tag, adds
 * any throwable's message, then clears the shadow log. That way each assertion sees only what was
 * logged since the previous read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Result;
import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static ConfigParcel roundTrip(ConfigParcel parcel) {
        // The parcel is written, rewound to position 0, then read through CREATOR. Without the
        // rewind, reading would start past the written data.
        Parcel p = Parcel.obtain();
        parcel.writeToParcel(p, 0);
        p.setDataPosition(0);
        return ConfigParcel.CREATOR.createFromParcel(p);
    }

    /** Play services installed at the version, enabled or not; null version: not installed. */
    static List<Notification> availabilityCheck(Application app, Long version, boolean enabled) {
        // Only with a version does the fake package manager know the package; null leaves it
        // uninstalled.
        if (version != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = ApiAvailabilityApi.PACKAGE;
            // Versions below playServicesVersion count as too old: 1 posts the error, while
            // playServicesVersion itself, when enabled, posts nothing.
            info.setLongVersionCode(version);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = ApiAvailabilityApi.PACKAGE;
            info.applicationInfo.enabled = enabled;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Message 1 triggers the check. idle then runs the queued message before the notifications
        // are read.
        new ApiAvailabilityHandler(new ApiAvailabilityApi(), app).sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Notifications accumulate across calls, which is why callers cancel them all between
        // checks.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append(item.throwable == null ? "" : " " + item.throwable.getMessage()).append('\n');
        }
        ShadowLog.clear();
        return text.toString();
    }

    @Test
    public void configParcelComesBackEqualWithNullsKept() {
        ConfigParcel full = new ConfigParcel(new ArrayList<>(Arrays.asList("a", 2)), true, "label", "text");
        ConfigParcel back = roundTrip(full);
        assertEquals(full, back);
        assertEquals(full.hashCode(), back.hashCode());
        // An empty list, a false flag and a null label still compare equal after the trip, and the
        // null comes back as null.
        ConfigParcel bare = new ConfigParcel(new ArrayList<>(), false, null, "text");
        ConfigParcel bareBack = roundTrip(bare);
        assertEquals(bare, bareBack);
        assertEquals(null, bareBack.label);
        assertNotEquals(full, bareBack);
    }

    @Test
    public void missingPlayServicesPostTheErrorWithItsResolution() {
        Notification posted = availabilityCheck(app, null, true).get(0);
        // Tapping the notification opens the store entry for the missing package.
        assertEquals("market://details?id=com.google.android.gms",
            shadowOf(posted.contentIntent).getSavedIntent().getData().toString());
    }

    @Test
    public void oldOrDisabledPlayServicesPostTheErrorAndCurrentOnesDoNot() {
        assertEquals(1, availabilityCheck(app, 1L, true).size());
        app.getSystemService(NotificationManager.class).cancelAll();
        // The current version, when disabled, still counts as unavailable.
        assertEquals(1, availabilityCheck(app, (long) ApiAvailabilityCodes.playServicesVersion, false).size());
        app.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(0, availabilityCheck(app, (long) ApiAvailabilityCodes.playServicesVersion, true).size());

        // An unknown message code is only logged under GoogleApiAvailability and posts nothing.
        new ApiAvailabilityHandler(new ApiAvailabilityApi(), app).sendEmptyMessage(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Don't know how to handle this message: 7\n", log("GoogleApiAvailability"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void replyHandlersReportErrorListsAndUnreachableChannels() {
        // Each handler reports a different channel, listed in the same order below.
        MessageChannel.ReplyHandler[] handlers = {new PigeonUtils(), new PigeonCallbackHandler(8), new PigeonCallbackHandler(3)};
        String[] channels = {"WebViewClient.doUpdateVisitedHistory", "WebChromeClient.onHideCustomView",
            "WebViewClient.onReceivedClientCertRequest"};
        for (int i = 0; i < handlers.length; i++) {
            // A three-element list is logged as code: message (details).
            handlers[i].reply(Arrays.asList("bad-url", "Not loaded", "details"));
            assertEquals("bad-url: Not loaded (details)\n", log("FlutterError"));
            // A one-element list and an empty list are treated as success and log nothing.
            handlers[i].reply(Collections.singletonList(null));
            handlers[i].reply(Collections.emptyList());
            assertEquals("", log("FlutterError"));
            // A null reply means the channel could not be reached. The log names the full channel
            // and ends with empty details.
            handlers[i].reply(null);
            assertEquals("channel-error: Unable to establish connection on channel: "
                + "'dev.flutter.pigeon.webview_flutter_android." + channels[i] + "'. ()\n", log("FlutterError"));
        }
    }

    @Test
    public void resultCallbackLogsFailuresUnderItsKind() {
        // A failed Kotlin Result is built from its boxed form, as Java sees it.
        Result failed = Result.box_impl(new Result.Failure(new IllegalStateException("denied")));
        // map returns Unit and logs the failure under a tag chosen by the first argument: 0 gives
        // SslErrorHandler and 1 gives PermissionRequest.
        assertSame(Unit.INSTANCE, new ResultCallback(0, "tag").map(failed));
        assertEquals("Failed: tag denied\n", log("SslErrorHandler"));
        assertSame(Unit.INSTANCE, new ResultCallback(1, "camera").map(failed));
        assertEquals("Failed: camera denied\n", log("PermissionRequest"));
        // A successful result logs nothing.
        new ResultCallback(0, "tag").map(Result.box_impl(Result.constructor_impl(Unit.INSTANCE)));
        assertEquals("", log("SslErrorHandler"));
    }

    @Test
    public void providersHandOutTheSharedExecutorNewMapsAndTheirArgument() {
        PigeonCallbackHandler handler = new PigeonCallbackHandler(8);
        assertNotNull(handler.provide(null));
        // The executor is shared: a handler built with other arguments hands out the same
        // instance.
        assertSame(handler.provide(null), new PigeonCallbackHandler(null, 1).provide(null));
        Object map = new PigeonUtils().create();
        assertTrue(map instanceof ConcurrentHashMap && ((ConcurrentHashMap<?, ?>) map).isEmpty());
        // Each create call returns a new, empty ConcurrentHashMap.
        assertNotSame(map, new PigeonUtils().create());
        TaskRef task = new TaskRef() {};
        // transform returns its argument unchanged.
        assertSame(task, handler.transform(task));
    }

    @Test
    public void tasksForwardAndRegistriesLoad() {
        List<Object> got = new ArrayList<>();
        // Each task forwards its values to the consumer. The key event task passes handled false,
        // pending id 9, then 100 and 250, which match the event's down and event times.
        new IntCallbackTask(got::add, 5).run();
        new AudioFocusListener(got::add).onAudioFocusChange(-1);
        KeyEvent event = new KeyEvent(100, 250, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0);
        new KeyEventDispatchTask((handled, id, down, time) -> got.addAll(Arrays.asList(handled, id, down, time)),
            new KeyEventBridge.PendingEvent(9L), 100, event).run();
        assertEquals(Arrays.asList(5, -1, false, 9L, 100L, 250L), got);

        // Loading each registry class must create its singleton without throwing.
        assertNotNull(NestedRegistry.INSTANCE);
        assertNotNull(DoubleNestedRegistry.INSTANCE);
        assertNotNull(QuadNestedRegistry.INSTANCE);
        assertNotNull(DoubleNestedPropertyRegistry.INSTANCE);
        assertNotNull(ChannelRegistrar.INSTANCE);
        ContainerFactory factory = new ContainerFactory();
        assertTrue(factory.d() instanceof ResultCallback);
        assertNotSame(factory.d(), factory.d());
    }
}
