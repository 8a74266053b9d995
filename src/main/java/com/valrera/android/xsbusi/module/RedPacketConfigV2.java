/*
 * Gson fills this from the red packet config answer; data can be null.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

public class RedPacketConfigV2 extends BaseRespBean {
    public Data data;

    public static class Data {
        public int totalLimit;
        public List<RedPacketItem> baseTvConfig;
        public List<StarRewardConfig> starts;
    }
}
