/*
 * Hosts the app's screen and answers four method-channel calls from the UI: start or stop
 * InCallService, switch the huddle audio mode, route audio to the speaker, and report a voice
 * gain. onCreate registers handleMethodCall, which dispatches on the method name.
 * routeAudioToSpeaker is shared by two of those calls and uses communicationDeviceTypes so it
 * never pulls audio away from an attached headset. When the activity is opened through a call
 * notification, it shows over the lock screen and turns the screen on. The static block computes
 * the manufacturer flag and the device-type set once per class load.
 */
package org.selnoren.bzhuddle;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.BaseActivity;
import unnamed.Checks;
import unnamed.CollectionUtils;
import unnamed.MethodCallData;
import unnamed.MethodResultSink;

public final class MainActivity extends BaseActivity {

    /**
     * True when the lowercased manufacturer is one of the three names in the static block. It
     * skips the volume boost and lowers the reported voice gain.
     */
    public static final boolean isXiaomiFamily;

    /**
     * Output types treated as personal listening devices. If any of them is available,
     * routeAudioToSpeaker leaves routing alone.
     */
    public static final Set<Integer> communicationDeviceTypes;

    public static void handleMethodCall(MainActivity activity, MethodCallData call, MethodResultSink result) {
        Object arguments = call.arguments;
        switch (call.method) {
            case "setInCall": {
                Intent serviceIntent;
                // A null or non-Boolean argument counts as "off" and stops the service.
                Boolean enabled = arguments instanceof Boolean ? (Boolean) arguments : null;
                if (Checks.areEqual(enabled, Boolean.TRUE)) {
                    // Only PERMISSION_GRANTED from checkSelfPermission starts the service. Any
                    // other result skips it silently, and the call still reports success.
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            serviceIntent = new Intent(activity, InCallService.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // From Android 8, a service started this way must call
                                // startForeground within the system's time limit, which
                                // InCallService.onStartCommand does.
                                activity.startForegroundService(serviceIntent);
                            } else {
                                activity.startService(serviceIntent);
                            }
                        }
                        catch (Exception e) {
                            Log.w("bzcall", "in-call service not started: " + e);
                        }
                    }
                } else {
                    // Calling stopService on a service that is not running does nothing, so "off"
                    // can be sent repeatedly.
                    serviceIntent = new Intent(activity, InCallService.class);
                    activity.stopService(serviceIntent);
                }
                result.success(null);
                return;
            }
            case "setHuddleActive": {
                Boolean active = arguments instanceof Boolean ? (Boolean) arguments : null;
                // A null or non-Boolean argument is treated as false and turns the huddle off.
                boolean on = active != null ? active : false;
                if (on) {
                    activity.routeAudioToSpeaker();
                    // While the huddle is on, the hardware volume keys adjust the voice-call
                    // stream.
                    activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    if (!isXiaomiFamily) {
                        Object systemService = activity.getSystemService(Context.AUDIO_SERVICE);
                        AudioManager am = systemService instanceof AudioManager ? (AudioManager) systemService : null;
                        if (am != null) {
                            try {
                                int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                                int cur = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                                // The volume is raised only when it is below 70% of the maximum.
                                // For example, with max 7 the threshold is 4.9, so level 4 jumps
                                // to 7 while level 5 stays. Flag 0 shows no volume UI, and a
                                // SecurityException is ignored.
                                if (max > 0 && cur < max * 0.7) {
                                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);
                                }
                            }
                            catch (SecurityException securityException) {
                            }
                        }
                    }
                } else {
                    // This undoes the setVolumeControlStream made when the huddle turned on.
                    activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                    // On Android 12+, routing was set with setCommunicationDevice, so turning the
                    // huddle off clears that selection. Failures are ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Object systemService = activity.getSystemService(Context.AUDIO_SERVICE);
                        AudioManager am = systemService instanceof AudioManager ? (AudioManager) systemService : null;
                        if (am != null) {
                            try {
                                am.clearCommunicationDevice();
                            }
                            catch (Exception exception) {
                            }
                        }
                    } else {
                        // Before Android 12, routeAudioToSpeaker switched the speakerphone on.
                        Object systemService = activity.getSystemService(Context.AUDIO_SERVICE);
                        if (systemService instanceof AudioManager) {
                            ((AudioManager) systemService).setSpeakerphoneOn(false);
                        }
                    }
                }
                result.success(null);
                return;
            }
            case "routeToSpeaker": {
                activity.routeAudioToSpeaker();
                result.success(null);
                return;
            }
            case "voiceGain": {
                // Returns the gain factor as a double: 1.0 for the flagged manufacturers and 2.0
                // for every other device.
                result.success(isXiaomiFamily ? 1.0 : 2.0);
                return;
            }
        }
        // Reached only when no case matched, because every case returns after replying.
        result.notImplemented();
    }

    public final void setShowOverLockScreen(boolean enabled) {
        // From Android 8.1 these activity methods replace the window flags. Both branches set or
        // clear the same two behaviours: showing over the lock screen and turning the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setShowWhenLocked(enabled);
            this.setTurnScreenOn(enabled);
            return;
        }
        Window window = this.getWindow();
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public final void routeAudioToSpeaker() {
        Object systemService = this.getSystemService(Context.AUDIO_SERVICE);
        AudioManager am = systemService instanceof AudioManager ? (AudioManager) systemService : null;
        if (am != null) {
            // Any exception from the audio calls is swallowed, so routing is best effort and this
            // method never throws.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12+ selects a communication device explicitly instead of toggling
                    // the speakerphone.
                    List<AudioDeviceInfo> outputs = am.getAvailableCommunicationDevices();
                    // A headset or hearing device is available: leave the routing alone.
                    for (AudioDeviceInfo device : outputs) {
                        if (communicationDeviceTypes.contains(device.getType())) {
                            return;
                        }
                    }
                    AudioDeviceInfo speaker = null;
                    for (AudioDeviceInfo device : outputs) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            speaker = device;
                            break;
                        }
                    }
                    // When no built-in speaker is present, the routing is left unchanged.
                    if (speaker == null) {
                        return;
                    }
                    am.setCommunicationDevice(speaker);
                } else if (!am.isWiredHeadsetOn() && !am.isBluetoothScoOn()) {
                    am.setSpeakerphoneOn(true);
                }
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Accepts a notification tap only when its action is one of the two selection actions and its
     * "payload" extra starts with "call:". A null intent, action or payload gives false; for
     * example, "call:42" passes and "invite:42" fails.
     */
    public static boolean isCallNotificationIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        if (action == null) {
            return false;
        }
        if (!action.equals("SELECT_NOTIFICATION") && !action.equals("SELECT_FOREGROUND_NOTIFICATION")) {
            return false;
        }
        String payload = intent.getStringExtra("payload");
        return payload != null && payload.startsWith("call:");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this activity with each call, so the static handler can reach its audio routing
        // and service starting.
        setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
                // Only Persian gets a translated channel name here; every other language uses the
                // English one.
                String channelName = Checks.areEqual(language, "fa") ? "دعوت\u200cها" : "Invites";
                // High importance lets invite notifications appear as heads-up alerts.
                notificationManager.createNotificationChannel(new NotificationChannel("invites", channelName, NotificationManager.IMPORTANCE_HIGH));
            }
        }
        if (!MainActivity.isCallNotificationIntent(getIntent())) return;
        setShowOverLockScreen(true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers taps while the activity already exists, since the call notification reopens it
        // with SINGLE_TOP and REORDER_TO_FRONT.
        if (!MainActivity.isCallNotificationIntent(intent)) return;
        this.setShowOverLockScreen(true);
    }

    static {
        // Lowercasing with Locale.ROOT keeps the manufacturer comparison independent of the
        // device's locale.
        isXiaomiFamily = CollectionUtils.setOf(new String[]{"xiaomi", "redmi", "poco"})
            .contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        communicationDeviceTypes = CollectionUtils.setOf(new Integer[]{
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_HEARING_AID});
    }
}
