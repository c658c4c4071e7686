package com.dalrevio.giinii.util;

import android.util.Log;

/**
 * Debug logging, a thin wrapper over Log.d.
 */
public class Debug {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
