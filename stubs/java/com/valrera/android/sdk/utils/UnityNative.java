// Stand-in for Unity's receiving side of the library's events: writes each event to the log.
package com.valrera.android.sdk.utils;

import android.util.Log;

public class UnityNative {
    private static final String TAG = "UnityNative";

    public static void OnEvent(String event) {
        Log.i(TAG, event);
    }

    public static void OnEventString(String event, String json) {
        Log.i(TAG, event + " " + json);
    }
}
