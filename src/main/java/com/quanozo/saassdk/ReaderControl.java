/*
 * Bridges the book viewer and the app embedding it. As the viewer's callback it turns viewer
 * notices into calls on the app's IEllaReaderUse, and as the controller handed to the app it
 * forwards paging, mode and volume requests to QuanoZoViewer. One process-wide instance carries a
 * reading session: init sets it up, setActivity and the lifecycle methods tie it to the reader
 * page, and destroyReader tears it down. Most notices reach the app on the main thread through
 * postUse. When the system destroys the reader page after saving its state, the viewer data is
 * kept and restoreFromSaveInstance reloads the session fields for the rebuilt page.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读控制: 阅读中绘本的回调(BookViewerCallback)，同时是交给接入方的控制器(IEllaReaderControl)
 */
class ReaderControl implements BookViewerCallback, IEllaReaderControl {
    private static final String TAG = "ReaderControl";

    /**
     * Main-thread handler used for every posted call into the app, including those from the nested
     * subtitle callbacks.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 阅读参数，见 EllaReaderApi#buildBundle
     */
    Bundle bundle;
    /**
     * 接入方的阅读回调
     */
    IEllaReaderUse readerUse;
    private IEllaSign ellaSign;
    /**
     * 调用 startReader 的 Activity
     */
    private Activity launcher;
    /**
     * 阅读页 EllaReaderActivity
     */
    private Activity readerActivity;
    private String bookCode;
    private String sign;
    private int readMode;
    /**
     * Loading overlay added by getHudView and faded out on the first ready notice.
     */
    private View loadingView;
    /**
     * Latest isViewerReady value; it gates pause, resume and loadingErr, and decides whether a
     * loading view is shown.
     */
    private boolean viewerReady;
    /**
     * 阅读页被系统回收(onSaveInstanceState 之后销毁)，等待重建
     */
    private boolean saveInstance;
    /**
     * 当前字幕文字
     */
    private StringBuilder subtitle = new StringBuilder();
    /**
     * Created lazily by getTTs and shut down in destroyReader; pauseReader stops its speech.
     */
    private EllaTTs ellaTTs;

    private ReaderControl() {
    }

    /**
     * Holder idiom: INSTANCE is created on first use of getInstance, and class initialization
     * guarantees a single instance even with concurrent callers.
     */
    private static class ReaderControlInstance {
        private static final ReaderControl INSTANCE = new ReaderControl();
    }

    static ReaderControl getInstance() {
        return ReaderControlInstance.INSTANCE;
    }

    /**
     * 初始化阅读控制
     *
     * @param activity  调用 startReader 的 Activity
     * @param readerUse 接入方的阅读回调
     * @param ellaSign  字幕分词用的签名
     * @param options   阅读参数
     */
    void init(Activity activity, IEllaReaderUse readerUse, IEllaSign ellaSign, Bundle options) {
        // Replaces the whole previous session; the reader page fields are cleared because that
        // page starts later. A missing bookPlayMode gives 0 and missing strings give null.
        this.launcher = activity;
        this.readerUse = readerUse;
        this.ellaSign = ellaSign;
        this.bundle = options;
        this.bookCode = options.getString("bookCode");
        this.sign = options.getString("sign");
        this.readMode = options.getInt("bookPlayMode");
        this.readerActivity = null;
        this.loadingView = null;
        this.viewerReady = false;
        this.saveInstance = false;
    }

    IEllaReaderUse getReaderUse() {
        return readerUse;
    }

    Bundle getBundle() {
        return bundle;
    }

    String getBookCode() {
        return bookCode;
    }

    String getSign() {
        return sign;
    }

    int getBookPlayMode() {
        return readMode;
    }

    void setActivity(Activity activity) {
        this.readerActivity = activity;
    }

    /**
     * 系统重建阅读页时取回保存的阅读状态
     */
    void restoreFromSaveInstance() {
        // Restores the fields kept on EllaReaderActivity.SaveInstance because destroyReader nulled
        // readerUse; launcher, ellaSign and viewerReady were kept there and are left alone.
        readerUse = EllaReaderActivity.SaveInstance.reader;
        bundle = EllaReaderActivity.SaveInstance.bundle;
        bookCode = EllaReaderActivity.SaveInstance.bookCode;
        sign = EllaReaderActivity.SaveInstance.sign;
        readMode = EllaReaderActivity.SaveInstance.bookPlayMode;
        saveInstance = false;
    }

    /**
     * 阅读页被系统回收等待重建: 保存过状态且不是正在关闭 (退出、返回键、finish 时总要释放)
     */
    private boolean isSystemDestroy() {
        // saveInstance is set by NOTICE_SAVE_INSTANCE and cleared by startReader and
        // restoreFromSaveInstance, so a save followed by onStart no longer counts.
        return saveInstance && readerActivity != null && !readerActivity.isFinishing();
    }

    boolean isReady() {
        return viewerReady;
    }

    /**
     * 阅读页 onStart
     */
    void startReader() {
        // Reaching onStart after a state save means the page was not destroyed, so the flag is
        // dropped.
        saveInstance = false;
        if (readerUse != null) {
            readerUse.onStart();
        }
    }

    /**
     * 阅读页 onResume
     */
    void resumeReader() {
        QuanoZoViewer.resume();
    }

    /**
     * 阅读页 onPause
     */
    void pauseReader() {
        // Speech stops before the viewer pauses, so TTS does not go on while the page is hidden.
        if (ellaTTs != null) {
            ellaTTs.stopSpeaking();
        }
        QuanoZoViewer.pause();
    }

    /**
     * 阅读页 onStop
     */
    void stopReader() {
        if (readerUse != null) {
            readerUse.onStop();
        }
    }

    /**
     * 结束阅读，关闭阅读页
     */
    void endBook() {
        // The viewer is ended first; finish then leads to onDestroy and destroyReader, where
        // isFinishing makes it a full release.
        QuanoZoViewer.endBookViewer();
        if (readerActivity != null) {
            readerActivity.finish();
        }
    }

    /**
     * 阅读页 onDestroy: 释放阅读；被系统回收时绘本仍在，只放开接入方回调，等待 restoreFromSaveInstance
     */
    void destroyReader() {
        if (ellaTTs != null) {
            ellaTTs.shutdown();
            ellaTTs = null;
        }
        // Must be read before readerActivity is cleared below, because isSystemDestroy checks that
        // field.
        boolean systemDestroy = isSystemDestroy();
        readerUse = null;
        readerActivity = null;
        loadingView = null;
        // Only a real close drops the ready state, sign source and launcher and releases book data
        // and read permissions; on a system destroy they stay for the rebuilt page.
        if (!systemDestroy) {
            viewerReady = false;
            ellaSign = null;
            launcher = null;
            QuanoZoViewer.releaseBookData();
            QuanoZoViewer.releaseReadPermissions();
        }
    }

    boolean dispatchGenericMotion(MotionEvent event) {
        // Each dispatch returns false once no app callback is set, so the event counts as
        // unhandled.
        return readerUse != null && readerUse.dispatchGenericMotionEvent(event);
    }

    boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        return readerUse != null && readerUse.onKeyDown(keyCode, event);
    }

    boolean dispatchKeyUp(int keyCode, KeyEvent event) {
        return readerUse != null && readerUse.onKeyUp(keyCode, event);
    }

    private void postUse(UseAction action) {
        // The callback is captured at posting time, so a destroyReader between posting and running
        // does not drop it; calls made while readerUse is null are discarded.
        final IEllaReaderUse use = readerUse;
        if (use != null) {
            mainHandler.post(() -> action.run(use));
        }
    }

    private interface UseAction {
        void run(IEllaReaderUse use);
    }

    private EllaTTs getTTs(IEllaReaderUse use) {
        if (ellaTTs == null) {
            // Built from the subtitle config of the first callback that needs it and reused until
            // destroyReader.
            ellaTTs = new EllaTTs(use.getSubtitleDeaconConfig());
        }
        return ellaTTs;
    }

    // ------------------------------ BookViewerCallback ------------------------------

    @Override
    public void onViewerNotice(int state) {
        ReaderUtils.logInfo(TAG, "onViewerNotice state=" + state);
        // Parse-failure and save-instance notices are handled even when no app callback is set.
        if (state == NOTICE_START_PARSER_FAIL) {
            postUse(use -> use.onError(IEllaReaderUse.ELLA_ERROR_DATA, "book parse fail"));
        } else if (state == NOTICE_SAVE_INSTANCE) {
            saveInstance = true;
        } else if (readerUse != null) {
            // 暂停、恢复、结束由阅读页的生命周期在主线程通知
            if (state == NOTICE_PAUSE) {
                readerUse.onPause();
            } else if (state == NOTICE_RESUME) {
                readerUse.onResume();
            } else if (state == NOTICE_END_SUCCESS && !isSystemDestroy()) {
                readerUse.onExit();
            }
        }
    }

    @Override
    public void onViewerReadPermissionNotice(int state, String message) {
        ReaderUtils.logInfo(TAG, "onViewerReadPermissionNotice state=" + state + ",message=" + message);
        if (state == NOTIVE_READ_PERMISSION_SUCCESS) {
            mainHandler.post(() -> {
                // The reader page is started only if a launcher exists and no reader page is
                // attached, so a repeated success does not open a second page.
                if (launcher != null && readerActivity == null) {
                    launcher.startActivity(new Intent(launcher, EllaReaderActivity.class));
                }
                // The request flag is cleared in both branches, after the page start or the error
                // has run.
                EllaReaderApi.getInstance().setRequesting(false);
            });
        } else if (state == NOTIVE_READ_PERMISSION_FAILURE) {
            String msg = ReaderUtils.parseMessage(message);
            // Falls back to the raw message when parseMessage gives null or empty text.
            final String err = TextUtils.isEmpty(msg) ? message : msg;
            final IEllaReaderUse use = readerUse;
            mainHandler.post(() -> {
                if (use != null) {
                    use.onError(IEllaReaderUse.ELLA_ERROR_NO_PERMISSION, err);
                }
                ReaderUtils.resetActivity();
                EllaReaderApi.getInstance().setRequesting(false);
            });
        }
    }

    @Override
    public void onStateCodeNotice(int state) {
        ReaderUtils.logInfo(TAG, "onStateCodeNotice state=" + state);
        postUse(use -> {
            // loadingErr is sent only before the first ready notice; onError is sent every time.
            if (!viewerReady) {
                use.loadingErr(state);
            }
            use.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "state code=" + state);
        });
    }

    @Override
    public void isViewerReady(boolean isReady) {
        ReaderUtils.logInfo(TAG, "isViewerReady " + isReady);
        // Computed before viewerReady is updated, so only a false-to-true change counts; e.g.
        // notices true, true run the success path once, while true, false, true run it twice.
        final boolean first = isReady && !viewerReady;
        viewerReady = isReady;
        postUse(use -> {
            use.onViewerReady(isReady);
            if (first) {
                // Read when the posted action runs, so a view added after the notice is still
                // faded; the 300 ms fade ends in HideOnAnimationEnd, with the view as its target.
                View loading = loadingView;
                if (loading != null) {
                    ReaderUtils.HideOnAnimationEnd hideListener = new ReaderUtils.HideOnAnimationEnd();
                    hideListener.target = loading;
                    loading.animate().alpha(0f).setDuration(300).setListener(hideListener);
                }
                use.loadingSuccess();
                use.onSuccess();
                use.onReaderSuccess();
            }
        });
    }

    @Override
    public void bookPageButtonVisible(boolean visible) {
        ReaderUtils.logInfo(TAG, "bookPageButtonVisible " + visible);
    }

    @Override
    public void onPageStateNotice(int page, int status) {
        ReaderUtils.logInfo(TAG, "onPageStateNotice page=" + page + ",status=" + status);
        // Only PAGE_INIT is forwarded; the page type is null when the viewer has no type map or no
        // entry for that page.
        if (status == PAGE_INIT) {
            final int total = QuanoZoViewer.getBookPages();
            Map<Integer, String> types = QuanoZoViewer.getPageTypes();
            final String pageType = types == null ? null : types.get(page);
            postUse(use -> use.onProgressChanged(pageType, page, total));
        }
    }

    @Override
    public void onTipsEnable(boolean isTipsEnable) {
        postUse(use -> use.onTipsEnable(isTipsEnable));
    }

    @Override
    public void onTipsShow(boolean isTipsShow) {
        postUse(use -> use.onTipsShow(isTipsShow));
    }

    @Override
    public void onPageEnd(int pageIdx) {
        postUse(use -> use.onPageEnd(pageIdx));
    }

    @Override
    public void onMemoryOverflow() {
        postUse(use -> use.onError(IEllaReaderUse.ELLA_ERROR_OTHER, "memory overflow"));
    }

    @Override
    public void onClassModeEnd() {
        postUse(IEllaReaderUse::onClassModeEnd);
    }

    @Override
    public void onBookEnd() {
        postUse(IEllaReaderUse::onBookEnd);
    }

    @Override
    public View getHudView(ViewGroup parent) {
        // The viewer calls this with its HUD parent; with no app callback it adds nothing and
        // returns null.
        IEllaReaderUse use = readerUse;
        if (use == null) {
            return null;
        }
        Context context = parent.getContext();
        View controlView = use.genControlView(context);
        if (controlView != null) {
            // The control view is added before the loading view, so the loading view is drawn over
            // it.
            parent.addView(controlView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // 系统重建时绘本已加载，不再显示加载界面
        if (!viewerReady) {
            loadingView = use.genLoadingView(context);
            if (loadingView != null) {
                parent.addView(loadingView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            use.loadingBook();
        }
        // onControllerReady hands this object to the app as its IEllaReaderControl.
        use.onLoadComplete(parent);
        use.onControllerReady(this);
        return controlView;
    }

    @Override
    public void onAutoPageDown(int remainTime) {
        postUse(use -> use.onAutoPageDown(remainTime));
    }

    @Override
    public void onClassModeResult(String[] classResult) {
        // A null result array becomes an empty one, so the app always receives a non-null array.
        final QuestResult[] results = new QuestResult[classResult == null ? 0 : classResult.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = new QuestResult(classResult[i]);
        }
        postUse(use -> use.onClassModeResult(results));
    }

    @Override
    public void onSubtitleSplit(int id, int type, Object[] args, String frameID) {
        ReaderUtils.logInfo(TAG, "onSubtitleSplit id=" + id + ",type=" + type + ",frameID=" + frameID);
        // Arguments are concatenated with no separator, each in its string form; a null array
        // gives empty text.
        final StringBuilder builder = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                builder.append(arg);
            }
        }
        // Kept for onSubtitleDeacon, which speaks the latest split text.
        subtitle = builder;
        postUse(use -> {
            use.onSubtitleStart();
            if (ellaSign == null) {
                use.onSubtitleErr("IEllaSign is null");
                return;
            }
            // Requests a sign for the frame; SubtitleSignCallBack then sends the text for
            // segmentation, using as context the reader page held at this moment.
            ellaSign.getSign(frameID, new SubtitleSignCallBack(this, readerActivity, builder));
        });
    }

    @Override
    public void onSubtitleSelect(Object[] args) {
        final List<String> words = new ArrayList<>();
        if (args != null) {
            for (Object arg : args) {
                words.add(String.valueOf(arg));
            }
        }
        // Selected words are joined with single spaces, e.g. good and morning become "good
        // morning".
        postUse(use -> getTTs(use).speak(TextUtils.join(" ", words)));
    }

    @Override
    public void onSubtitleDeacon(String speakerName) {
        ReaderUtils.logInfo(TAG, "onSubtitleDeacon " + speakerName);
        // Snapshot taken before posting, so a later split does not change what is spoken.
        final String text = subtitle.toString();
        postUse(use -> getTTs(use).speak(text));
    }

    @Override
    public void onControllDeaconPlay() {
        postUse(use -> use.onMediaPlay(true));
    }

    @Override
    public void onBookDownloadProgress(float percent) {
        ReaderUtils.logInfo(TAG, "onBookDownloadProgress " + percent);
    }

    @Override
    public void onBookDownloadFinish() {
        ReaderUtils.logInfo(TAG, "onBookDownloadFinish");
    }

    // ------------------------------ IEllaReaderControl ------------------------------

    @Override
    public Activity getReaderActivity() {
        return readerActivity;
    }

    @Override
    public boolean nextPage() {
        // Checked before pageDown, so the result says whether a next page existed; pageDown is
        // still called on the last page.
        boolean hasNext = !QuanoZoViewer.isLastPage();
        QuanoZoViewer.pageDown();
        return hasNext;
    }

    @Override
    public boolean lastPage() {
        // At page 0 or below nothing happens and false is returned.
        if (QuanoZoViewer.getCurrentPage() <= 0) {
            return false;
        }
        QuanoZoViewer.pageUp();
        return true;
    }

    @Override
    public boolean pause() {
        // pause and resume both refuse before the viewer is ready; pause also stops TTS through
        // pauseReader.
        if (!viewerReady) {
            return false;
        }
        pauseReader();
        return true;
    }

    @Override
    public boolean resume() {
        if (!viewerReady) {
            return false;
        }
        QuanoZoViewer.resume();
        return true;
    }

    @Override
    public void exit() {
        endBook();
    }

    @Override
    public int getTotalPage() {
        return QuanoZoViewer.getBookPages();
    }

    @Override
    public int getCurrentPage() {
        return QuanoZoViewer.getCurrentPage();
    }

    @Override
    public boolean isRenderFinish() {
        // Render finish is reported as the viewer's menu being enabled.
        return QuanoZoViewer.isMenuEnable();
    }

    @Override
    public int[] getSupportedReadMode() {
        boolean hasQuestion = false;
        Map<Integer, Integer> quantity = QuanoZoViewer.getQuestionQuantity();
        if (quantity != null) {
            // Any page with a positive question count unlocks learn and class modes; e.g. counts
            // {1=0, 2=3} give five modes, while all zeros or no map give three.
            for (Integer count : quantity.values()) {
                if (count != null && count > 0) {
                    hasQuestion = true;
                    break;
                }
            }
        }
        if (hasQuestion) {
            return new int[]{IEllaReaderUse.ELLA_READ_MODE_MANUAL, IEllaReaderUse.ELLA_READ_MODE_AUTO,
                    IEllaReaderUse.ELLA_READ_MODE_EDUCATION, IEllaReaderUse.ELLA_READ_MODE_LEARN,
                    IEllaReaderUse.ELLA_READ_MODE_CLASS};
        }
        return new int[]{IEllaReaderUse.ELLA_READ_MODE_MANUAL, IEllaReaderUse.ELLA_READ_MODE_AUTO,
                IEllaReaderUse.ELLA_READ_MODE_EDUCATION};
    }

    @Override
    public boolean setReadMode(int readMode) {
        for (int mode : getSupportedReadMode()) {
            if (mode == readMode) {
                // An accepted mode is passed to the viewer as a byte; the field is updated too,
                // but getReadMode reads the viewer.
                QuanoZoViewer.setBookPlayMode((byte) readMode);
                this.readMode = readMode;
                postUse(use -> use.onReaderModeChanged(readMode));
                return true;
            }
        }
        // An unsupported mode leaves the viewer and the field unchanged and reports the error
        // asynchronously.
        postUse(use -> use.onError(IEllaReaderUse.ELLA_ERROR_READ_MODE_NOT_SUPPORT,
                "read mode " + readMode + " is not supported"));
        return false;
    }

    @Override
    public int getReadMode() {
        return QuanoZoViewer.getBookPlayMode();
    }

    @Override
    public void gotoPage(int page) {
        QuanoZoViewer.gotoPage(page);
    }

    @Override
    public boolean isInLastPage() {
        return QuanoZoViewer.isLastPage();
    }

    @Override
    public Map<Integer, Integer> getQuestionQuantity() {
        return QuanoZoViewer.getQuestionQuantity();
    }

    @Override
    public void setVolume(int volume) {
        QuanoZoViewer.setVolume(volume);
    }

    @Override
    public Map<Integer, String> getPageTypes() {
        return QuanoZoViewer.getPageTypes();
    }

    @Override
    public void restartCurrentPage() {
        QuanoZoViewer.restartCurrentPage();
    }

    /**
     * First step of subtitle segmentation; it holds the reader, the context captured in
     * onSubtitleSplit and the text of that split.
     */
    static class SubtitleSignCallBack implements IEllaSign.SignCallBack {
        final Context context;
        final StringBuilder builder;
        final ReaderControl reader;

        SubtitleSignCallBack(ReaderControl reader, Context context, StringBuilder builder) {
            this.reader = reader;
            this.context = context;
            this.builder = builder;
        }

        @Override
        public void onGetSign(String sign) {
            // Passes linkMode from the session bundle, 0 when the key is absent, with the sign and
            // the subtitle text.
            EllaNet.chineseSegmentation(this.context, this.reader.bundle.getInt("linkMode"), sign, this.builder.toString(), new SubtitleSegmentationCallback(this));
        }

        @Override
        public void onErr(String err) {
            // These posts read readerUse when they run, unlike postUse, so errors that arrive
            // after destroyReader are dropped.
            this.reader.mainHandler.post(() -> {
                if (this.reader.readerUse != null) {
                    this.reader.readerUse.onSubtitleErr("get sign err msg=" + err);
                }

            });
        }
    }

    static class SubtitleSegmentationCallback implements ICallback {
        final SubtitleSignCallBack signCallBack;

        SubtitleSegmentationCallback(SubtitleSignCallBack signCallBack) {
            this.signCallBack = signCallBack;
        }

        @Override
        public void onResult(JSONObject response) {
            // A missing or non-array data field is reported as a server error.
            JSONArray data = response.optJSONArray("data");
            if (data == null) {
                this.signCallBack.reader.mainHandler.post(() -> {
                    if (this.signCallBack.reader.readerUse != null) {
                        this.signCallBack.reader.readerUse.onSubtitleErr("server err," + "data is null");
                    }

                });
            } else {
                List<Sentence> sentenceList = new ArrayList<>();
                List<String> sentences = new ArrayList<>();
                Sentence temp = new Sentence();
                int l = data.length();

                // words are grouped into sentences separated by "#" entries
                for (int i = 0; i < l; ++i) {
                    // Each # entry closes the current sentence even if it holds no words; e.g. [a,
                    // b, #, #, c] gives [a, b], an empty sentence, then [c].
                    if (!"#".equals(data.optString(i))) {
                        sentences.add(data.optString(i));
                    } else {
                        temp.wordList = sentences;
                        sentenceList.add(temp);
                        sentences = new ArrayList<>();
                        temp = new Sentence();
                    }
                }
                // the last group may have no "#" after it
                if (!sentences.isEmpty()) {
                    // A trailing # adds no further sentence, since the new group it opened is
                    // empty.
                    temp.wordList = sentences;
                    sentenceList.add(temp);
                }

                this.signCallBack.reader.mainHandler.post(() -> {
                    if (this.signCallBack.reader.readerUse != null) {
                        this.signCallBack.reader.readerUse.onSubtitleSentence(sentenceList);
                    }

                });
            }

        }

        @Override
        public void onError(String errCode, String errMsg) {
            // Only errMsg reaches the app; errCode is not included.
            this.signCallBack.reader.mainHandler.post(() -> {
                if (this.signCallBack.reader.readerUse != null) {
                    this.signCallBack.reader.readerUse.onSubtitleErr("response err,msg=" + errMsg);
                }

            });
        }
    }
}
