/*
 * Receives book download start, progress, finish and errors; only onFinish is required.
 * EllaReaderApi.startDownload reports ERROR_DOWNLOAD_ALREADY while a download runs.
 */
package com.quanozo.saassdk;

public interface IDownloadListener {
    int ERROR_DOWNLOAD_NET = 1020;
    int ERROR_DOWNLOAD_PERMISSION = 1021;
    int ERROR_DOWNLOAD_STOP = 1022;
    int ERROR_DOWNLOAD_OTHER = 1023;
    int ERROR_DOWNLOAD_SIGN = 1024;
    int ERROR_DOWNLOAD_LINK = 1025;
    int ERROR_DOWNLOAD_ALREADY = 1026;

    default void onStart(String bookName) {

    }
    void onFinish(String bookName);
    default void onProgress(String book, float progress) {
    }

    default void onError(String book, int code, String msg) {
    }
}
