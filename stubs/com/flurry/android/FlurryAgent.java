package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent; the analytics server is not part of this project. It
 * keeps the settings it is given and writes one log line under the tag "FlurryAgent" for each
 * report that would be sent to the server.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static String versionName;
    private static boolean captureUncaughtExceptions;
    private static boolean logEnabled;
    private static int logLevel;
    private static boolean logEvents;

    public static void setVersionName(String version) {
        versionName = version;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    /**
     * Only stored and printed here, so every report line is written even when false; in the real
     * agent it switches the SDK's own logcat output.
     */
    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "startSession apiKey=" + apiKey + " version=" + versionName + " captureUncaughtExceptions="
                + captureUncaughtExceptions + " logEnabled=" + logEnabled + " logLevel=" + logLevel
                + " logEvents=" + logEvents);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "endSession");
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null, false);
    }

    public static void logEvent(String eventName, boolean timed) {
        logEvent(eventName, null, timed);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        logEvent(eventName, parameters, false);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, "logEvent " + eventName + " parameters=" + parameters + " timed=" + timed);
    }

    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "endTimedEvent " + eventName + " parameters=" + parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.i(TAG, "onError " + errorId + " message=" + message + " errorClass=" + errorClass);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void setAge(int age) {
        Log.i(TAG, "setAge " + age);
    }

    public static void setGender(byte gender) {
        Log.i(TAG, "setGender " + (char) gender);
    }
}
