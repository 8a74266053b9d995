package com.valrera.android.xsbusi.utils;

import java.util.Random;

public class Utils {

    /**
     * The number in s, or 0 when it holds none.
     */
    public static int getIntValue(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Draws an index with chance proportional to its weight, or -1 when no weight is above 0.
     */
    public static int randomArrayIndex(int[] weights) {
        int total = 0;
        if (weights != null) {
            for (int w : weights) {
                total += Math.max(w, 0);
            }
        }
        if (total == 0) {
            return -1;
        }
        int rand = new Random().nextInt(total);
        for (int i = 0; ; i++) {
            rand -= Math.max(weights[i], 0);
            if (rand < 0) {
                return i;
            }
        }
    }
}
