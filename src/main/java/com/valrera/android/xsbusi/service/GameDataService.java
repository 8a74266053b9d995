package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.RedPacketItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The player's gains and counters, saved in DataCenter. Gains are kept per day of the server's time.
 */
public class GameDataService {
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");

    private static String gainKey() {
        return "today_gain_" + sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
    }

    public static int getTodayGain() {
        return DataCenter.getInt(gainKey(), 0);
    }

    public static int getTodayGain(int sourceId) {
        return DataCenter.getInt(gainKey() + "_" + sourceId, 0);
    }

    public void onRTReward(int sourceId, int reward) {
        // One day key for both sums, so a reward at midnight is not split across two days.
        String key = gainKey();
        DataCenter.putInt(key, DataCenter.getInt(key, 0) + reward);
        DataCenter.putInt(key + "_" + sourceId, DataCenter.getInt(key + "_" + sourceId, 0) + reward);
    }

    /**
     * Credits one claimed packet of the source, valued by the source's reward rule.
     */
    public int onRedPacketReward(int sourceId) {
        RedPacketService redPacketService = ServiceManager.getService(RedPacketService.class);
        RedPacketItem item = redPacketService.getRedPacketItemById(sourceId);
        int reward = item == null ? 0 : redPacketService.getRewardValue(item);
        onRTReward(sourceId, reward);
        return reward;
    }

    public static int getRandomCount(int type) {
        return DataCenter.getInt("random_count_" + type, 0);
    }

    public static void setRandomCount(int type, int count) {
        DataCenter.putInt("random_count_" + type, count);
    }

    public static int getRedPacketCloseCount(int id) {
        return DataCenter.getInt("close_count_" + id, 0);
    }

    public static void setRedPacketCloseCount(int id, int count) {
        DataCenter.putInt("close_count_" + id, count);
    }

    public static void clearRedPacketCloseCount(int id) {
        setRedPacketCloseCount(id, 0);
    }
}
