/*
 * Every method ignores its Context and only passes its arguments through record into CALLS, which
 * nothing clears. Unlike the Flurry SDK, setters such as setLogEnabled or setUseHttps change
 * nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which can't be had. It has only the static methods that
 * SkyNetAgentWapper looks up by reflection; each logs what it got and records the call in CALLS as
 * "name(arg, ...)", so a test can see that it was reached. Nothing is sent anywhere.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /** Every call received, oldest first. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private FlurryAgent() {
    }

    private static void record(String name, Object... args) {

        StringBuilder b = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                b.append(", ");
            }
            b.append(args[i]);
        }
        String call = b.append(')').toString();

        Log.i(TAG, call);
        CALLS.add(call);

    }

    public static void onStartSession(Context context, String apiKey) {
        record("onStartSession", apiKey);
    }

    public static void onEndSession(Context context) {
        record("onEndSession");
    }

    public static void setContinueSessionMillis(long millis) {
        record("setContinueSessionMillis", millis);
    }

    public static void setReportLocation(boolean reportLocation) {
        record("setReportLocation", reportLocation);
    }

    public static void setCaptureUncaughtExceptions(boolean enabled) {
        record("setCaptureUncaughtExceptions", enabled);
    }

    public static void logEvent(String eventId) {
        record("logEvent", eventId);
    }

    public static void logEvent(String eventId, boolean timed) {
        record("logEvent", eventId, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        record("logEvent", eventId, parameters);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        record("logEvent", eventId, parameters, timed);
    }

    public static void endTimedEvent(String eventId) {
        record("endTimedEvent", eventId);
    }

    public static void onError(String errorId, String message, String errorClass) {
        record("onError", errorId, message, errorClass);
    }

    public static void onPageView() {
        record("onPageView");
    }

    public static void setLogEnabled(boolean enabled) {
        record("setLogEnabled", enabled);
    }

    public static void setUseHttps(boolean useHttps) {
        record("setUseHttps", useHttps);
    }

    public static void setUserId(String userId) {
        record("setUserId", userId);
    }

    public static void setAge(int age) {
        record("setAge", age);
    }

    public static void setGender(byte gender) {
        record("setGender", gender);
    }

}
