package com.valrera.android.xsbusi;

/**
 * Holds the callback object that Unity hands in.
 */
public class BridgeHelper {

    public interface Bridge {
        void XSSdkCallback(String method, String json);
    }

    private static Bridge bridge;

    public static void setBridge(Bridge b) {
        bridge = b;
    }

    public static Bridge getBridge() {
        return bridge;
    }
}
