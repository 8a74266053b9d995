package com.valrera.android.xsbusi.view;

import android.app.AlertDialog;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;

public class RewardPopup {

    /**
     * Tells the player, on the game's Activity, the reward of a claimed packet.
     */
    public static void showRewardPopup(RedPacketRewardConfig config, int reward) {
        new AlertDialog.Builder(ServiceManager.getActivity())
                .setTitle("恭喜获得红包")
                .setMessage("+" + reward)
                .setPositiveButton("确定", null)
                .show();
    }
}
