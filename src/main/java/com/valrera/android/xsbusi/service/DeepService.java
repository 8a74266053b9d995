package com.valrera.android.xsbusi.service;

import com.valrera.android.sdk.utils.UnityNative;

public class DeepService {

    /**
     * Reports the last level the player finished.
     */
    public void onKeyLevel(int level) {
        UnityNative.OnEvent("KEY_LEVEL:" + level);
    }
}
