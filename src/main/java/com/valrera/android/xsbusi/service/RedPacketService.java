/*
 * Creates red-packet reward offers from the server config that BaseService loads, pays them out
 * after a rewarded video, and decides when to show interstitial or full-screen ads around them.
 * getRewardConfig builds each offer and stores it in rewardConfigMap under its configId.
 * getRedPacketReward, onRedPacketOpen and onRedPacketClosed later look offers up by that id, and
 * rewardDoingIds stops one id from being claimed twice at once. Most public entry points first
 * call isConfigDataReady and return a neutral value (0, false, null or Integer.MAX_VALUE) when the
 * config is missing. Daily level-skip usage is stored separately in DataCenter under a day stamp.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;
import com.valrera.android.xsbusi.module.RedPacketItem;
import com.valrera.android.xsbusi.module.StarRewardConfig;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.view.RewardPopup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class RedPacketService extends BaseService<RedPacketConfigV2> {

    /**
     * Starts true so isExpired reports a stale config until the first successful update; nothing
     * in this class sets it back to true afterwards.
     */
    private boolean expired =true;

    /**
     * Day key for the level-skip counter, so the counter resets when the formatted day changes;
     * the format uses the JVM default time zone.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");

    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        // Set after super so the fresh config counts as current once the base class has finished
        // handling the update.
        expired = false;
    }

    /**
     * DataCenter keys: the day stamp of the last reset and the number of level skips used on that
     * day.
     */
    private static final String LEVEL_CHEAT_TIME = "level_cheat_time";
    private static final String LEVEL_CHEAT_COUNT = "level_cheat_count";

    /**
     * 以吊卡ID为key保存的红包列表
     * 服务端提供吊卡ID来点击领取
     */
    private Map<String, RedPacketRewardConfig> rewardConfigMap = new HashMap<>();

    /**
     * 正在领取流程中的吊卡ID
     * 用来防止同时点击两个，导致后面的无法领取
     */
    private Set<String> rewardDoingIds = new HashSet<>();
    /**
     * Bound to the main looper, so delayed interstitials run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Overloads below default the server sequence id and the index to 0.
     */
    private RedPacketRewardConfig getRewardConfig(int sourceId) {
        return getRewardConfig(sourceId, 0);
    }

    private RedPacketRewardConfig getRewardConfig(int sourceId, int rid) {
        return getRewardConfig(sourceId, rid, 0);
    }

    /**
     * Returns null and logs an event when the item is missing, the value is 0 or the type is -1;
     * source 6 failures are not logged. For types 1 and 3, videovalue = value * isdouble, so value
     * 50 with isdouble 2 gives 100.
     */
    private RedPacketRewardConfig getRewardConfig(int sourceId, int rid, int index) {
        RedPacketItem redPacketItem = getRedPacketItemById(sourceId);
        if (redPacketItem == null) {
            UnityNative.OnEvent("GETREWARD_ERROR_SOURCENOTFOUND:" + sourceId);
            return null;
        }
        RedPacketRewardConfig rewardConfig = new RedPacketRewardConfig();
        rewardConfig.value = getRewardValue(redPacketItem);
        rewardConfig.type = getRewardType(redPacketItem);
        if (rewardConfig.type == 3 || rewardConfig.type == 1) {
            rewardConfig.videovalue = rewardConfig.value * redPacketItem.isdouble;
        }
        //如果是红包掉落锁住红包 那么服务端会生成一个序列id
        rewardConfig.rid = rid;
        rewardConfig.closeable = redPacketItem.hasClose == 1;
        rewardConfig.sourceId = sourceId;
        rewardConfig.index = index;
        rewardConfig.doublevalue = redPacketItem.isdouble;
        // Source 6 is often refused on purpose by the quota in getRewardType, so its refusals are
        // not reported as errors.
        if (rewardConfig.value == 0 || rewardConfig.type == -1) {
            if (rewardConfig.sourceId != 6) {
                UnityNative.OnEvent("GETREWARD_ERROR_VORT:" + rewardConfig.value + ":" + rewardConfig.type);
            }
            return null;
        }
        // Only accepted offers are stored; claim, open and close calls find them here by configId.
        rewardConfigMap.put(rewardConfig.configId, rewardConfig);
        return rewardConfig;
    }

    /**
     * Checks run in this order: the global daily cap, then the per-item cap, then baseBeans. A
     * reached cap returns excess, and a per-item cap with excess 0 yields 0, which getRewardConfig
     * rejects. baseBeans "30" gives 30, "10,20" gives 10 to 19, and "20,10" gives 20. An empty
     * baseBeans gives 0.
     */
    int getRewardValue(RedPacketItem item) {
        // The global cap is skipped when either totalLimit or excess is 0.
        if (config.data.totalLimit != 0 && item.excess != 0) {
            int todayGain = GameDataService.getTodayGain();
            if (todayGain >= config.data.totalLimit) {
                return item.excess;
            }
        }
        if (item.redBeanLimit != 0) {
            int gain = GameDataService.getTodayGain(item.id);
            if (gain >= item.redBeanLimit) {
                return item.excess;
            }
        }
        if (!TextUtils.isEmpty(item.baseBeans)) {
            String[] split = item.baseBeans.split(",");
            if (split.length == 1) {
                return Utils.getIntValue(split[0]);
            } else if (split.length > 1) {
                //随机值
                int low = Utils.getIntValue(split[0]);
                int up = Utils.getIntValue(split[1]);
                if (low >= up) {
                    return low;
                } else {
                    // nextInt excludes its bound, so up itself is never returned; the low >= up
                    // check keeps the bound positive.
                    int random = new Random().nextInt(up - low);
                    return low + random;
                }
            }
        }
        return 0;
    }

    //type 1视频2打卡3红包
    private int getRewardType(RedPacketItem item) {
        // -1 from the helper is passed straight back as failure.
        int type = Utils.randomArrayIndex(item.types);
        if (type == -1) {
            return -1;
        }

        // Source 6 also needs the float switch to be on and a quota string "total,video". With
        // "5,2", a sixth outstanding offer is refused, and once 2 video offers exist a picked
        // video type 1 becomes type 2.
        if (item.id == 6) {
            if (!ServiceManager.getService(InitConfigService.class).isFloatOpen()) {
                return -1;
            }
            //需要检查数量
            int redCount = 0;
            int videoCount = 0;
            // Counts only offers still in the map: claiming and onGameCreate remove source 6
            // offers, but closing one does not.
            for (Map.Entry<String, RedPacketRewardConfig> entry : rewardConfigMap.entrySet()) {
                if (entry.getValue().sourceId == 6) {
                    if (entry.getValue().type == 1) {
                        videoCount++;
                    }
                    redCount++;
                }
            }

            if (!TextUtils.isEmpty(item.redPackets)) {
                String[] split = item.redPackets.split(",");
                // A quota string without exactly two parts refuses the offer, as does an empty one
                // below.
                if (split.length != 2) {
                    return -1;
                }
                int totalLimit = Utils.getIntValue(split[0]);
                int videoLimit = Utils.getIntValue(split[1]);
                if (redCount >= totalLimit) {
                    //超过数量限制
                    return -1;
                }
                if (videoCount >= videoLimit) {
                    if (type == 1) {
                        type = 2;
                    }
                }
            } else {
                return -1;
            }
        }

        return type;
    }

    /**
     * Linear search that reads config.data.baseTvConfig without a null check, so callers must have
     * passed isConfigDataReady first; returns the first item with a matching id.
     */
    public RedPacketItem getRedPacketItemById(int id) {
        for (RedPacketItem item : config.data.baseTvConfig) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Drops all outstanding source 6 offers and every in-progress claim id when a game starts.
     */
    public void onGameCreate() {
        //清空sourceId为6的红包
        Set<String> deleteSet = new HashSet<>();
        for (Map.Entry<String, RedPacketRewardConfig> entry : rewardConfigMap.entrySet()) {
            if (entry.getValue().sourceId == 6) {
                deleteSet.add(entry.getKey());
            }
        }
        for (String key : deleteSet) {
            rewardConfigMap.remove(key);
        }
        rewardDoingIds.clear();
    }

    /**
     * Computes a value from item 1 with the same caps as offers and records it with
     * GameDataService under source 1; no offer is stored.
     */
    public int getBallHitReward() {
        if (!isConfigDataReady()) {
            return 0;
        }
        RedPacketItem redPacketItem = getRedPacketItemById(1);
        if (null == redPacketItem) {
            UnityNative.OnEvent("GETREWARD_ERROR_SOURCENOTFOUND:" + 1);
            return 0;
        }
        int reward = getRewardValue(redPacketItem);
        ServiceManager.getService(GameDataService.class).onRTReward(1, reward);
        return reward;
    }

    public int getLevelStarReward(int level, int star) {
        if (!isConfigDataReady()) {
            return 0;
        }
        if (config.data.starts == null) {
            return 0;
        }
        int coef = 0;
        // No break, so if several entries share the star id, the last one's coefficient wins.
        for (StarRewardConfig s : config.data.starts) {
            if (s.id == star) {
                coef = s.coefficient;
            }
        }
        if (coef == 0) {
            return 0;
        }
        // The coefficient itself is the reward, recorded under source 10.
        ServiceManager.getService(GameDataService.class).onRTReward(10, coef);
        return coef;
    }

    /**
     * True on every sceneParmas-th level: with 3 that is levels 3, 6, 9 and so on. A sceneParmas
     * of 0 makes the modulo throw ArithmeticException.
     */
    public boolean hasRedBox(int level) {
        if (!isConfigDataReady()) {
            return false;
        }
        RedPacketItem redPacketItem = getRedPacketItemById(2);
        if (null == redPacketItem) {
            UnityNative.OnEvent("GETREWARD_ERROR_SOURCENOTFOUND:" + 2);
            return false;
        }
        return level % redPacketItem.sceneParmas == 0;
    }

    /**
     * 获取摇钱树倒计时
     */
    public long getAirFloatRewardCD() {
        return getCDRewardCD(6);
    }

    /**
     * 获取空投cd
     */
    public long getAirDropCDTime() {
        return getCDRewardCD(4);
    }

    /**
     * 获取CD触发,type = 5 的cd
     */
    public long getCDRewardCD() {
        return getCDRewardCD(5);
    }

    /**
     * Integer.MAX_VALUE serves as a "no cooldown available" result when the config is not ready or
     * the item has no cd.
     */
    private long getCDRewardCD(int sourceId) {
        if (!isConfigDataReady()) {
            return Integer.MAX_VALUE;
        }
        RedPacketItem redPacketItem = getRedPacketItemById(sourceId);
        if (redPacketItem == null || redPacketItem.cd == 0) {
            UnityNative.OnEvent("GETCD_ERROR_SOURCE:" + sourceId);
            return Integer.MAX_VALUE;
        }
        return redPacketItem.cd;
    }

    /**
     * 当关卡结束时调用，告诉服务器你通关的最后一个关卡
     */
    public void reportLevel(int level) {
        // DeepService is notified before the request; the gate/num post always sends starts 0, and
        // every response is ignored.
        ServiceManager.getService(DeepService.class).onKeyLevel(level);
        Map<String, Object> params = new HashMap<>();
        params.put("gateNumber", level);
        params.put("starts", 0);
        postRequest("gate/num", params, new RequestHandler<BaseRespBean>() {

            @Override
            public void onPostRequestSuccess(String url, BaseRespBean data, String msg) {
            }

            @Override
            public void onPostRequestFail(String url, int code, String msg) {
            }

            @Override
            public void onPostRequestServerError(String url, String action, String msg) {
            }

        });
    }

    /**
     * 游戏事件调用
     */
    public RedPacketRewardConfig getRedPacketRewardConfig(int type, int sourceId) {
        // The type argument selects the config item and is used as the source id; the sourceId
        // argument is not read.
        if (!isConfigDataReady()) {
            return null;
        }

        if (type == 3 || type == 7) {
            return getRandomRewardConfig(type);
        } else {
            return getRewardConfig(type);
        }
    }

    /**
     * Scene 1 counts calls and, with sceneParmas 4, returns null three times and an offer on the
     * fourth before resetting. Scene 2 is a percent chance, so with sceneParmas 30 an offer comes
     * when rand is 0 to 29. Other scenes give null.
     */
    private RedPacketRewardConfig getRandomRewardConfig(int type) {
        RedPacketItem redPacketItem = getRedPacketItemById(type);
        if (redPacketItem == null) {
            return null;
        }
        if (redPacketItem.scene == 1) {
            int appearCount = GameDataService.getRandomCount(type);
            appearCount++;
            if (appearCount >= redPacketItem.sceneParmas) {
                // The counter is reset before building the offer, so it restarts even if
                // getRewardConfig then refuses.
                GameDataService.setRandomCount(type, 0);
                return getRewardConfig(type);
            } else {
                GameDataService.setRandomCount(type, appearCount);
                return null;
            }
        } else if (redPacketItem.scene == 2) {
            Random random = new Random();
            int rand = random.nextInt(100);
            if (redPacketItem.sceneParmas > rand) {
                return getRewardConfig(type);
            }
        }
        return null;
    }

    public void getRedPacketReward(final String configId, boolean rewind) {
        if (!isConfigDataReady()) {
            return;
        }
        final RedPacketRewardConfig rewardConfig = rewardConfigMap.get(configId);
        if (rewardConfig == null) {
            sendGetRewardCallback(-1, "未找到对应的红包配置", configId, 0);
            return;
        }
        // Logged before the duplicate check, so repeated taps still produce a REWARD_START event;
        // rewind only sets this event's video flag.
        onRewardEvent(rewardConfig, "REWARD_START", rewind);
        // An id stays in rewardDoingIds until a callback is sent or the ad reports a cooldown, so
        // repeated taps do not start a second video.
        if (rewardDoingIds.contains(configId)) {
            return;
        }
        rewardDoingIds.add(configId);

        AdData data = new AdData();
        data.setId(rewardConfig.sourceId + "");
        data.setSource(rewardConfig.sourceId + "");
        data.setType("reward_video");
        data.setRedPacket(true);
        XSAdSdk.showAd(data, new XSAdSdk.VideoRewardCallback() {
            @Override
            public void onAdPlay() {

            }

            @Override
            public void onAdOver() {
                // The offer is removed before paying, so it cannot be claimed again; the payout
                // amount comes from GameDataService, not from rewardConfig.value.
                rewardConfigMap.remove(rewardConfig.configId);
                int reward = ServiceManager.getService(GameDataService.class).onRedPacketReward(rewardConfig.sourceId);
                // sendGetRewardCallback also clears the id from rewardDoingIds.
                sendGetRewardCallback(0, "领取成功", rewardConfig.configId, reward);
                onRewardEvent(rewardConfig, "REWARD_OVER", true);
                Random random = new Random();
                int rand = random.nextInt(100);
                // getRandomRewardPage is used as a percent chance of showing the reward popup.
                if (rand < ServiceManager.getService(InitConfigService.class).getRandomRewardPage()) {
                    RewardPopup.showRewardPopup(rewardConfig, reward);
                }
            }

            @Override
            public void onAdOver(String msg) {
            }

            @Override
            public void onAdCD() {
                // Cooldown only unlocks the id and sends no callback, so the game hears nothing
                // for this attempt.
                rewardDoingIds.remove(configId);
            }

            @Override
            public void onAdError() {
                // The offer stays in the map, and the callback unlocks the id, so the player can
                // retry the same configId.
                sendGetRewardCallback(-2, "视频播放失败，请重试领取", configId, 0);
            }
        });
    }

    /**
     * Mode 1 returns true on every fullScreenparams-th close: with 3, closes one and two store the
     * count and the third clears it and returns true. Mode 2 is a percent chance out of 100.
     */
    private boolean isRedPackClosePlayFullVideo(int sourceId) {
        RedPacketItem item = getRedPacketItemById(sourceId);
        if (null != item) {
            if (item.fullScreen == 1) {
                int count = GameDataService.getRedPacketCloseCount(item.id);
                count++;
                if (count >= item.fullScreenparams) {
                    GameDataService.clearRedPacketCloseCount(item.id);
                    return true;
                } else {
                    GameDataService.setRedPacketCloseCount(item.id, count);
                }
            } else if (item.fullScreen == 2) {
                Random random = new Random();
                int rand = random.nextInt(100);
                if (item.fullScreenparams > rand) {
                    return true;
                }
            }
        }

        return false;
    }

    public void onRedPacketClosed(String configId) {

        if (!isConfigDataReady()) {
            return;
        }
        RedPacketRewardConfig rewardConfig = rewardConfigMap.get(configId);
        if (rewardConfig == null) {
            return;
        }
        // Source 6 offers stay in the map after closing, so they still count against the quota
        // until claimed or until onGameCreate runs.
        if (rewardConfig.sourceId != 6) {
            rewardConfigMap.remove(configId);
        }
        if (isRedPackClosePlayFullVideo(rewardConfig.sourceId)) {
            // Played without a callback, so only the FullAD event is reported.
            playCloseFullVideo(rewardConfig.sourceId, null);
        }
    }

    public void onRedPacketOpen(String configId) {

        if (!isConfigDataReady()) {
            return;
        }
        RedPacketRewardConfig rewardConfig = rewardConfigMap.get(configId);
        if (rewardConfig == null) {
            return;
        }
        // Only type 2 offers can trigger an interstitial, with getRandomBefore as the percent
        // chance.
        if (rewardConfig.type == 2) {
            int randomBefore = ServiceManager.getService(InitConfigService.class).getRandomBefore();
            Random random = new Random();
            if (random.nextInt(100) < randomBefore) {
                showIntersitialDelay(rewardConfig.sourceId);
            }
        }
    }

    public void showIntersitialDelay(int sourceId) {
        // The interstitial is shown 1000 ms later on the main thread, and all of its ad callbacks
        // are ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdData data = new AdData();
                data.setId(sourceId + "");
                data.setSource(sourceId + "");
                data.setType("interstitial");
                XSAdSdk.showAd(data, new XSAdSdk.VideoRewardCallback() {
                    @Override
                    public void onAdPlay() {

                    }

                    @Override
                    public void onAdOver() {

                    }

                    @Override
                    public void onAdOver(String msg) {

                    }

                    @Override
                    public void onAdCD() {

                    }

                    @Override
                    public void onAdError() {

                    }
                });
            }
        }, 1000);
    }

    /**
     * callback may be null; play, over and error are forwarded to it, while the message variant
     * and cooldown are dropped.
     */
    private void playCloseFullVideo(final int sourceId, final XSAdSdk.VideoRewardCallback callback) {
        AdData data = new AdData();
        data.setId(sourceId + "");
        data.setSource(sourceId + "");
        data.setType("full_video");
        XSAdSdk.showAd(data, new XSAdSdk.VideoRewardCallback() {
            @Override
            public void onAdPlay() {
                if (null != callback) {
                    callback.onAdPlay();
                }
                // JSON failures are swallowed so the ad flow continues without the FullAD event.
                try {
                    JSONObject json = new JSONObject();
                    json.put("source", sourceId + "");
                    UnityNative.OnEventString("FullAD", json.toString());
                } catch (Exception e) {

                }
            }

            @Override
            public void onAdOver() {
                if (null != callback) {
                    callback.onAdOver();
                }
            }

            @Override
            public void onAdOver(String msg) {

            }

            @Override
            public void onAdCD() {

            }

            @Override
            public void onAdError() {
                if (null != callback) {
                    callback.onAdError();
                }
            }
        });
    }

    /**
     * Codes used here are 0 for success, -1 when the offer is not found and -2 when the video
     * fails. The id is removed from rewardDoingIds first, so every reported outcome unlocks it
     * even if building or sending the JSON then throws.
     */
    private void sendGetRewardCallback(int code, String msg, String configId, int reward) {
        try {
            rewardDoingIds.remove(configId);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("msg", msg);
            jsonObject.put("configId", configId);
            jsonObject.put("reward", reward);
            BridgeHelper.getBridge().XSSdkCallback("redpacket_got", jsonObject.toString());
            // Non-zero codes are also logged as REWARD_ERROR with the message.
            if (code != 0) {
                UnityNative.OnEvent("REWARD_ERROR:" + configId + ":" + msg);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected String getRequestAction() {
        // Config endpoint the base service requests for RedPacketConfigV2.
        return "base/tv/config/v4";
    }

    @Override
    protected boolean isUpdateBlocked() {
        return true;
    }

    /**
     * Reports a config error on every failed check, so each early return in the public methods
     * logs once.
     */
    private boolean isConfigDataReady() {
        if (config == null || config.data == null || config.data.baseTvConfig == null) {
            reportConfigError();
            return false;
        }
        return true;
    }

    private void onRewardEvent(RedPacketRewardConfig rewardConfig, String event, boolean rewind) {
        try {
            JSONObject eventInfo = new JSONObject();
            eventInfo.put("cfgId", rewardConfig.configId);
            eventInfo.put("source", rewardConfig.sourceId + "");
            // "1" or "0" as a string, matching what the event consumer reads from the other string
            // fields.
            eventInfo.put("video", rewind ? "1" : "0");
            UnityNative.OnEventString(event, eventInfo.toString());
        } catch (Exception e) {

        }

    }

    public int getLevelCheatCount() {
        int usedCount = getLevelCheatUseCount();
        int totalCount = ServiceManager.getService(InitConfigService.class).getLevelGo();
        // Clamped so a lowered getLevelGo cannot go negative: a total of 3 with 5 used gives 0.
        return Math.max(totalCount - usedCount, 0);
    }

    /**
     * A read on a new day, or with no stored stamp, writes today's stamp and a count of 0, so this
     * getter has side effects.
     */
    public int getLevelCheatUseCount() {
        // Date takes milliseconds, so TimeService's current time is used as epoch milliseconds
        // here.
        String time = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String saveTime = DataCenter.getString(LEVEL_CHEAT_TIME, null);
        if (time.equals(saveTime)) {
            return DataCenter.getInt(LEVEL_CHEAT_COUNT, 0);
        }
        DataCenter.putString(LEVEL_CHEAT_TIME, time);
        DataCenter.putInt(LEVEL_CHEAT_COUNT, 0);
        return 0;
    }

    public void onLevelCheatUsed() {
        // Reading through the getter first resets a previous day's count, so the first skip of a
        // day stores 1.
        int currentCount = getLevelCheatUseCount();
        DataCenter.putInt(LEVEL_CHEAT_COUNT, currentCount + 1);
    }
}
