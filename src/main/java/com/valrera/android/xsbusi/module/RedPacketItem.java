package com.valrera.android.xsbusi.module;

/**
 * One red packet source of the server's config.
 */
public class RedPacketItem {
    public int id;
    public int excess;
    public int redBeanLimit;
    /** "low,up" or a single value */
    public String baseBeans;
    /** a weight per type, index = type (1 video, 2 check-in, 3 red packet) */
    public int[] types;
    public int isdouble;
    public int hasClose;
    /** "total,video" */
    public String redPackets;
    public int sceneParmas;
    public int scene;
    public long cd;
    public int fullScreen;
    public int fullScreenparams;
}
