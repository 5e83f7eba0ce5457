/*
 * Lets the host app follow and shape a reading session: the reader reports loading, page progress,
 * mode changes, subtitles, class-mode answers and errors through these callbacks. It also asks the
 * app for its control view, logo margins and TTS settings. onControllerReady hands over an
 * IEllaReaderControl for driving the reader. Default methods cover the optional hooks, so
 * implementers must supply the rest.
 */
package com.quanozo.saassdk;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.tts.TTSConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * 阅读器回调
 */
public interface IEllaReaderUse {
    /**
     * Error codes for onError; EllaReaderApi.startReader also passes
     * IRequestListener.ERROR_IS_REQUESTING there, so handlers should not assume only these values.
     */
    int ELLA_ERROR_NO_PERMISSION = 1040;
    int ELLA_ERROR_NETWORK_ERROR = 1041;
    int ELLA_ERROR_OTHER = 1042;
    int ELLA_ERROR_NOT_DOWNLOAD = 1043;
    int ELLA_ERROR_DECOMPRESS = 1044;
    int ELLA_ERROR_INVALID_MD5 = 1045;
    int ELLA_ERROR_DATA = 1046;
    int ELLA_ERROR_START_INTERVAL_TOO_SHORT = 1047;
    int ELLA_ERROR_MD5FILE_ERR = 1048;
    int ELLA_ERROR_PAGE1_MD5 = 1049;
    int ELLA_ERROR_ANALYSIS_EMPTY = 10410;
    int ELLA_ERROR_READ_MODE_NOT_SUPPORT = 10411;
    /**
     * Read mode values are not sequential: education is 3, learn 4 and class 5, with 2 unused
     * among these constants.
     */
    int ELLA_READ_MODE_MANUAL = 0;
    int ELLA_READ_MODE_AUTO = 1;
    int ELLA_READ_MODE_LEARN = 4;
    int ELLA_READ_MODE_CLASS = 5;
    int ELLA_READ_MODE_EDUCATION = 3;

    /**
     * 阅读器模式
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface EllaReadMode {
    }

    /**
     * 加载loading 回调
     */
    default void loadingBook() {
    }
    /**
     * 加载结束回调
     */
    default void loadingSuccess() {
    }
    /**
     * 加载loading报错
     */
    default void loadingErr(int state) {
    }
    /**
     * 加载时显示的View，默认为空
     */
    default View genLoadingView(Context context) {
        // The default returns null, meaning no view is supplied.
        return null;
    }
    /**
     * logo边距
     * 
     * @return margin
     */
    int logoRightMargin();
    /**
     * Top margin counterpart of logoRightMargin; both are required.
     */
    int logoTopMargin();
    /**
     * 生成控制层View
     * 
     * @param context
     * @return
     */
    View genControlView(Context context);
    /**
     * 消息通道，用于控制阅读器，详见{@link IEllaReaderControl};
     * 
     * @param controller
     */
    void onControllerReady(IEllaReaderControl controller);
    /**
     *  阅读器页面加载完成
     */
    void onLoadComplete(View contentView);
    /**
     * 绘本阅读结束
     */

    void onBookEnd();
    /**
     * 阅读进度
     */
    void onProgressChanged(String subtitlePage, int page, int max_page);

    /**
     * The annotation only marks intent: EllaReadMode lists no values and has SOURCE retention, so
     * nothing is checked at run time.
     */
    void onReaderModeChanged(@EllaReadMode int readerMode);
    /**
     * 阅读器暂停
     */
    void onPause();
    /**
     * 阅读器恢复
     */
    void onResume();
    /**
     * errCode 可参考{IEllaReaderUse.ELLA_ERROR_*}
     * 
     * @param errCode
     * @param msg
     */
    void onError(int errCode, String msg);
    /**
     * 退出阅读器
     */
    void onExit();
    /**
     * 阅读器就绪
     */
    void onSuccess();
    /**
     * 阅读器渲染成功
     */
    void onReaderSuccess();
    /**
     * 试读结束
     */
    void onTryEnd();
    /**
     * 阅读器初始化结束
     *
     * @param success
     */
    void onViewerReady(boolean success);
    /**
     * 字幕初始化
     */
    void onSubtitleStart();
    /**
     * 字幕初始化完成
     */
    void onSubtitleSentence(List<Sentence> sentences);
    /**
     * 字幕TTs配置
     */
    TTSConfig getSubtitleDeaconConfig();
    /**
     * 音频开始或停止播放
     *
     * @param playing
     */
    void onMediaPlay(boolean playing);
    /**
     * 字幕解析失败
     */
    void onSubtitleErr(String err);
    /**
     * 课堂模式答题结果
     */
    void onClassModeResult(QuestResult[] results);
    /**
     * 课堂模式结束
     */
    void onClassModeEnd();
    /**
     * 提示是否可用
     *
     * @param enable true:可用,false:不可用
     */
    default void onTipsEnable(boolean enable) {
    }
    /**
     * 提示出现或消失的回调
     * 
     * @param appear true：出现，false：消失
     */
    default void onTipsShow(boolean appear) {
    }

    /**
     * The start and stop hooks have no default and must be implemented.
     */
    void onStart();

    void onStop();
    /**
     * 是否允许返回键退出阅读器
     */
    default boolean canExitWithKEYBACK() {
        // Defaults to false; override and return true to permit back-key exit.
        return false;
    }
    /**
     * Input hooks default to false, leaving each event unclaimed by the app.
     */
    default boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }

    default boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    default boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    /**
     * 自动阅读模式下翻到下一页，默认调用 cn.quanozo.QuanoZoViewer#pageDown()
     *
     * @param pageId
     */
    default void onAutoPageDown(int pageId) {
        // Overriding this without calling QuanoZoViewer.pageDown replaces the default page turn in
        // auto mode.
        QuanoZoViewer.pageDown();
    }
    /**
     * 页面结束回调
     * 
     * @param pageId
     */
    default void onPageEnd(int pageId) {
    }
}
