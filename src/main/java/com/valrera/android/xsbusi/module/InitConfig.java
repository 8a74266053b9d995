/*
 * Gson fills this from the init config answer; data stays null when absent.
 */
package com.valrera.android.xsbusi.module;

public class InitConfig extends BaseRespBean {
    public Data data;

    public static class Data {
        public int floatOpen;
        public int randomRewardPage;
        public int randomBefore;
        public int levelGo;
    }
}
