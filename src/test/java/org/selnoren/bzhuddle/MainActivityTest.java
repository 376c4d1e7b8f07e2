/*
 * Tests MainActivity's invites channel, its lock-screen handling and the method calls the Dart
 * side sends it, using Robolectric shadows for audio, notifications and services. call is the
 * bridge: it hands invokeMethod a MethodCallData and a MethodResultSink that records each success
 * result or a notImplemented marker, so tests compare the reply list. devices fakes the audio
 * devices available for communication and fixes the voice stream maximum at 15, which the volume
 * tests rely on. It runs before launch or a routing call.
 */
package org.selnoren.bzhuddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.MethodCallData;
import unnamed.MethodResultSink;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    /**
     * Replies are gathered during invokeMethod itself, so the returned list holds whatever the
     * activity answered before that call returned. AppExample reuses this helper.
     */
    static List<Object> call(MainActivity activity, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        activity.invokeMethod(new MethodCallData(method, arguments), new MethodResultSink() {
            @Override public void success(Object result) { replies.add(result); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        });
        return replies;
    }

    /**
     * The activity reads both the action and the payload extra. Only a payload beginning with
     * lowercase call:, under either select action, shows it over the lock screen.
     */
    static Intent notificationIntent(String action, String payload) {
        return new Intent(action).putExtra("payload", payload);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each call replaces the whole available-device list, so a later call in a test drops the
     * devices set earlier.
     */
    private void devices(int... types) {
        List<AudioDeviceInfo> list = new ArrayList<>();
        for (int type : types) list.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        ShadowAudioManager shadow = shadowOf(audio);
        shadow.setAvailableCommunicationDevices(list);
        shadow.setStreamMaxVolume(15);
    }

    @Test
    public void launchCreatesTheInvitesChannelInTheDeviceLanguage() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        launch();
        assertEquals("Invites", nm.getNotificationChannel("invites").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("invites").getImportance());
        // Deleting the channel lets the second launch create it afresh, so its name reflects the
        // new language.
        nm.deleteNotificationChannel("invites");
        RuntimeEnvironment.setQualifiers("fa");
        launch();
        assertEquals("دعوت\u200cها", nm.getNotificationChannel("invites").getName());
    }

    @Test
    public void onlyACallNotificationShowsTheActivityOverTheLockScreen() {
        MainActivity called = Robolectric.buildActivity(MainActivity.class,
            notificationIntent("SELECT_NOTIFICATION", "call:42")).setup().get();
        assertTrue(shadowOf(called).getShowWhenLocked());
        assertTrue(shadowOf(called).getTurnScreenOn());

        // A single activity receives several intents through newIntent, which checks the
        // new-intent path as well as launch.
        ActivityController<MainActivity> plain = Robolectric.buildActivity(MainActivity.class).setup();
        // Each intent misses one condition: a chat payload, a capitalised Call, another action, or
        // no payload at all.
        for (Intent other : Arrays.asList(notificationIntent("SELECT_NOTIFICATION", "chat:1"),
                notificationIntent("SELECT_FOREGROUND_NOTIFICATION", "Call:1"),
                notificationIntent("OTHER", "call:1"), new Intent("SELECT_NOTIFICATION"))) {
            plain.newIntent(other);
            assertFalse(shadowOf(plain.get()).getShowWhenLocked());
        }
        // The foreground select action with a call payload also qualifies.
        plain.newIntent(notificationIntent("SELECT_FOREGROUND_NOTIFICATION", "call:7"));
        assertTrue(shadowOf(plain.get()).getShowWhenLocked());
        assertTrue(shadowOf(plain.get()).getTurnScreenOn());
    }

    @Test
    public void setInCallStartsTheServiceOnlyWithTheMicrophoneAndStopsItOtherwise() {
        MainActivity activity = launch();
        // Without RECORD_AUDIO the call still answers null, but no service start is recorded.
        assertEquals(Arrays.asList((Object) null), call(activity, "setInCall", true));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        assertEquals(Arrays.asList((Object) null), call(activity, "setInCall", true));
        assertEquals(InCallService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Anything other than Boolean true stops the service, including the string "true" and
        // null, and each is answered with null.
        for (Object off : Arrays.asList(false, "true", null)) {
            assertEquals(Arrays.asList((Object) null), call(activity, "setInCall", off));
            assertEquals(InCallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
        // None of the off values started the service again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void huddleRoutesToTheSpeakerAndRaisesALowVoiceVolume() {
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        // 10 of 15 is about 67%, under 70%, so turning the huddle on raises the voice stream to
        // its maximum of 15.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 10, 0);
        MainActivity activity = launch();
        assertEquals(Arrays.asList((Object) null), call(activity, "setHuddleActive", true));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        // While the huddle is on, the activity's volume keys control the voice call stream;
        // turning it off restores the default.
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        assertEquals(Arrays.asList((Object) null), call(activity, "setHuddleActive", false));
        assertNull(audio.getCommunicationDevice());
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.getVolumeControlStream());
    }

    @Test
    public void beforeAndroid12TheHuddleSwitchesTheSpeakerphoneOnAndOffAgain() {
        MainActivity activity = launch();
        // Pretending to run on API 30 sends the activity down the speakerphone path instead of the
        // communication-device one. The finally block puts SDK_INT back to 35 so later tests are
        // unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            call(activity, "setHuddleActive", true);
            assertTrue(audio.isSpeakerphoneOn());
            call(activity, "setHuddleActive", false);
            assertFalse(audio.isSpeakerphoneOn());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void volumeAtSeventyPercentStaysAndAHeadsetKeepsTheRouting() {
        devices(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // 11 of 15 is about 73%, at least 70%, so the volume is left at 11.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 11, 0);
        MainActivity activity = launch();
        call(activity, "setHuddleActive", true);
        // A wired headset among the devices keeps the current route, so no communication device is
        // set.
        assertNull(audio.getCommunicationDevice());
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // A BLE headset blocks routing as well, and with only an earpiece there is no built-in
        // speaker to pick.
        devices(AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        call(activity, "routeToSpeaker", null);
        assertNull(audio.getCommunicationDevice());
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        call(activity, "routeToSpeaker", null);
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void routeToSpeakerPicksTheBuiltInSpeaker() {
        devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        assertEquals(Arrays.asList((Object) null), call(launch(), "routeToSpeaker", null));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    }

    @Test
    public void voiceGainIsTwoAndOtherMethodsAreNotImplemented() {
        MainActivity activity = launch();
        // voiceGain answers the Double 2.0, while any unhandled name, here hangUp, gets
        // notImplemented.
        assertEquals(Arrays.asList(2.0), call(activity, "voiceGain", null));
        assertEquals(Arrays.asList("notImplemented"), call(activity, "hangUp", null));
    }
}
