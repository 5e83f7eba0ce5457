/*
 * Sends debug messages straight to logcat, with no switch and no file capture.
 */
package com.mivezo.utils;

import android.util.Log;

/**
 * 调试日志
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
