/*
 * Acts as the SDK's single entry point: a lazily created singleton holds a ReaderConfig filled by
 * chained setters, and init stores the application context and prepares the root folder that later
 * calls read. startReader and startDownload validate input, check the book's files on disk through
 * checkIsDownloaded, and use the requesting, downloading and readerActive flags to refuse
 * overlapping starts. They then build a Bundle with buildBundle and pass it to
 * ReaderUtils.startBookViewer together with ReaderControl or DownloadControl. Those flags are
 * cleared only through the package-private setters. translate and requestOrder go through EllaNet,
 * and decompressionQuanoZo drives QuanoZoViewer directly.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.data.BookInfo;
import com.quanozo.saassdk.data.WordDetails;
import com.quanozo.saassdk.utils.EllaLogFileUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public final class EllaReaderApi {
    private static final String TAG = "EllaReaderApi";
    /**
     * Null until init runs; getApplicationContext throws while it is null, and buildBundle reads
     * the package name from it.
     */
    private Context applicationContext;
    /**
     * Sdk init status. It use before call any other method,if not init,exception will be throw,false by default;</p>
     */
    private volatile boolean initialized;
    /**
     * Bound to the main looper, so listener callbacks posted here in startDownload, requestOrder
     * and decompressionQuanoZo run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reading status，During reading，Cannot call startReader() function again，
     * the default is false</p>
     */
    private boolean readerActive;
    /**
     * Request status, During request, Interface gateway can't be directly
     * called, the default is false
     */
    private volatile boolean requesting;
    /**
     * Record the start time of #startReader(), use it for
     * limit repeated called.
     */
    private long lastStartTime;
    /**
     * Downloading status, this status for control interface #startDownload() is
     * called repeatedly, the default is false
     */
    private volatile boolean downloading;
    /**
     * Written by the setters and init, and read at call time by checkIsDownloaded and buildBundle,
     * so a setter change affects only starts made after it.
     */
    private ReaderConfig config = new ReaderConfig();

    /**
     * Set the sdk root path, created if missing,
     * the default path is :/data/data/packagename/files/quanozo /</p>
     */
    public EllaReaderApi setRootPath(String path) {
        // An empty or null path leaves the current root untouched, whether it was set earlier or
        // by init.
        if (TextUtils.isEmpty(path)) {
            return this;
        }
        File rootPath = new File(path);
        // The mkdirs result is not checked, so the path is stored even if the folder could not be
        // created.
        if (!rootPath.exists()) {
            //noinspection ResultOfMethodCallIgnored
            rootPath.mkdirs();
        }
        // Calling this before init stops init from creating its default folder under getFilesDir.
        config.rootPath = rootPath;
        return this;
    }

    /**
     * Set the logo and background of the loading screen
     *
     * @param path  logo path</p>
     * @param alpha backGround color alpha value</p>
     * @param red   backGround color red value</p>
     * @param green backGround color green value</p>
     * @param blue  backGround color blue value</p>
     */
    @SuppressWarnings("unused")
    public EllaReaderApi setLaunchLogoPath(String path, float alpha, float red, float green, float blue) {
        // With an empty path the colour arguments are dropped as well.
        if (TextUtils.isEmpty(path)) {
            return this;
        }
        // The four floats are kept as given, with no range check, and reach the viewer through the
        // launchBackGroundColor Bundle entry.
        config.launchBackGroundColor = new LaunchBackGroundColor(alpha, red, green, blue);
        config.launchLogoPath = path;
        return this;
    }

    /**
     * Set the access mode, online or offline.</p> 0: online mode, default;</p> 1: offline mode
     */
    @SuppressWarnings("unused")
    public EllaReaderApi setLinkMode(int linkMode) {
        // Stored unchecked; the value goes to every EllaNet call and to the linkMode Bundle entry.
        this.config.linkMode = linkMode;
        return this;
    }

    /**
     * Sets the download zip mode, 1 by default
     *
     * @param mode download zip mode
     */
    @SuppressWarnings("unused")
    public EllaReaderApi setDownloadZipMode(int mode) {
        // The narrowing cast keeps only the low eight bits: 256 becomes 0 and 129 becomes -127,
        // which checkIsDownloaded then treats as mode 0 and as the zip layout respectively.
        this.config.downloadZipMode = (byte) mode;
        return this;
    }

    @SuppressWarnings("unused")
    public EllaReaderApi setCustomDomainUrl(String customDomainUrl) {
        // May be null; buildBundle copies it as it is into downloadDomainUrl.
        this.config.customDomainUrl = customDomainUrl;
        return this;
    }

    @SuppressWarnings("all")
    public File getRootPath() {
        return config.rootPath;
    }

    @SuppressWarnings("all")
    public String getLaunchPath() {
        return config.launchLogoPath;
    }

    @SuppressWarnings("all")
    public int getLinkMode() {
        return config.linkMode;
    }

    @SuppressWarnings("all")
    public byte getDownloadZipMode() {
        return config.downloadZipMode;
    }

    public String getCustomDomainUrl() {
        return config.customDomainUrl;
    }

    /**
     * Init EllaReaderApi, must be called before any other method
     *
     * @param context any context, its application context is kept
     */
    public void init(Context context) {
        // A null context is rejected with IllegalArgumentException before any state changes.
        if (context != null) {
            this.applicationContext = context.getApplicationContext();
            // The default root applies only when setRootPath has not supplied one.
            if (config.rootPath == null) {
                config.rootPath = new File(applicationContext.getFilesDir(), "quanozo");
            }
            if (!config.rootPath.exists()) {
                //noinspection ResultOfMethodCallIgnored
                config.rootPath.mkdirs();
            }
            // Set only after the root folder step and never cleared in this class, so a repeated
            // init just refreshes the context.
            initialized = true;
        } else {
            throw new IllegalArgumentException("EllaReaderApi init error: context should not be null");
        }
    }

    void release() {
    }

    /**
     * Check whether this book download is completed</p>
     *
     * @param bookCode     book code</p>
     * @param downloadMode download zip mode
     * @return boolean true/false(downloaded/not download)</p>
     */
    public boolean checkIsDownloaded(String bookCode, int downloadMode) {
        // Looks for the Iphone1334 folder first and falls back to Iphone2208; for root
        // /files/quanozo and code B1 the first probe is /files/quanozo/B1/Iphone1334.
        String bookPath = config.rootPath + File.separator + bookCode + File.separator + "Iphone1334";
        File bookDir = new File(bookPath);
        if (!bookDir.exists()) {
            bookDir = new File(config.rootPath + File.separator + bookCode + File.separator + "Iphone2208");
        }
        // Mode 0 counts a book as downloaded only when index.json, page/page1 and md5.json all
        // exist in the chosen folder.
        if (downloadMode == 0) {
            File config = new File(bookDir, "index.json");
            File page0 = new File(bookDir, "page" + File.separator + "page1");
            File md5 = new File(bookDir, "md5.json");
            return config.exists() && page0.exists() && md5.exists();
        }
        // The zip path is built before the local File named config hides the ReaderConfig field
        // for the rest of the method.
        File zipFile = new File(config.rootPath, bookCode + ".zip");
        File config = new File(bookDir, "json.txt");
        // Any other mode accepts either an unpacked json.txt or a B1.zip lying directly in the
        // root.
        return config.exists() || zipFile.exists();
    }

    private EllaReaderApi() {
    }

    /**
     * The holder class is initialised on the first getInstance call, so the singleton is created
     * lazily and once, under the JVM's class-initialisation locking.
     */
    private static class EllaReaderApiInstance {
        private static final EllaReaderApi INSTANCE = new EllaReaderApi();
    }

    public static EllaReaderApi getInstance() {
        return EllaReaderApiInstance.INSTANCE;
    }

    /**
     * start reading book, before start, make sure download the book was complete.
     *
     * @param activity         current context for reading requirement
     * @param bookInfo         book info to be read.
     */
    public void startReader(final Activity activity, final BookInfo bookInfo) {
        // All checks run inside the task handed to AppExecutors.executeDiskIO, so startReader
        // returns at once and the init exception is thrown inside that task, not to the caller.
        AppExecutors.executeDiskIO(() -> {
            if (!initialized) {
                throw new RuntimeException("please init sdk first!");
            }
            // Without bookInfo or its IEllaReaderUse there is no listener to notify, so these
            // cases are only logged.
            if (bookInfo == null) {
                Log.e(TAG, "bookInfo should not be null");
                ReaderUtils.logError(TAG, "bookInfo should not be null");
                return;
            }
            if (bookInfo.getEllaReaderUse() == null) {
                Log.e(TAG, "IEllaReaderUse should not be null");
                ReaderUtils.logError(TAG, "IEllaReaderUse should not be null");
                return;
            }
            // From here on each failure is reported through IEllaReaderUse.onError in a task
            // passed to AppExecutors.executeMainThread.
            if (activity == null) {
                AppExecutors.executeMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_OTHER, "context should not be null");
                    ReaderUtils.logError(TAG, "context should not be null");
                });
                return;
            }
            if (TextUtils.isEmpty(bookInfo.getBookCode())) {
                AppExecutors.executeMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_OTHER, "bookCode should not be null");
                    ReaderUtils.logError(TAG, "bookCode should not be null");
                });
                return;
            }
            if (TextUtils.isEmpty(bookInfo.getSign())) {
                AppExecutors.executeMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_OTHER, "sign should not be null");
                    ReaderUtils.logError(TAG, "sign should not be null");
                });
                return;
            }
            // Uses the global download mode, so books must be stored in the layout that mode
            // expects.
            boolean isDownload = checkIsDownloaded(bookInfo.getBookCode(), config.downloadZipMode);
            if (!isDownload) {
                AppExecutors.executeMainThread(() -> {
                    String tips = "the book:[" + bookInfo.getBookCode() +
                                  "] is not download, please download first";
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_NOT_DOWNLOAD, tips);
                    ReaderUtils.logError(TAG, tips);
                });
                return;
            }
            long curTime = System.currentTimeMillis();
            // Rejects starts less than 1000 ms apart: after a start that passes at 5000, a call at
            // 5600 fails, and one at 6200 passes because the rejected call did not move
            // lastStartTime.
            if (curTime - lastStartTime < 1000) {
                AppExecutors.executeMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_START_INTERVAL_TOO_SHORT, "EllaReaderActivity start interval time too short");
                    ReaderUtils.logError(TAG, "EllaReaderActivity start interval time too short");
                });
                return;
            }
            // Recorded before the readerActive and requesting checks, so an attempt refused by
            // them still opens a new one-second window.
            lastStartTime = curTime;
            if (readerActive) {
                AppExecutors.executeMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IEllaReaderUse.ELLA_ERROR_OTHER, "EllaReaderActivity is active, should exit first...");
                    ReaderUtils.logError(TAG, "EllaReaderActivity is active, should exit first...");
                });
                return;
            }
            //强制结束后台未完成下载任务
            DownloadControl.getInstance().pauseDownload();
            // The background download has already been paused by this point, even if this check
            // then refuses the start.
            if (requesting) {
                AppExecutors.executeMainThread(() -> {
                    bookInfo.getEllaReaderUse().onError(IRequestListener.ERROR_IS_REQUESTING,
                            "The request is in progress,please try again later");
                    ReaderUtils.logError(TAG, "The request is in progress,please try again later");
                });
                return;
            }
            EllaLogFileUtils.print2File(TAG, EllaLogFileUtils.DEVICE_INFO);
            EllaLogFileUtils.print2File(TAG, "EllaReaderActivity start Read...");
            ReaderUtils.logInfo(TAG, "EllaReaderActivity start Read...");
            // requesting is set inside the main-thread task and stays true until
            // setRequesting(false), blocking further startReader and startDownload calls.
            AppExecutors.executeMainThread(() -> {
                requesting = true;
                // isDownload is false here, so buildBundle uses the book's own aspect ratio
                // whenever it reads a non-zero one.
                final Bundle options = buildBundle(applicationContext, bookInfo.getBookCode(), config.rootPath,
                                                   bookInfo.getSign(), bookInfo.getDeviceSn(), false, bookInfo.getBookPlayMode(), bookInfo.getStartPage());
                //初始化阅读控制
                ReaderControl.getInstance().init(activity, bookInfo.getEllaReaderUse(), bookInfo.getEllaSign(), options);
                //执行页面跳转
                ReaderUtils.startBookViewer(activity, ReaderControl.getInstance(), options);
            });
        });
    }

    /**
     * Only writer of readerActive, which startReader checks to refuse a second reader.
     */
    void setInReader(boolean inReader) {
        this.readerActive = inReader;
    }

    /**
     * Set the request state, let Interface gateway support request again
     */
    void setRequesting(boolean requesting) {
        // Only way to clear requesting once startReader or startDownload has set it.
        this.requesting = requesting;
    }

    boolean isRequesting() {
        return requesting;
    }

    /**
     * </p>Set book downloading status
     */
    void setDownloading(boolean downloading) {
        // Only way to clear downloading after startDownload sets it.
        this.downloading = downloading;
    }

    /**
     * start download book
     *
     * @param activity 上下文对象
     * @param bookCode 书籍code
     * @param sign     验签sign
     * @param callback 下载回调
     */
    @SuppressWarnings("unused")
    public void startDownload(final Activity activity, final String bookCode, final String sign, final IDownloadListener callback) {
        // An empty deviceSn makes buildBundle leave sn out of userInfo.
        startDownload(activity, bookCode, sign, "", callback);
    }

    /**
     * start download book
     *
     * @param activity 上下文对象
     * @param bookCode 书籍code
     * @param sign     验签sign
     * @param deviceSn 绘本阅读器sn
     * @param callback 下载回调
     */
    @SuppressWarnings("unused")
    public void startDownload(final Activity activity, final String bookCode, final String sign, final String deviceSn,
                              final IDownloadListener callback) {
        // Runs as a main-thread task, so the init exception and every callback below happen inside
        // or after that task, not in the caller.
        AppExecutors.executeMainThread(() -> {
            if (!initialized) {
                throw new RuntimeException("please init sdk first!");
            }
            // The downloaded check comes before argument validation, so a book already on disk
            // reports onFinish even when sign is empty.
            final boolean isDownload = checkIsDownloaded(bookCode, config.downloadZipMode);
            if (isDownload) {
                mainHandler.post(() -> callback.onFinish(bookCode));
                ReaderUtils.logError(TAG, "this book is download already");
                return;
            }
            if (TextUtils.isEmpty(bookCode) || TextUtils.isEmpty(sign)) {
                mainHandler.post(() ->
                                         callback.onError(bookCode, IDownloadListener.ERROR_DOWNLOAD_OTHER, "bookCode and sign should not be null"));
                ReaderUtils.logError(TAG, "bookCode, sign should not be null");
                return;
            }
            // downloading and requesting each refuse a new start; requesting is also set by
            // startReader.
            if (downloading) {
                mainHandler.post(() -> callback.onError(bookCode, IDownloadListener.ERROR_DOWNLOAD_ALREADY, "book is being downloaded"));
                ReaderUtils.logError(TAG, "book is being downloaded");
                return;
            }
            if (requesting) {
                AppExecutors.executeMainThread(() -> {
                    callback.onError(bookCode, IRequestListener.ERROR_IS_REQUESTING,
                            "The request is in progress,please try again later");
                    ReaderUtils.logError(TAG, "The request is in progress,please try again later");
                });
                return;
            }
            // Both flags are raised before DownloadControl is attached and stay raised until
            // setDownloading(false) and setRequesting(false) are called.
            downloading = true;
            requesting = true;
            final DownloadControl downloadControl = DownloadControl.getInstance();
            downloadControl.attach(bookCode, callback);
            //执行页面跳转
            Bundle options = buildBundle(applicationContext, bookCode, config.rootPath, sign, deviceSn, true, 0, 0);
            ReaderUtils.startBookViewer(activity, downloadControl, options);
        });
    }

    /**
     * Terminate the book download
     */
    public void stopDownload() {
        // Same pause that startReader issues before opening a book.
        DownloadControl.getInstance().pauseDownload();
    }

    /**
     * request order of a book
     */
    @Deprecated
    public void requestOrder(Activity activity, final String bookCode, String sign, final IRequestListener callback) {
        EllaNet.rentBook(activity, config.linkMode, sign,
                new ICallback() {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        mainHandler.post(() -> callback.onSuccess(bookCode));
                    }

                    @Override
                    public void onError(String code, String msg) {
                        // This one server code is passed to onSuccess like a normal result; every
                        // other code goes to onError.
                        if (TextUtils.equals("40001005", code)) {//错误码40001005按成功处理
                            mainHandler.post(() -> callback.onSuccess(bookCode));
                        } else {
                            mainHandler.post(() -> callback.onError(bookCode, code, msg));
                        }
                    }
                });
    }

    public void translate(Context context, String sign, String word, int type, final ITranslateListener callback) {
        EllaNet.queryWord(context, config.linkMode, sign, word, type, getDeviceId(context),
                new ICallback() {
                @Override
                public void onError(String code, String msg) {
                    // Unlike requestOrder, both callbacks here are called directly from the
                    // ICallback methods, without posting to mainHandler.
                    callback.onError(code, msg);
                }

                @Override
                public void onResult(JSONObject result) {
                    JSONObject data = result.optJSONObject("data");
                    if (data == null) {
                        // A result lacking a data object is turned into ERROR_REQUEST_RESULT, sent
                        // as a string code.
                        callback.onError(String.valueOf(IRequestListener.ERROR_REQUEST_RESULT), "server err,data is null");
                        return;
                    }
                    final WordDetails translate = new WordDetails();
                    // optString yields an empty string for an absent key, so missing fields arrive
                    // as empty strings rather than null.
                    translate.explains = data.optString("explains");
                    translate.initial = data.optString("initial");
                    translate.phonetic = data.optString("phonetic");
                    translate.ukPhonetic = data.optString("ukPhonetic");
                    translate.ukSpeech = data.optString("ukSpeech");
                    translate.usPhonetic = data.optString("usPhonetic");
                    translate.usSpeech = data.optString("usSpeech");
                    translate.word = data.optString("word");
                    translate.wordDesc = data.optString("wordDesc");
                    translate.chSpeech = data.optString("chSpeech");
                    callback.onSuccess(translate);
                }});
    }

    /**
     * @param context     activity used to init the viewer library
     * @param srcPath     quanozo file path to decompress
     * @param compressKey compress key string
     * @param callback    decompress callback
     */
    public void decompressionQuanoZo(final Activity context, final String srcPath, final String compressKey, final IDecompressionListener callback) {
        AppExecutors.executeDiskIO(() -> {
            // Invalid arguments are reported with ERROR_PARAM; with a null callback the call
            // silently does nothing.
            if (context == null || TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(compressKey)) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(compressKey, "参数错误,context/srcPath/compressKey不能为空", IDecompressionListener.ERROR_PARAM));
                }
                return;
            }

            // A missing archive gives ERROR_NOT_EXIST before the viewer library is touched.
            if (!new File(srcPath).exists()) {
                if (callback != null) {
                    mainHandler.post(() -> callback.onFail(compressKey, "压缩包[" + srcPath + "]不存在", IDecompressionListener.ERROR_NOT_EXIST));
                }
                return;
            }
            // Both viewer initialisers run on every call, before decompressFile.
            QuanoZoViewer.initLib(context);
            QuanoZoViewer.initJNI(context, context.getAssets());
            //开始解压
            int ret = QuanoZoViewer.decompressFile(srcPath, compressKey);
            // With no callback the method stops right after decompressing, skipping the log and
            // ReaderUtils.resetActivity.
            if (callback == null) {
                return;
            }
            ReaderUtils.logInfo(TAG, "decompression ret=" + ret);
            ReaderUtils.resetActivity();
            // A return value of 0 counts as success; any other value becomes ERROR_DECOMPRESS.
            if (ret == 0) {
               
                // The output folder is the source path minus its last extension: /sdcard/b1.zip
                // gives /sdcard/b1.
                String dest = srcPath.substring(0, srcPath.lastIndexOf("."));
                ReaderUtils.logInfo(TAG, "decompression dest=" + dest + ",file exist=" + new File(dest).exists());
                mainHandler.post(() -> {
                    callback.onSuccess(compressKey, srcPath, new File(dest));
                });
            } else {
                mainHandler.post(() -> {
                    callback.onFail(compressKey, "解压缩出错", IDecompressionListener.ERROR_DECOMPRESS);
                });
            }

        });

    }

    public String getDeviceId(Context context) {
        return AndroidIdGen.getDeviceId(context);
    }

    /**
     * Throws until init has stored a context.
     */
    public android.content.Context getApplicationContext() {
        if (applicationContext != null) {
            return applicationContext;
        }
        throw new RuntimeException("please init sdk first!");
    }

    /**
     * 获取sdk版本号
     */
    public String getSdkVersion() {
        return "2.2.3";
    }

    /**
     * 获取阅读器(viewer)版本号
     */
    @SuppressWarnings("unused")
    public String getReaderVersion() {
        return ReaderUtils.getReaderVersion();
    }

    /**
     * 刷新阅读器使用的sign
     */
    @SuppressWarnings("unused")
    public void refreshReader(String sign) {
        ReaderUtils.updateSign(sign);
    }

    /**
     * rootPath stays null until setRootPath or init sets it; downloadZipMode starts at 1, so
     * checkIsDownloaded looks for json.txt or a zip by default.
     */
    static class ReaderConfig {
        private File rootPath;
        private String launchLogoPath;
        private LaunchBackGroundColor launchBackGroundColor;
        // 0:online 1:offline
        private int linkMode = 0;
        private byte downloadZipMode = 1;
        private String customDomainUrl;
    }

    /**
     * Serializable so buildBundle can store it with putSerializable.
     */
    static class LaunchBackGroundColor implements Serializable {
        public float alpha;
        public float red;
        public float green;
        public float blue;

        public LaunchBackGroundColor(float alpha, float red, float green, float blue) {
            this.alpha = alpha;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }

    /**
     * Gathers everything the viewer needs into one Bundle: paths, display size and policy, modes,
     * the caller's sign, a userInfo JSON string and the custom domain.
     */
    private Bundle buildBundle(Context context, String bookCode, File rootPath, String sign, String sn, boolean isDownload, int bookPlayMode, int startPage) {
        // 屏幕比例
        float aspectRatio = ReaderUtils.getBookAspectRatio(bookCode, rootPath);
        // A zero ratio from the book, or any download start, falls back to the device scale.
        if (aspectRatio == 0 || isDownload) {
            aspectRatio = ReaderUtils.getDeviceScale();
        }
        String bookPath = new File(rootPath, bookCode).getAbsolutePath();
        Bundle options = new Bundle();
        options.putString("bookPath", bookPath);
        options.putInt("bookPlayMode", bookPlayMode);
        options.putString("launchLogoPath", config.launchLogoPath);
        options.putSerializable("launchBackGroundColor", config.launchBackGroundColor);
        options.putString("bookCode", bookCode);
        options.putInt("page", startPage);
        options.putFloat("memorySize", ReaderUtils.getDeviceMemorySize());
        // Index 0 is taken as width and index 1 as height.
        int[] screenSize = ReaderUtils.getScreenSize();
        int width = screenSize[0];
        int height = screenSize[1];
        options.putInt("width", width);
        options.putInt("height", height);
        options.putFloat("aspectRatio", aspectRatio);
        String resolutionPolicy = ReaderUtils.getResolutionPolicy(aspectRatio);
        options.putString("resolutionPolicy", resolutionPolicy);
        // Preload mode is always sent as 0.
        byte preloadMode = 0;
        options.putByte("preloadMode", preloadMode);
        // 0:online 1:offline
        options.putInt("linkMode", config.linkMode);
        options.putByte("downloadZipMode", config.downloadZipMode);
        // 附加参数
        String userInfo;
        String packageName = context.getPackageName();
        String signMd5 = ReaderUtils.getSignatureMd5();
        // Builds the JSON text by formatting: for package a.b the text starts {"appPackage":"a.b",
        // "appSign": and gains an sn key only for a non-empty sn.
        userInfo = String.format("{\"appPackage\":\"%s\", \"appSign\":\"%s\"}", packageName, signMd5);
        if (!TextUtils.isEmpty(sn)) {
            userInfo = String.format("{\"appPackage\":\"%s\", \"appSign\":\"%s\", \"sn\":\"%s\"}", packageName, signMd5, sn);
        }

        options.putString("userInfo", userInfo);
        //auth
        options.putString("sign", sign);
        options.putString("downloadDomainUrl", config.customDomainUrl);
        return options;
    }

    /**
     * Delegates to ReaderUtils.isIphone2208.
     */
    public static boolean isFullScreenPhone() {
        return ReaderUtils.isIphone2208();
    }

    @SuppressWarnings("unused")
    public static void isDebug(boolean debug) {
        ReaderUtils.setDebugEnabled(debug);
    }
}
