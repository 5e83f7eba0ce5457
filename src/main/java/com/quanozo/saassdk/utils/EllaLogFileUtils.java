/*
 * Appends timestamped lines to log/ella_reader.log under the root path from EllaReaderApi, and
 * offers a one-line device summary. print2File creates the log directory if needed, then opens the
 * file for each call in append mode as UTF-8. The method is synchronized, so lines written from
 * different threads don't mix.
 */
package com.quanozo.saassdk.utils;

import android.os.Build;

import com.quanozo.saassdk.EllaReaderApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 阅读日志写入文件: SDK根目录下 log/ella_reader.log
 */
public class EllaLogFileUtils {
    /**
     * Built once when the class is first loaded, so EllaReaderApi's instance must be usable by
     * then, and the summary keeps the SDK version read at that moment.
     */
    public static final String DEVICE_INFO = "brand=" + Build.BRAND + ", model=" + Build.MODEL
            + ", android=" + Build.VERSION.RELEASE + ", api=" + Build.VERSION.SDK_INT
            + ", sdkVersion=" + EllaReaderApi.getInstance().getSdkVersion();

    private EllaLogFileUtils() {
    }

    /**
     * 追加一行日志到日志文件
     */
    public static synchronized void print2File(String tag, String msg) {
        File dir = new File(EllaReaderApi.getInstance().getRootPath(), "log");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "ella_reader.log"), true),
                StandardCharsets.UTF_8)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
