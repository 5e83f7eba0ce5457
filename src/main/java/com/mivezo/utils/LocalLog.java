/*
 * Writes SDK log lines to Android logcat and can also append them to a text file. d, w and e each
 * print only while the print switch is on, then pass the line to capture. capture writes only when
 * capture is on and a log path has been set. switchLog sets both switches together, and they are
 * volatile so every thread sees the change. The file is reopened for each line, so a new path or
 * file name takes effect on the next call.
 */
package com.mivezo.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK日志: 打印到Android日志 (printOn), 记到本地文件 (captureOn, 文件为 logPath/fileName.txt)
 */
public class LocalLog {

    private static volatile boolean sPrintOn = true;
    /**
     * Capture is off by default, so file logging needs both switchLog(..., true) and a path from
     * setLogPath.
     */
    private static volatile boolean sCaptureOn = false;
    private static String sFileName = "local_log";
    /**
     * Stays null until setLogPath is called, and capture does nothing while it is null.
     */
    private static String sLogPath;

    public static void setFileName(String fileName) {
        sFileName = fileName;
    }

    public static void setLogPath(String logPath) {
        sLogPath = logPath;
    }

    /**
     * @param printOn   是否打印到Android日志
     * @param captureOn 是否记到本地文件
     */
    public static void switchLog(boolean printOn, boolean captureOn) {
        sPrintOn = printOn;
        sCaptureOn = captureOn;
    }

    public static void d(String tag, String msg) {
        if (sPrintOn) {
            Log.d(tag, msg);
        }
        capture("D", tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sPrintOn) {
            Log.w(tag, msg);
        }
        capture("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sPrintOn) {
            Log.e(tag, msg);
        }
        capture("E", tag, msg);
    }

    private static synchronized void capture(String level, String tag, String msg) {
        if (!sCaptureOn || sLogPath == null) {
            return;
        }
        // A new formatter is built on each call, and the method is synchronized, so no formatter
        // is shared between threads.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Append mode keeps earlier lines, and synchronized stops lines from different threads
        // from mixing. A failed write is only reported to logcat and is never thrown to the
        // caller.
        try (Writer writer = new FileWriter(new File(sLogPath, sFileName + ".txt"), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("LocalLog", "write log failed: " + e);
        }
    }
}
