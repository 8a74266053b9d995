package com.valrera.android.xsbusi.service;

public class TimeService {
    private volatile long offset;

    /**
     * The server's time: the device clock corrected by the Date header of the last answer.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis() + offset;
    }

    void onServerTime(long serverTime) {
        offset = serverTime - System.currentTimeMillis();
    }
}
