package com.valrera.android.xsbusi.gamemodule;

import java.util.UUID;

/**
 * A red packet handed to the game; the game opens, closes and claims it by configId.
 */
public class RedPacketRewardConfig {
    public String configId = UUID.randomUUID().toString();
    public int value;
    public int type;
    public int videovalue;
    public int rid;
    public boolean closeable;
    public int sourceId;
    public int index;
    public int doublevalue;
}
