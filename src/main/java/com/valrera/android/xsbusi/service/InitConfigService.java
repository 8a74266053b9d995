package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.module.InitConfig;

/**
 * The game's init config; every value is false/0 until it arrives.
 */
public class InitConfigService extends BaseService<InitConfig> {

    @Override
    protected String getRequestAction() {
        return "base/init/config";
    }

    private InitConfig.Data data() {
        return config == null || config.data == null ? new InitConfig.Data() : config.data;
    }

    public boolean isFloatOpen() {
        return data().floatOpen == 1;
    }

    /** Percent chance of the reward popup after a claim. */
    public int getRandomRewardPage() {
        return data().randomRewardPage;
    }

    /** Percent chance of an interstitial when a type 2 packet opens. */
    public int getRandomBefore() {
        return data().randomBefore;
    }

    /** Level skips allowed per day. */
    public int getLevelGo() {
        return data().levelGo;
    }
}
