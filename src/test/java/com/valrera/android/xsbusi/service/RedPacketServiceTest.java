/*
 * Robolectric tests that drive RedPacketService and its helpers against a loopback GameServer.
 * Before each test the ad answer is reset to WATCHED, a fresh server starts, and the bridge
 * records every callback. ServiceManager.init then runs and the test waits until both configs have
 * arrived. Checks read bridge callbacks, the server's recorded bodies and log lines of the
 * UnityNative, XSAdSdk and BaseService tags through ShadowLog. Answers from background threads
 * land only when the test idles the main looper, hence the polling and idling throughout.
 */
package com.valrera.android.xsbusi.service;

import android.app.Activity;

import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.GameServer;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;
import com.valrera.android.xsbusi.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedPacketServiceTest {
    /**
     * The red packet config action, used as a key into the server's answers and bodies maps.
     */
    private static final String V4 = "base/tv/config/v4";
    /**
     * Each bridge call as "method json"; claim clears it before each claim.
     */
    private final List<String> callbacks = new ArrayList<>();
    private GameServer server;
    private RedPacketService service;

    @Before
    public void start() throws Exception {
        // The ad answer is static in XSAdSdk and some tests set ERROR or CD, so it is reset before
        // each test.
        XSAdSdk.setAnswer(XSAdSdk.WATCHED);
        server = new GameServer();
        BridgeHelper.setBridge((method, json) -> callbacks.add(method + " " + json));
        startAndWait(() -> service.config != null && ServiceManager.getService(InitConfigService.class).config != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Every init builds a new Activity and drops all services, so service is fetched again
     * afterwards; tests also call this to restart against changed server answers.
     */
    private void startAndWait(BooleanSupplier done) throws Exception {
        ServiceManager.init(Robolectric.buildActivity(Activity.class).setup().get(), server.getAddress());
        service = ServiceManager.getService(RedPacketService.class);
        waitFor(done);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 seconds, before the
        // final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Substring match against every message logged under the tag.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Idling runs the ad answer XSAdSdk posts and whatever callbacks follow from it; the result is
     * the empty string when no callback came.
     */
    private String claim(RedPacketRewardConfig packet) {
        callbacks.clear();
        service.getRedPacketReward(packet.configId, true);
        shadowOf(getMainLooper()).idle();
        return String.join("\n", callbacks);
    }

    @Test
    public void startFetchesBothConfigs() {
        // The recorded body proves the red packet fetch reached the server.
        assertTrue(server.bodies.containsKey(V4));
        assertTrue(ServiceManager.getService(InitConfigService.class).isFloatOpen());
        assertEquals(7, service.getRedPacketItemById(7).id);
        assertNull(service.getRedPacketItemById(9));
    }

    @Test
    public void withoutRedPacketConfigEveryCallReportsItAndReturnsDefaults() throws Exception {
        // Code 1 takes the failure path, so the red packet config stays null; the wait is on the
        // log line because no config will ever arrive.
        server.answers.put(V4, "{\"code\":1,\"msg\":\"closed\"}");
        startAndWait(() -> logged("BaseService", "code 1 closed"));
        assertNull(service.getRedPacketRewardConfig(5, 5));
        assertEquals(0, service.getBallHitReward());
        assertEquals(0, service.getLevelStarReward(1, 2));
        assertFalse(service.hasRedBox(5));
        assertEquals(Integer.MAX_VALUE, service.getAirDropCDTime());
        // Five calls above were made without that config, and each one is expected to report
        // CONFIG_ERROR once.
        assertEquals(5, ShadowLog.getLogsForTag("UnityNative").stream().filter(l -> l.msg.equals("CONFIG_ERROR:" + V4)).count());

        // With the server stopped, the connection is refused and the answer takes the server-error
        // path, logged with the exception text.
        server.stop();
        startAndWait(() -> logged("BaseService", V4 + ": java.net.ConnectException"));
        assertEquals(0, service.getBallHitReward());
    }

    @Test
    public void createPacket() {
        // Expects source 5 to give a type 3 packet worth 20, with a video value of 40 and no close
        // button, while source 2 gives a closeable type 2 packet with no video value; each packet
        // gets its own UUID configId.
        RedPacketRewardConfig packet = service.getRedPacketRewardConfig(5, 5);
        assertEquals(20, packet.value);
        assertEquals(3, packet.type);
        assertEquals(40, packet.videovalue);
        assertFalse(packet.closeable);
        RedPacketRewardConfig checkIn = service.getRedPacketRewardConfig(2, 2);
        assertEquals(2, checkIn.type);
        assertEquals(0, checkIn.videovalue);
        assertTrue(checkIn.closeable);
        assertNotEquals(packet.configId, checkIn.configId);

        // An unknown source gives null plus an event, and all-zero type weights make
        // randomArrayIndex return -1, reported with the value 20 and -1.
        assertNull(service.getRedPacketRewardConfig(9, 9));
        assertTrue(logged("UnityNative", "GETREWARD_ERROR_SOURCENOTFOUND:9"));
        service.getRedPacketItemById(5).types = new int[]{0, 0, 0, 0};
        assertNull(service.getRedPacketRewardConfig(5, 5));
        assertTrue(logged("UnityNative", "GETREWARD_ERROR_VORT:20:-1"));
    }

    @Test
    public void claimPacket() {
        RedPacketRewardConfig packet = service.getRedPacketRewardConfig(5, 5);
        // A watched video yields a code 0 callback with reward 20, credits source 5 for today and
        // shows the popup; a second claim of the same configId is expected to answer code -1.
        assertTrue(claim(packet).contains("\"code\":0,\"msg\":\"领取成功\",\"configId\":\"" + packet.configId + "\",\"reward\":20"));
        assertEquals(20, GameDataService.getTodayGain(5));
        assertTrue(logged("UnityNative", "REWARD_START"));
        assertTrue(logged("UnityNative", "REWARD_OVER"));
        assertTrue(logged("XSAdSdk", "reward_video id=5"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(claim(packet).contains("\"code\":-1"));
    }

    @Test
    public void failedClaimsCanBeRetried() {
        RedPacketRewardConfig packet = service.getRedPacketRewardConfig(5, 5);
        XSAdSdk.setAnswer(XSAdSdk.ERROR);
        // An ad error answers code -2, and a cooldown answers nothing at all. Neither uses up the
        // packet, so a later watched ad still succeeds.
        assertTrue(claim(packet).contains("\"code\":-2"));
        XSAdSdk.setAnswer(XSAdSdk.CD);
        assertEquals("", claim(packet));
        XSAdSdk.setAnswer(XSAdSdk.WATCHED);
        assertTrue(claim(packet).contains("\"code\":0"));
    }

    @Test
    public void openingCheckInPacketShowsInterstitialAfterOneSecond() {
        // Only the type 2 packet from source 2 should schedule an interstitial, exactly 1000 ms
        // later: nothing after 999 ms, one XSAdSdk log after one more.
        service.onRedPacketOpen(service.getRedPacketRewardConfig(5, 5).configId);
        service.onRedPacketOpen(service.getRedPacketRewardConfig(2, 2).configId);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(logged("XSAdSdk", "interstitial"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(logged("XSAdSdk", "interstitial id=2"));
        assertEquals(1, ShadowLog.getLogsForTag("XSAdSdk").size());
    }

    @Test
    public void everySecondCloseShowsFullVideo() {
        // The first close of a source 2 packet shows no full video; the second triggers one,
        // reported as a FullAD event carrying the source.
        service.onRedPacketClosed(service.getRedPacketRewardConfig(2, 2).configId);
        shadowOf(getMainLooper()).idle();
        assertFalse(logged("XSAdSdk", "full_video"));
        service.onRedPacketClosed(service.getRedPacketRewardConfig(2, 2).configId);
        shadowOf(getMainLooper()).idle();
        assertTrue(logged("UnityNative", "FullAD {\"source\":\"2\"}"));
    }

    @Test
    public void sourceSixIsCappedUntilGameCreate() {
        // Source 6 is expected to hand out types 1 and 2, then refuse after a third packet is
        // closed. Claiming that third packet lets it hand out packets again, onGameCreate restarts
        // at type 1, and floatOpen 0 stops it entirely.
        assertEquals(1, service.getRedPacketRewardConfig(6, 6).type);
        assertEquals(2, service.getRedPacketRewardConfig(6, 6).type);
        RedPacketRewardConfig third = service.getRedPacketRewardConfig(6, 6);
        service.onRedPacketClosed(third.configId);
        assertNull(service.getRedPacketRewardConfig(6, 6));
        claim(third);
        assertNotNull(service.getRedPacketRewardConfig(6, 6));
        service.onGameCreate();
        assertEquals(1, service.getRedPacketRewardConfig(6, 6).type);
        ServiceManager.getService(InitConfigService.class).config.data.floatOpen = 0;
        assertNull(service.getRedPacketRewardConfig(6, 6));
    }

    @Test
    public void ballHitRewardIsInRangeAndCredited() {
        // The reward is expected in the range 10 to 19 and credited to source 1 for today.
        int reward = service.getBallHitReward();
        assertTrue(reward >= 10 && reward < 20);
        assertEquals(reward, GameDataService.getTodayGain(1));
    }

    @Test
    public void levelStarReward() {
        // Star id 2 on level 4 pays 20 and unknown star id 9 pays 0, so today's total is 20.
        assertEquals(20, service.getLevelStarReward(4, 2));
        assertEquals(0, service.getLevelStarReward(4, 9));
        assertEquals(20, GameDataService.getTodayGain());
    }

    @Test
    public void redBoxEveryFifthLevel() {
        // Level 10 is a multiple of five and has a red box; level 7 has none.
        assertTrue(service.hasRedBox(10));
        assertFalse(service.hasRedBox(7));
    }

    @Test
    public void cooldowns() {
        assertEquals(60, service.getAirFloatRewardCD());
        assertEquals(300, service.getAirDropCDTime());
        assertEquals(120, service.getCDRewardCD());
    }

    @Test
    public void reportLevel() throws Exception {
        // The report is posted on a background thread, so the test waits until the server has
        // recorded a gate/num body.
        service.reportLevel(12);
        waitFor(() -> server.bodies.containsKey("gate/num"));
        assertTrue(server.bodies.get("gate/num").contains("\"gateNumber\":12"));
        assertTrue(logged("UnityNative", "KEY_LEVEL:12"));
    }

    @Test
    public void levelSkipsResetOnTheServersNextDay() {
        // Expects three skips a day. Moving the server clock one day ahead through onServerTime,
        // callable from this package, brings the count back to three.
        assertEquals(3, service.getLevelCheatCount());
        service.onLevelCheatUsed();
        assertEquals(1, service.getLevelCheatUseCount());
        assertEquals(2, service.getLevelCheatCount());
        ServiceManager.getService(TimeService.class).onServerTime(System.currentTimeMillis() + 86400000L);
        assertEquals(3, service.getLevelCheatCount());
    }

    @Test
    public void valueRules() {
        // With the low bound above the high bound, "20,10" is still expected to give 20. The lines
        // after push source 7's gain and limits so that its value stays 5 and then becomes
        // unavailable.
        service.getRedPacketItemById(5).baseBeans = "20,10";
        assertEquals(20, service.getRedPacketRewardConfig(5, 5).value);
        ServiceManager.getService(GameDataService.class).onRTReward(7, 200);
        assertEquals(5, service.getRedPacketRewardConfig(7, 7).value);
        service.config.data.totalLimit = 200;
        service.getRedPacketItemById(7).redBeanLimit = 0;
        assertEquals(5, service.getRedPacketRewardConfig(7, 7).value);
        service.getRedPacketItemById(7).excess = 0;
        service.getRedPacketItemById(7).redBeanLimit = 200;
        assertNull(service.getRedPacketRewardConfig(7, 7));
    }

    @Test
    public void sceneOneByCountSceneTwoByChance() {
        // Source 3 is expected to give a packet on every third request (null, null, 30, null), and
        // source 7 to give none once sceneParmas is 0.
        assertNull(service.getRedPacketRewardConfig(3, 3));
        assertNull(service.getRedPacketRewardConfig(3, 3));
        assertEquals(30, service.getRedPacketRewardConfig(3, 3).value);
        assertNull(service.getRedPacketRewardConfig(3, 3));
        assertNotNull(service.getRedPacketRewardConfig(7, 7));
        service.getRedPacketItemById(7).sceneParmas = 0;
        assertNull(service.getRedPacketRewardConfig(7, 7));
    }

    @Test
    public void utilsOnBadNumbersAndEmptyWeights() {
        assertEquals(7, Utils.getIntValue(" 7"));
        assertEquals(0, Utils.getIntValue("x"));
        assertEquals(-1, Utils.randomArrayIndex(new int[0]));
        // Weights {0,0,4} total 4, and any draw from 0 to 3 first goes negative at index 2, so the
        // result is always 2.
        assertEquals(2, Utils.randomArrayIndex(new int[]{0, 0, 4}));
    }
}
