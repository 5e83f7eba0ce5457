/*
 * A single shared receiver for viewer download events that forwards them to one attached
 * IDownloadListener for one book code. attach sets the target. The viewer then reports the start
 * (notice type 11), progress, finish, or failure through notice type 12 and state codes 8 to 10,
 * and pauseDownload stops the download from outside. Every listener call is posted to the main
 * thread. Each ending path first schedules clearing of the shared downloading and requesting flags
 * at 490 ms, then reports at 500 ms and calls resetState, which detaches the listener and book
 * code.
 */
package com.quanozo.saassdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

/**
 * 下载控制类
 */
class DownloadControl implements BookViewerCallback {
    /**
     * Read when each posted task runs, not when it was posted, so a later attach or reset changes
     * which listener a pending callback reaches.
     */
    IDownloadListener listener;
    String bookCode;
    /**
     * Set by each progress report and cleared by the cleanup task; pauseDownload reads it to
     * choose between stopping the viewer and reporting a pause straight away.
     */
    private static volatile boolean downloading = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DownloadControl() {
    }

    /**
     * 获取DownloadControl的实例
     *
     * @return DownloadControl实例
     */
    static DownloadControl getInstance() {
        return DownloadControlInstance.INSTANCE;
    }

    /**
     * 内部类
     * 用于创建DownloadControl实例
     */
    private static class DownloadControlInstance {
        private static final DownloadControl INSTANCE = new DownloadControl();
    }

    /**
     * 通知错误信息
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    private void reportError(int code, String msg) {
        // Cleanup runs at 490 ms, 10 ms before this report, so the flags in EllaReaderApi are
        // already cleared when onError arrives.
        clearDownloadFlags();
        handler.postDelayed(() -> {
            IDownloadListener l = listener;
            if (l != null) {
                l.onError(bookCode, code, msg);
            }
            resetState(false);
        }, 500);
    }

    /**
     * 绑定
     *
     * @param bookCode 书籍编号
     * @param listener 下载回调
     */
    void attach(String bookCode, IDownloadListener listener) {
        this.bookCode = bookCode;
        this.listener = listener;
    }

    @Override
    public void onViewerReadPermissionNotice(int type, String message) {
        ReaderUtils.logInfo("MainActivity", "type=" + type + " onViewerReadPermissionNotice: " + message);
        // Type 11 posts the start callback and then asks the viewer to begin downloading; type 12
        // is a failure.
        if (type == 11) {
            handler.post(() -> {
                IDownloadListener downloadListener = listener;
                if (downloadListener != null) {
                    downloadListener.onStart(bookCode);
                }
            });
            QuanoZoViewer.startDownload();
        } else if (type == 12) {
            clearDownloadFlags();
            handler.postDelayed(() -> {
                if (listener != null) {
                    final String message0 = message;
                    String msg = ReaderUtils.parseMessage(message0);
                    // A network-timeout message is passed on unchanged with code 1020. Any other
                    // message gets code 1021 and the text from ReaderUtils.parseMessage, or the
                    // raw message when that parse yields an empty string.
                    if (TextUtils.equals(message0, "联网超时")) {
                        listener.onError(bookCode, 1020, message0);
                    } else {
                        listener.onError(bookCode, 1021,
                                TextUtils.isEmpty(msg) ? message0 : msg);
                    }
                }
                resetState(false);
            }, 500);
        }
    }

    @Override
    public void onStateCodeNotice(int state) {
        ReaderUtils.logInfo("EllaReaderDownload", "onStateCodeNotice, state=" + state);
        // Only state codes 8, 9 and 10 end the download here, each with its own error code; other
        // states are only logged.
        if (state == 8) {
            reportError(IDownloadListener.ERROR_DOWNLOAD_NET, "书籍下载失败");
        } else if (state == 9) {
            reportError(IDownloadListener.ERROR_DOWNLOAD_SIGN, "获取签名密钥失败");
        } else if (state == 10) {
            reportError(IDownloadListener.ERROR_DOWNLOAD_LINK, "流量订单失败");
        }
    }

    @Override
    public void isViewerReady(boolean isViewerReady) {

    }

    @Override
    public void bookPageButtonVisible(boolean visible) {

    }

    @Override
    public void onPageStateNotice(int state, int pageNo) {

    }

    @Override
    public View getHudView(ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void onTipsEnable(boolean isEnable) {

    }

    @Override
    public void onTipsShow(boolean isShow) {

    }

    @Override
    public void onClassModeResult(String[] classResult) {

    }

    @Override
    public void onSubtitleSplit(int pageNo, int lineIndex, Object[] subtitleList, String controller) {

    }

    @Override
    public void onSubtitleSelect(Object[] subtitleList) {

    }

    @Override
    public void onSubtitleDeacon(String controller) {

    }

    @Override
    public void onControllDeaconPlay() {

    }

    @Override
    public void onAutoPageDown(int pageIndex) {

    }

    @Override
    public void onClassModeEnd() {

    }

    @Override
    public void onPageEnd(int pageEndType) {

    }

    @Override
    public void onBookEnd() {

    }

    @Override
    public void onBookDownloadFinish() {
        ReaderUtils.logInfo("TAG", "download finish");
        clearDownloadFlags();
        handler.postDelayed(() -> {
            IDownloadListener downloadListener = listener;
            if (downloadListener != null) {
                downloadListener.onFinish(bookCode);
            }
            resetState(true);
        }, 500);
    }

    @Override
    public void onBookDownloadProgress(float progress) {
        ReaderUtils.logInfo("TAG", "download progress:" + progress);
        // Each progress report sets the flag again and mirrors it into EllaReaderApi, so a later
        // EllaNet.post, which calls pauseDownload, takes the stopping branch.
        downloading = true;
        EllaReaderApi.getInstance().setDownloading(downloading);
        handler.post(() -> {
            IDownloadListener downloadListener = listener;
            if (downloadListener != null) {
                downloadListener.onProgress(bookCode, progress);
            }
        });
    }

    @Override
    public void onViewerNotice(int writeLogResult) {

    }

    @Override
    public void onMemoryOverflow() {

    }

    /**
     * 重置状态
     *
     * @param terminated 下载是否完成
     */
    void resetState(boolean terminated) {
        // Only an unfinished download resets the reader activity; a finished one just drops the
        // listener and the book code.
        if (!terminated) {
            ReaderUtils.resetActivity();
        }
        listener = null;
        bookCode = null;
    }

    /**
     * 暂停下载
     */
    void pauseDownload() {
        // When no progress has arrived, the stop error is posted at once and only the listener is
        // dropped, leaving bookCode and the flags as they are.
        if (downloading) {
            try {
                QuanoZoViewer.stopDownload();
                notifyPaused();
            } catch (Throwable th) {
                notifyPaused();
                ReaderUtils.logError("stopDownload", th.getMessage());
            }
        } else {
            handler.post(() -> {
                IDownloadListener l = listener;
                if (l != null) {
                    l.onError(getInstance().bookCode, IDownloadListener.ERROR_DOWNLOAD_STOP, "下载已暂停");
                }
                listener = null;
            });
        }
    }

    /**
     * 通知下载停止
     */
    void notifyPaused() {
        clearDownloadFlags();
        handler.postDelayed(() -> {
            IDownloadListener l = listener;
            if (l != null) {
                l.onError(getInstance().bookCode, IDownloadListener.ERROR_DOWNLOAD_STOP, "下载已暂停");
            }
            resetState(false);
        }, 500);
    }

    /**
     * 延迟清除下载与请求标记
     */
    void clearDownloadFlags() {
        // The 490 ms delay keeps the flags set until just before the 500 ms listener reports that
        // follow each call.
        handler.postDelayed(() -> {
            downloading = false;
            EllaReaderApi.getInstance().setDownloading(false);
            EllaReaderApi.getInstance().setRequesting(false);
        }, 490);
    }
}
