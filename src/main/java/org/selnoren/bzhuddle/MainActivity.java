package org.selnoren.bzhuddle;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.BaseActivity;
import unnamed.Checks;
import unnamed.CollectionUtils;
import unnamed.MethodCallData;
import unnamed.MethodResultSink;

public final class MainActivity extends BaseActivity {

    public static final boolean isXiaomiFamily;

    public static final Set<Integer> communicationDeviceTypes;

    /**
     * Each handled method replies and returns. Any other method name falls through to
     * notImplemented.
     */
    public static void handleMethodCall(MainActivity activity, MethodCallData call, MethodResultSink result) {
        Object object = call.arguments;
        switch (call.method) {
            case "setInCall": {
                Intent serviceIntent;
                // Any value other than Boolean.TRUE stops the service, including null and
                // non-Boolean arguments.
                Boolean enabled = object instanceof Boolean ? (Boolean) object : null;
                if (Checks.areEqual(enabled, Boolean.TRUE)) {
                    // Only a result of 0 from checkSelfPermission starts the service. Any other
                    // result skips it silently, and the call still reports success.
                    if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                        try {
                            serviceIntent = new Intent(activity, InCallService.class);
                            if (Build.VERSION.SDK_INT >= 26) {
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
                    serviceIntent = new Intent(activity, InCallService.class);
                    activity.stopService(serviceIntent);
                }
                result.success(null);
                return;
            }
            case "setHuddleActive": {
                Boolean active = object instanceof Boolean ? (Boolean) object : null;
                // A null or non-Boolean argument counts as off.
                boolean on = active != null ? active : false;
                if (on) {
                    activity.routeAudioToSpeaker();
                    activity.setVolumeControlStream(0);
                    if (!isXiaomiFamily) {
                        Object systemService = activity.getSystemService("audio");
                        AudioManager am = systemService instanceof AudioManager ? (AudioManager) systemService : null;
                        if (am != null) {
                            try {
                                int max = am.getStreamMaxVolume(0);
                                int cur = am.getStreamVolume(0);
                                // The volume is raised to the maximum only when it is below 70
                                // percent of it. For example, with max 15, a current level of 10
                                // (below 10.5) becomes 15, while 11 stays unchanged.
                                if (max > 0 && (double) cur < (double) max * 0.7) {
                                    am.setStreamVolume(0, max, 0);
                                }
                            }
                            catch (SecurityException securityException) {
                            }
                        }
                    }
                } else {
                    // This undoes the setVolumeControlStream(0) made when the huddle turned on.
                    activity.setVolumeControlStream(Integer.MIN_VALUE);
                    if (Build.VERSION.SDK_INT >= 31) {
                        Object systemService = activity.getSystemService("audio");
                        AudioManager am = systemService instanceof AudioManager ? (AudioManager) systemService : null;
                        if (am != null) {
                            try {
                                // Releases the device chosen by setCommunicationDevice in
                                // routeAudioToSpeaker.
                                am.clearCommunicationDevice();
                            }
                            catch (Exception exception) {
                            }
                        }
                    } else {
                        // Before Android 12, routeAudioToSpeaker switched the speakerphone on.
                        Object systemService = activity.getSystemService("audio");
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
                // The gain is 1.0 on the Xiaomi family and 2.0 everywhere else.
                result.success(isXiaomiFamily ? Double.valueOf(1.0) : Double.valueOf(2.0));
                return;
            }
        }
        result.notImplemented();
    }

    public final void setShowOverLockScreen(boolean enabled) {
        // API 27 and later use the activity methods. Older versions set or clear the window flags,
        // so both enabling and disabling are handled.
        if (Build.VERSION.SDK_INT >= 27) {
            this.setShowWhenLocked(enabled);
            this.setTurnScreenOn(enabled);
            return;
        }
        Window window = this.getWindow();
        if (enabled) {
            window.addFlags(0x280000);
            return;
        }
        window.clearFlags(0x280000);
    }

    public final void routeAudioToSpeaker() {
        Object systemService = this.getSystemService("audio");
        AudioManager am = systemService instanceof AudioManager ? (AudioManager) systemService : null;
        if (am != null) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    List<AudioDeviceInfo> outputs = am.getAvailableCommunicationDevices();
                    // A headset or hearing device is available: leave the routing alone.
                    for (AudioDeviceInfo device : outputs) {
                        // If any listed device type is present, the method returns before choosing
                        // a speaker.
                        if (communicationDeviceTypes.contains(device.getType())) {
                            return;
                        }
                    }
                    AudioDeviceInfo speaker = null;
                    for (AudioDeviceInfo device : outputs) {
                        if (device.getType() == 2) {
                            speaker = device;
                            break;
                        }
                    }
                    // When no device of type 2 is present, the routing is left unchanged.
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
     * Returns false for a null intent, a null action or a missing payload. The "call:" prefix
     * check is case-sensitive.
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
        setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
                String channelName = Checks.areEqual(language, "fa") ? "دعوت\u200cها" : "Invites";
                notificationManager.createNotificationChannel(new NotificationChannel("invites", channelName, 4));
            }
        }
        if (!MainActivity.isCallNotificationIntent(getIntent())) return;
        setShowOverLockScreen(true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!MainActivity.isCallNotificationIntent(intent)) return;
        this.setShowOverLockScreen(true);
    }

    static {
        Set set = CollectionUtils.setOf(new String[]{"xiaomi", "redmi", "poco"});
        String manufacturer = Build.MANUFACTURER;
        // Locale.ROOT keeps lowercasing independent of the device locale. Because the match is
        // exact, a manufacturer string with extra words does not match.
        String string = manufacturer.toLowerCase(Locale.ROOT);
        isXiaomiFamily = set.contains(string);
        communicationDeviceTypes = CollectionUtils.setOf(new Integer[]{3, 4, 7, 26, 22, 23});
    }
}
