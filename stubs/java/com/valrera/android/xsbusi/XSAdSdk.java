// Stand-in for the ad SDK: shows no ad, logs what it was asked to show and answers on the main looper
// as a watched ad (onAdPlay, onAdOver), or with the answer a test has set.
package com.valrera.android.xsbusi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valrera.android.sdk.bean.AdData;

public class XSAdSdk {
    public static final int WATCHED = 0;
    public static final int ERROR = 1;
    public static final int CD = 2;
    private static int answer = WATCHED;

    public interface VideoRewardCallback {
        void onAdPlay();

        void onAdOver();

        void onAdOver(String msg);

        void onAdCD();

        void onAdError();
    }

    /** Only a test sets this: WATCHED, ERROR or CD for every later ad. */
    public static void setAnswer(int nextAnswer) {
        answer = nextAnswer;
    }

    public static void showAd(AdData data, final VideoRewardCallback callback) {
        Log.i("XSAdSdk", "showAd " + data);
        final int given = answer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (given == ERROR) {
                    callback.onAdError();
                } else if (given == CD) {
                    callback.onAdCD();
                } else {
                    callback.onAdPlay();
                    callback.onAdOver();
                }
            }
        });
    }
}
