/*
 * Runs one scripted pass in Unity's role and prints what happens. It starts a server and an
 * Activity and installs a bridge that prints every callback. It then calls init and waits for both
 * configs, with floatOpen set, before asking source 6 for a packet. Finally it claims that packet
 * and idles the main looper so the ad answer and the resulting callback run.
 */
package com.valrera.android.xsbusi.service;

import android.app.Activity;
import android.os.Looper;

import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.GameServer;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part against the stand-in server: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        // Sends every logged line, including the library's UnityNative and XSAdSdk lines, to the
        // console.
        ShadowLog.stream = System.out;
        GameServer server = new GameServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BridgeHelper.setBridge(new BridgeHelper.Bridge() {
            @Override
            public void XSSdkCallback(String method, String json) {
                System.out.println("Unity got " + method + " " + json);
            }
        });
        ServiceManager.init(activity, server.getAddress());
        RedPacketService service = ServiceManager.getService(RedPacketService.class);
        // The loop has no limit: it keeps idling until the red packet config is in and the init
        // config reports floatOpen as 1.
        while (service.config == null || !ServiceManager.getService(InitConfigService.class).isFloatOpen()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RedPacketRewardConfig packet = service.getRedPacketRewardConfig(6, 6);
        System.out.println("Unity got a packet: configId " + packet.configId + ", value " + packet.value
                + ", type " + packet.type + ", videovalue " + packet.videovalue);
        service.getRedPacketReward(packet.configId, true);
        // The claim's ad answer was posted to the main looper, so idling here is what delivers the
        // callback before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
