/*
 * Wraps the native SSound evaluation library. Setters collect configuration, and the caller hands
 * in an init object (mNewCfg) and a start object (mStartCfg), which this class then fills in and
 * changes in place. createEngine picks a server URL from the account type and the provide mode,
 * either directly or once HttpDNS2 answers through the HttpDnsListener callbacks. newEngine then
 * creates the native handle on the single-thread executor. A session (recorder, custom feed or PCM
 * file) opens with ssound_start, feeds audio with ssound_feed and closes with ssound_stop or
 * ssound_cancel, and results reach ResultListener through the notify methods. Sessions are gated
 * by mIsEngineInitSuccess and mIsRecording, and subclasses parse native JSON in ssoundCallBack.
 */
package com.mivezo;

import android.Manifest;
import android.content.Context;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.quanozo.SSound;
import com.mivezo.dynvisit.HttpDNS2;
import com.mivezo.impl.AudioCreateCallback;
import com.mivezo.impl.AudioErrorCallback;
import com.mivezo.impl.EvalReturnRequestIdCallback;
import com.mivezo.impl.EvalReturnTokenIdCallback;
import com.mivezo.impl.OnCompressAudioStreamCallback;
import com.mivezo.impl.OnRealTimeResultListener;
import com.mivezo.impl.ResultListener;
import com.mivezo.impl.SEIpCallback;
import com.mivezo.impl.UploadLogListener;
import com.mivezo.impl.WarrantIdNeedUpdateCallback;
import com.mivezo.record.StreamAudioPlayer;
import com.mivezo.record.XSAudioRecorder;
import com.mivezo.res.NativeResource;
import com.mivezo.utils.AiUtil;
import com.mivezo.utils.AuthorityUtils;
import com.mivezo.utils.LocalLog;
import com.mivezo.utils.LogUtil;
import com.mivezo.utils.MD5Utils;
import com.mivezo.utils.MuteUtils;
import com.mivezo.utils.NetWorkUtil;
import com.mivezo.utils.UploadLogUtil;
import com.mivezo.utils.UploadLoggerLightUtils;
import com.xsconstraint.AudioTypeEnum;
import com.xsconstraint.AudioTypeForEvaEnum;
import com.xsconstraint.CoreProvideTypeEnum;
import com.xsconstraint.ErrorCode;
import com.xsconstraint.OffLineSourceEnum;
import com.xsconstraint.QuestionTypeEnum;
import com.xsconstraint.ResultBody;
import com.alleza.HttpDnsListener;
import com.alleza.entity.ServiceConfigEntity;
import com.alleza.sp.PreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用版本 普通父类
 */
public abstract class BaseSingEngine implements HttpDnsListener {

    //
    // =========================================
    //   数据静态变量
    // =========================================
    //
    protected static final String TAG = "BaseSingEngine";
    /**
     * Returned by getVersionName and also concatenated into the seed string that getUid hashes, so
     * it is part of the first device UID generated on a device.
     */
    private final String VERSIONNAME = "2.2.1";

    //
    // =========================================
    //   数据成员变量
    // =========================================
    //

    /**
     * Application的上下文
     */
    protected Context mContext;
    /**
     * Single worker thread created in the constructor. Both ssound_new in newEngine and the
     * recorder start in start() are queued here, so they run one at a time in the order they were
     * submitted.
     */
    protected ExecutorService mExecutorService;
    /**
     * Set (trimmed) only by buildStartJson and read by autoUploadLog when it uploads logs after an
     * error result; it stays null until buildStartJson has run.
     */
    private String mUserId;

    /**
     * 用户身份 （测试账号还是正式账号）
     */
    protected String mAppKey;
    /**
     * 授权id
     */
    protected String mWarrantId;
    /**
     * 授权id的过期时间戳 (单位:秒)
     */
    protected long mAuthTimeout;


    /**
     * 判断引擎采用哪种方式进行初始化
     * false == 采用原始方式初始化引擎
     * true  == 采用HttpDNS方式请求ip进行引擎的初始化
     */
    protected boolean mIsUseNewEngine = false;


    /**
     * Created anew by each createCondition call for a formal account in AUTO or CLOUD mode. It
     * answers through httpDNSDataSuccess or httpDNSDataFail, updateWssUrl asks it to refresh the
     * IP, and delete detaches this engine as its listener.
     */
    protected HttpDNS2 mHttpDNS;
    /**
     * Passed to the HttpDNS2 constructor in createCondition. Only setHttpsDNSRequest changes it,
     * and only to true, so it affects every later createEngine call on this instance.
     */
    protected boolean isHttpsDNSRequest = false;
    /**
     * Fixed wss URLs built from the first entry of each control-device host list. createCondition
     * and httpDNSDataFail use them in place of mTestServerAPI and mServerAPI when mIsControlDevice
     * is true.
     */
    protected final String mControlTestServerAPI = "wss://" + HttpDNS2.CONTROL_NATIVE_URLS_DEBUG[0];
    protected final String mControlServerAPI = "wss://" + HttpDNS2.CONTROL_NATIVE_URLS_RELEASE[0];


    /**
     * 离线资源地址
     */
    protected String mLocalResourcePath = null;
    /**
     * Cached path of the VAD resource copied out of assets. buildAvdPath fills it the first time
     * and refills it on every creation while mNeedCheckResource is true.
     */
    protected String mAvdLocalPath = null;


    /**
     * 云端 是初始化之后返回的ssound_t、
     * 本地 是initLocal之后返回的ssound_t
     */
    protected long mEngineState = 0;
    /**
     * Assigned only after ssound_new returns a non-zero handle. The playback methods call it
     * directly, so playback needs a successfully created engine first.
     */
    protected StreamAudioPlayer mStreamAudioPlayer = null;

    /**
     * 引擎是否初始化成功 （默认false 防止引擎没有初始化成功竟然delete(priEngine==0))
     */
    protected boolean mIsEngineInitSuccess = false;

    /**
     * 授权提示提前时间（秒）
     */
    protected long mAuthTipTime = 15 * 60;

    /**
     * 授权超时提示提前时间（秒）
     */
    protected long mAuthTimeOutTime = 10;


    /**
     * 当前评测使用的内核提供方式
     */
    protected String mResultTag; //在start中进行赋值

    /**
     * 最后使用的一次录音路径
     */
    protected String mLastRecordPath;


    /**
     * 是否已经开始了录音
     */
    protected volatile boolean mIsRecording = false;

    /**
     * 录音开始的时间戳
     */
    protected long mStartRecordTimeStamp;

    /**
     * 录音结束的时间戳
     */
    protected long mStopRecordTimeStamp;

    /**
     * 是否需要停止引擎(需求：出现网络异常 不在前台录音期间 此时不需要继续上传音频数据)
     */
    protected boolean mINeedStopEngine = false;

    /**
     * Receives begin, result, end, volume, VAD, buffer and playback callbacks. Every notify method
     * checks it for null first, because delete clears it and setListener may not have been called
     * yet.
     */
    protected ResultListener mResultListener;
    /**
     * Receives the same trimmed request id as mEvalReturnRequestId at each session start. Unlike
     * mResultListener, delete does not clear either id callback.
     */
    protected EvalReturnTokenIdCallback mEvalReturnTokenId;
    protected EvalReturnRequestIdCallback mEvalReturnRequestId;

    /**
     * Invoked by the three start methods when the warrant is inside the mAuthTipTime window (15
     * minutes by default) but not yet inside the mAuthTimeOutTime window.
     */
    protected WarrantIdNeedUpdateCallback mWarrantIdNeedUpdateCallback;
    /**
     * Also the gate for onError in start(): mIsRecording is reset there only when this callback is
     * set. delete clears it.
     */
    protected AudioErrorCallback mAudioErrorCallback;
    /**
     * Receives binary messages from the native callback in SSoundStart. A null or zero-length
     * binary message is reported as the end of the stream, not as data.
     */
    protected OnCompressAudioStreamCallback onCompressAudioStreamCallback;

    /**
     * 录音文件创建完成的回调
     */
    protected AudioCreateCallback mAudioCreate;
    /**
     * Told the chosen server address at the top of every newEngine call, before the executor and
     * account checks, so it hears about attempts that go no further. delete clears it.
     */
    protected SEIpCallback mSEIpCallback;

    /**
     * 内核提供方式 默认云端
     */
    protected CoreProvideTypeEnum mCoreProvideTypeEnum = CoreProvideTypeEnum.CLOUD;// 默认 云端

    /**
     * 离线资源类型 默认英文
     */
    protected OffLineSourceEnum mOffLineEnum = OffLineSourceEnum.SOURCE_EN; // 默认 英文

    /**
     * 释放自定义so压缩包名字 (本地评测)
     */
    protected String mZipResourceName;
    /**
     * 释放自定义路径 (本地评测)
     */
    protected String mUserNativeUnZipPath;
    /**
     * zip存放路径 (本地评测)
     */
    protected String mUserNativeZipPath;


    /**
     * 音频采样率(云端+本地)
     */
    protected long mSampleRate = 16000;
    /**
     * 每个采样点的字节数 (云端+本地)
     */
    protected int mSampleBytes = 2;
    /**
     * 每帧数据通道数 (云端+本地)
     */
    protected int mChannel = 1;
    /**
     * 是否保存音频，0:不保存，1:保存未压缩pcm音频（需增加存储权限），2：保存压缩后音频（需提供压缩接口），仅会记录最近一次调用的音频音 (云端+本地)
     */
    protected int mSaveAudio = 0;


    /**
     * When non-empty, buildStartJson copies it as audio.compress. It has no effect on a start
     * object built earlier.
     */
    protected String mCompress;

    /**
     * 正式版服务器地址 (云端)
     */
    protected String mServerAPI = "wss://" + HttpDNS2.NATIVE_URLS_DEBUG[0];
    /**
     * 测试版服务器地址 (云端)
     */
    protected String mTestServerAPI = "wss://" + HttpDNS2.NATIVE_URLS_DEBUG[6];

    /**
     * 是否返回音量序列 trailCfg.soundIntensityEnable (云端+本地)
     */
    protected int mVolume = 1;
    /**
     * 请求评测超时时间(从发送最后一包音频开始，超出mDefaultServerTimeout则后台SDK会超时返回error) (云端)
     */
    protected long mDefaultServerTimeout = 60;
    /**
     * (云端)
     */
    protected long mDefaultConnectTimeout = 20;
    /**
     * (云端)
     */
    protected int enableAsync = 0;
    /**
     * 是否开启陪练模式，默认0:不开启，1开启自动陪练(云端)
     */
    protected int enableContonative = 0;
    /**
     * 是否使用 WebSocket 通信协议，默认: false 否，true 是(云端)
     */
    protected boolean mIsEnableWS = false;

    /**
     * 日志打印开关, 默认为1. 1:开启；0:关闭
     */
    protected long mLogEnable = 1;
    /**
     * 日志级别，默认为3. 1:DEBUG，2:INFO, 3:WARNNING, 4:ERROR
     */
    protected long mLogLevel = 3;

    /**
     * 是否开启离线VAD功能 (本地评测)
     */
    protected int mVadEnable = 1;
    /**
     * Gates both VAD blocks: buildAvdInitJson adds "vad" to the init object and buildAvdStartJson
     * adds "vad" to the start object, and neither does anything when this is false.
     */
    protected boolean mUseVad = false;
    /**
     * 是否评测稳定性 设置为true时，录音数据不足1秒气补充1秒的静音，数据超过1秒时进行上传，评测结果参考total字段
     */
    protected boolean mEvalStability = false;
    /**
     * 是否启用网络评测失败情况下的本地评测
     */
    protected boolean mIsInitEngineByNetError = true;

    /**
     * Switches every URL choice in createCondition and httpDNSDataFail to the CONTROL_ host lists
     * and is passed to HttpDNS2, so it must be set before createEngine.
     */
    protected boolean mIsControlDevice = false;

    /**
     * 失败重试，默认1 开启  0不开启
     */
    protected int enableRetry = 1;

    /**
     * 获取授权数据时，自定义服务器的ip
     */
    protected String authenServer;

    /**
     * 前置断句时间
     */
    protected long mFrontVadTime = 2000;
    /**
     * 后置断句时间
     */
    protected long mBackVadTime = 2000;

    /**
     * 默认的录制的文件夹(保存音频的路径 包含了文件名(兼容以前)))
     * 升级到天混现在 路径只是文件夹 后台路径为录音拼接
     */
    protected String mAudioPath;

    /**
     * 音频编码格式，wav 或者 pcm
     */
    protected AudioTypeEnum mAudioType = AudioTypeEnum.WAV;

    /**
     * 对音频压缩格式进行新的规定 mp3 amr wap pcm
     */
    protected AudioTypeForEvaEnum mAudioTypeForEva = AudioTypeForEvaEnum.WAV;

    /**
     * 本地评测语音时，写入音频的间隔时长，默认10ms
     */
    protected long mLocalEvalBlankSleepTime = 10;

    /**
     * 录音监测声音时长间隔 ，默认60ms
     */
    protected long mRecordInterval = 60;

    /**
     * 设置音频对应的录音源，默认：1，即麦克风
     */
    protected int mAudioSource = MediaRecorder.AudioSource.MIC;

    /**
     * 是否检查so资源的完整性
     */
    protected boolean mNeedCheckResource = false;

    //
    // =========================================
    //   数据辅助变量
    // =========================================
    //

    /**
     * 资源解压缩, 签名, 评测内核(新)
     */
    protected ZipMD5Manager mZipMD5Manager;
    /**
     * Must be set through setNewCfg before createEngine, because the worker thread calls put on it
     * directly. The cloud, native, vad and logLevel keys are written into the caller's own object,
     * so a second creation overwrites them.
     */
    protected JSONObject mNewCfg = null; //新配置文件
    /**
     * Must be set through setStartCfg before a start method. buildAvdStartJson,
     * selectServerTypeWhenAuto and the real-time toggles change it in place, and playR reads
     * request.coreType from it to apply duration limits.
     */
    protected JSONObject mStartCfg = null; //start参数配置


    //
    // =========================================
    //   静态方法 与 构造函数
    // =========================================
    //

    protected BaseSingEngine(Context context) {
        // Order matters: the log path is set up first so that later steps can log, and the record
        // path default is in place before any start.
        LocalLog.w("BaseSingEngine", "BaseSingEngine Structure");
        // Keeps only the application context, which lives as long as the process, so an Activity
        // passed in is not held by the engine.
        this.mContext = context.getApplicationContext();

        //1. 初始化本地日志
        initLocalLog(context);

        //2. 设置录音的路径为默认值
        this.setWavPath(getWavDefaultPath(context));

        //3. 设置崩溃文件路由
        AiUtil.createFile(AiUtil.getFilesDir(context.getApplicationContext()).getPath() + "/crash.txt");

        //4. 压缩模块初始化 且 设置解压缩中的错误提示
        mZipMD5Manager = new ZipMD5Manager(mContext);
        // An unzip failure is reported as end result 70013 through buildEndResult, so it reaches
        // onEnd only if a listener is set when it happens.
        mZipMD5Manager.setOnUzipErrorListener(() -> buildEndResult(70013, "space is not enough"));

        //5. 开启压缩的线程的内容
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 获取录音的默认文件夹 (根目录+"/record/" ) 获取该文件夹目录为了清除录音文件，多以及时删除释放内存空间
     *
     * @param context 上下文
     */
    public static String getWavDefaultPath(Context context) {
        // Returns the files directory followed by "/record/" with a trailing slash. For a files
        // directory of /data/app/files that is /data/app/files/record/, and getRecordFilePathV1
        // then appends a request id to it without adding a separator.
        return AiUtil.getFilesDir(context.getApplicationContext()).getPath() + "/record/";
    }

    /**
     * 初始化本地日志
     *
     * @param context 上下文
     */
    protected void initLocalLog(Context context) {
        LocalLog.w("BaseSingEngine", "initLocalLog");
        LocalLog.setFileName("studio_local_log");
        // Starts with Android log printing on and local file capture off; a caller can change both
        // later through switchLog.
        switchLog(true, false);
        LocalLog.setLogPath(AiUtil.getFilesDir(context.getApplicationContext()).getPath());
    }



    //
    // =========================================
    //   公有函数 create 评测引擎使用
    // =========================================
    //
    /**
     * 1. 推荐使用，需要在初始化引擎的时候传入用户身份标示Id
     *
     * @param userId 用户的唯一标示
     */
    public void createEngine(String userId) {
        createCondition(userId);
    }

    /**
     * 2. 初始化评测引擎(废弃)
     */
    @Deprecated
    public void createEngine() {
        // Passes a sentinel user id so that the empty-id check in createCondition succeeds;
        // createCondition then replaces the sentinel with an empty string before any server work.
        createCondition("deprecatedCreateEngine");
    }

    /**
     * 通过做最后的一层判断 创建引擎
     *
     * @param userId 用户身份标示
     */
    private void createCondition(String userId) {
        // Decides the server and starts creation. A test account (appKey starting with "t") calls
        // newEngine directly with a test URL. A formal account in AUTO or CLOUD mode asks HttpDNS2
        // for an IP, and the engine is built later from the listener callback. A formal NATIVE
        // account calls newEngine directly with mServerAPI. A JSONException from newEngine ends
        // this call without an end result.
        try {
            // Turns a null appKey into an empty string so that isTestAccount can call startsWith
            // safely. An empty appKey counts as a formal account.
            if(TextUtils.isEmpty(mAppKey)){
                this.mAppKey = "";
            }
            // A null or empty user id reports end code 70020 and stops before any URL is chosen or
            // any HttpDNS request is made.
            if (TextUtils.isEmpty(userId)) {
                buildEndResult(70020, " init fail, please set userId");
                return;
            }
            if (userId.equals("deprecatedCreateEngine")) {
                userId = "";
            }

            // Example: appKey "t123" takes this branch, while appKey "a123" or "" takes the
            // formal-account branch below.
            if (isTestAccount()) {//测试账号
                // In WebSocket mode the URL is rebuilt with the plain ws scheme and port 8080 from
                // the same host lists, so mTestServerAPI and mControlTestServerAPI are ignored.
                if (mIsEnableWS) {
                    String mTestWebSocket = "ws://" + HttpDNS2.NATIVE_URLS_DEBUG[6] + ":8080";
                    String mControlTestWebSocket = "ws://" + HttpDNS2.CONTROL_NATIVE_URLS_DEBUG[0] + ":8080";
                    newEngine(false, mIsControlDevice ? mControlTestWebSocket : mTestWebSocket);
                } else {
                    newEngine(false, mIsControlDevice ? mControlTestServerAPI : mTestServerAPI);
                }
            } else {//正式账号
                if (mCoreProvideTypeEnum == CoreProvideTypeEnum.AUTO || mCoreProvideTypeEnum == CoreProvideTypeEnum.CLOUD) { // 联网 或者 自动
                    // Passes the persistent device UID from getUid and the current warrant id. The
                    // literal "187654" is passed through as it stands.
                    mHttpDNS = new HttpDNS2(mContext, mAppKey, userId, "187654", getUid(), mWarrantId, mIsControlDevice, isHttpsDNSRequest);
                    mHttpDNS.setHttpDnsListener(this);
                    //new 引擎的时机为数据请求成功之后
                    if (mHttpDNS != null) {
                        // The result comes back through httpDNSDataSuccess, which creates the
                        // engine with the returned IP and marks it as HttpDNS-sourced, or through
                        // httpDNSDataFail, which falls back to the fixed URLs.
                        mHttpDNS.getCurrentUsableIp();
                    }
                } else {//离线
                    // A URL is still passed in NATIVE mode, but checkAccountAndEnvironment returns
                    // true for NATIVE before looking at it, and buildEngineJson adds no cloud
                    // block, so the URL only reaches mSEIpCallback.
                    newEngine(false, mIsControlDevice ? mControlServerAPI : mServerAPI);
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * 异步调用后台服务，初始化引擎
     *
     * @param isUseNewEngine 是否通过HttpDNS获取的ip初始化
     * @param server         服务器地址
     */
    private void newEngine(boolean isUseNewEngine, String server) throws JSONException {
        // Records how the URL was obtained, then returns early if the executor is shut down or the
        // account does not match the environment (reported as 70016). Otherwise it queues JSON
        // building and ssound_new on the worker thread. Success sets mIsEngineInitSuccess and
        // calls notifyReady; a zero handle reports 60001.
        LocalLog.w("BaseSingEngine", "newEngine");

        // updateWssUrl reads this flag and only asks HttpDNS2 for a new IP when the current URL
        // came from HttpDNS, that is when this is true.
        this.mIsUseNewEngine = isUseNewEngine;

        //动态验证的情况下 获取sdk的服务器ip
        if (mSEIpCallback != null) {
            mSEIpCallback.onSEIp(server);
        }

        //线程池已关闭则不再创建引擎
        if (mExecutorService.isShutdown()) {
            // Calling execute on a shut-down ExecutorService throws RejectedExecutionException, so
            // creation is abandoned here without reporting a result.
            return;
        }

        //1. 条件判断 1.tip:账号与环境不对应，请检查参数
        if (!checkAccountAndEnvironment(server)) {
            return;
        }

        //2. 生成ssound_new引擎的JSON 需要在jni前
        //3. 初始化引擎
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Order is required: the cloud and native blocks, then the VAD block, then the
                    // remote log level are all written into mNewCfg before it is serialized for
                    // ssound_new. Because the log level is written last, it replaces any logLevel
                    // the caller supplied.
                    log("before buildEngine");
                    //构建引擎的JSON
                    buildEngineJson(server);
                    log("after buildEngine and before buildAvd");
                    //设置离线激活的Avd的json
                    buildAvdInitJson();
                    log("after buildAvd and before ssound_new");
                    //实时修改引擎初始化之前的日志等级
                    changeFinalLogLevel();
                    log("NewCfg" + mNewCfg.toString());
                    // Returns the native engine handle. Zero means creation failed, and every
                    // later native call in this class passes this value.
                    mEngineState = SSound.ssound_new(mNewCfg.toString(), mContext);
                    log("after ssound_new");
                    // On failure mIsEngineInitSuccess stays false, so the start methods answer
                    // with 60002 and ssoundFeed stops any recorder that is running.
                    if (mEngineState == 0) {
                        buildEndResult(60001, " init fail, please check param");
                        return;
                    }
                    // 获取播放单例
                    mStreamAudioPlayer = StreamAudioPlayer.getInstance();
                    // Set before notifyReady, so a listener that calls start() from inside onReady
                    // passes the initialization check.
                    mIsEngineInitSuccess = true;
                    notifyReady();
                    log_thread("ssound_new", Thread.currentThread().getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //
    // =========================================
    //   私有函数 newEngine 子函数
    // =========================================
    //

    /**
     * 是否是测试版本判断
     *
     * @return
     */
    private boolean isTestAccount() {
        // Plain prefix test on the raw appKey. It would throw on null, which is why
        // createCondition normalizes appKey and checkAccountAndEnvironment checks for empty first.
        return mAppKey.startsWith("t");
    }

    /**
     * 创建引擎要传入的Uid
     * 初始值:Android+引擎版本+AppKey+毫秒时间戳+ 随机数10000～999999标识,生成唯一的一个UID
     *
     * @return 唯一id
     */
    private String getUid() {
        // Returns the UID saved in preferences if there is one. Otherwise it builds "Android" +
        // version + appKey + milliseconds + a random number, hashes it with MD5 and saves the
        // hash, so the value stays stable on later calls and across restarts.
        String uid = PreferencesManager.getInstance(mContext).readUid();
        if (!TextUtils.isEmpty(uid)) {
            LogUtil.d("BaseSingEngine", "uid: " + uid);
            return uid;
        }

        // 生成10000～999999随机数
        int randomNumber = new Random().nextInt(990000) + 10000;

        // Android+引擎版本+AppKey+毫秒时间戳+ 随机数10000～999999标识,生成唯一的一个UID
        String s = "Android" + VERSIONNAME + mAppKey + System.currentTimeMillis() + randomNumber;
        // The random part is nextInt(990000) + 10000: nextInt gives 0 to 989999, so the result
        // runs from 10000 to 999999. For example, a draw of 0 gives 10000.
        LocalLog.e("BaseSingEngine", s);
        // Only the MD5 string is saved and returned, so the appKey and timestamp in the seed do
        // not appear in the UID sent to the server.
        String strMD5 = MD5Utils.getStrMD5(s);
        LogUtil.d("BaseSingEngine", "strMD5: " + strMD5);
        PreferencesManager.getInstance(mContext).writeUid(strMD5);
        return strMD5;
    }


    /**
     * 新方案 用来进行账号与ip的统一提示
     *
     * @return
     */
    private boolean checkAccountAndEnvironment(String server) {
        // 本地评测引擎  不需要进行账号的判断
        if (mCoreProvideTypeEnum == CoreProvideTypeEnum.NATIVE) {
            // Offline-only engines never reach a server, so the URL is not checked against the
            // account type.
            return true;
        }

        // A formal account is rejected when the URL contains "trial", and a test account is
        // rejected when it does not; either case reports 70016. An empty appKey passes both
        // checks. For example, appKey "t1" with a URL that lacks "trial" is rejected.
        if (!TextUtils.isEmpty(mAppKey) && !isTestAccount()) {
            // 正式账号 && 正式环境
            if (server.contains("trial")) {
                buildEndResult(70016, " The account does not match the environment");
                return false;
            }
        } else {
            // 测试账号 && 试用环境
            if (!TextUtils.isEmpty(mAppKey) && isTestAccount()) {
                if (!server.contains("trial")) {
                    buildEndResult(70016, " The account does not match the environment");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 创建引擎的时候需要发送的Json
     *
     * @throws JSONException
     */
    private void buildEngineJson(String server) throws JSONException {
        // Any provide mode other than AUTO, CLOUD or NATIVE adds neither block. AUTO adds both, so
        // the native engine can still evaluate when selectServerTypeWhenAuto picks offline at
        // start.
        LocalLog.w("BaseSingEngine", "buildEngineJson");
        // a.服务类型AUTO(自动)/CLOUD(联网)/NATIVE(离线)
        if (mCoreProvideTypeEnum == CoreProvideTypeEnum.AUTO) {
            addCloudInitJson(server); //初始化的云端的设置参数
            addNativeInitJson(); //初始化的离线的设置参数
        } else if (mCoreProvideTypeEnum == CoreProvideTypeEnum.CLOUD) {
            addCloudInitJson(server);
        } else if (mCoreProvideTypeEnum == CoreProvideTypeEnum.NATIVE) {
            addNativeInitJson();
        }
    }

    /**
     * 构建云端初始化参数
     */
    private void addCloudInitJson(String server) throws JSONException {
        LocalLog.w("BaseSingEngine", "addCloudInitJson");
        JSONObject jsonObject = new JSONObject();
        // With the defaults this writes enable 1, the given server, connectTimeout 20,
        // serverTimeout 60 and enableAsync 0 under the "cloud" key.
        jsonObject.put("enable", 1).put("server", server).put("connectTimeout", mDefaultConnectTimeout)
                .put("serverTimeout", mDefaultServerTimeout)
                .put("enableAsync", enableAsync);
        mNewCfg.put("cloud", jsonObject);
    }


    /**
     * 构建Native评测语句
     */
    private void addNativeInitJson() throws JSONException {
        LocalLog.w("BaseSingEngine", "addNativeInitJson");
        // This runs on the worker thread and may unzip the offline resources, so it can take far
        // longer than building the cloud block.
        mNewCfg.put("native", buildNativePath());
    }

    private JSONObject buildNativePath() {
        // Unzips the offline resource archive and describes the unpacked binaries as JSON. If the
        // first unzip fails, mUserNativeUnZipPath is cleared so that makeSureResourcePathNotNull
        // falls back to the default external directory, and the unzip is tried once more there. A
        // second failure deletes any live engine and reports 70014.
        LocalLog.w("BaseSingEngine", "buildNativePath");
        String resourcePath = makeSureResourcePathNotNull();

        // 解压缩 且 输出解压路径，第一次失败时改用默认路径再解压一次
        mLocalResourcePath = resourcePath;
        mZipMD5Manager.unzipResourceFile(getResourceName(), mUserNativeZipPath,
                resourcePath, mOffLineEnum, e -> {
                    mUserNativeUnZipPath = "";
                    LocalLog.e("BaseSingEngine", "第一次解析zip资源失败 ： error_msg = " + e.toString());
                    mLocalResourcePath = mZipMD5Manager.unzipResourceFile(getResourceName(), mUserNativeZipPath,
                            makeSureResourcePathNotNull(), mOffLineEnum, e1 -> {
                                String error_msg = e1.getMessage();
                                LocalLog.e("BaseSingEngine", "第二次解析zip资源失败 ： error_msg = " + error_msg + " cause = " + e1.getCause() + " LocalizedMessag = " + e1.getLocalizedMessage());
                                // Guarded by the handle because delete calls ssound_delete. delete
                                // also clears mResultListener, so when an engine existed, the
                                // 70014 result that follows finds no listener.
                                if (mEngineState != 0) {
                                    delete();
                                }
                                buildEndResult(70014, error_msg);
                            });
                });

        // Reads mLocalResourcePath as it is when this line runs and scans that directory's
        // eval/bin folder.
        JSONObject nativeZipResPath = getNativeZipResPath2(mLocalResourcePath);
        LocalLog.e("BaseSingEngine", "buildNativePath: " + nativeZipResPath.toString());
        return nativeZipResPath;
    }

    /**
     * 确认离线资源路径不能为空
     *
     * @return
     */
    private String makeSureResourcePathNotNull() {
        // A non-empty user path wins. Otherwise the default is the app's external files directory
        // plus the archive name without its last extension: "resource_en.zip" becomes
        // "resource_en".
        String resourcePath;
        if (!TextUtils.isEmpty(mUserNativeUnZipPath)) {
            resourcePath = mUserNativeUnZipPath;
        } else {
            File file = new File(AiUtil.externalFilesDir(mContext), getResourceName().replaceAll("\\.[^.]*$", ""));
            resourcePath = file.getPath();
        }
        return resourcePath;
    }

    private JSONObject getNativeZipResPath2(String localResourcePath) {
        // Builds the native block: shareType from mOffLineEnum, an optional authenServer, then
        // resource entries. SOURCE_EN scans only eng files, SOURCE_CH only chn files, and any
        // other value scans both. A JSONException is logged and the object built so far is still
        // returned.
        LocalLog.d("BaseSingEngine", "localResourcePath: " + localResourcePath);
        JSONObject nativeZipJson = new JSONObject();
        try {
            nativeZipJson.put("shareType", mOffLineEnum.getValue());
            if (!TextUtils.isEmpty(authenServer)) {
                nativeZipJson.put("authenServer", authenServer);
            }
            switch (mOffLineEnum) {
                case SOURCE_EN:
                    addResourcePathForENG(nativeZipJson, localResourcePath);
                    break;
                case SOURCE_CH:
                    addResourcePathForCHN(nativeZipJson, localResourcePath);
                    break;
                default:
                    addResourcePathForCHN(nativeZipJson, localResourcePath);
                    addResourcePathForENG(nativeZipJson, localResourcePath);
                    break;
            }
        } catch (JSONException e) {
            LocalLog.e("BaseSingEngine", "getNativeZipResPath2 exception, msg: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        LocalLog.w("BaseSingEngine", "nativeZipJson: " + nativeZipJson);
        return nativeZipJson;
    }


    //
    // =========================================
    //   私有函数 离线资源路径 子函数
    // =========================================
    //

    /**
     * 本地语音评测 中文解析
     *
     * @param nativeZipJson     封装json数据体
     * @param localResourcePath 本地资源地址
     */
    private void addResourcePathForCHN(JSONObject nativeZipJson, String localResourcePath) {
        // Lists localResourcePath/eval/bin. listFiles returns null when the folder is missing or
        // cannot be read, and then no chn keys are added.
        LocalLog.w("BaseSingEngine", "addResourcePathForCHN");
        try {
            File file = new File(localResourcePath + "/eval/bin");
            File[] list = file.listFiles();
            if (null == list) {
                LocalLog.e("BaseSingEngine", "chn resource, bin file is empty");
                return;
            }
            for (int i = 0; i < list.length; i++) {
                File f = list[i];
                String fileName = f.getName();
                if (fileName.startsWith("chn")) {
                    String keyword = "cn.word.score";
                    // The second dot-separated part of the name picks the key. "chn.wrd.bin" maps
                    // to cn.word.score, "chn.snt.bin" to cn.sent.score, and "chn.pred.bin" to
                    // cn.pred.score. Each value is {"res": full path}.
                    String[] arr = fileName.split("\\.");
                    // A name with no dot, such as "chn", splits into one part, so it is logged and
                    // skipped. If two files map to the same key, the one listed later replaces the
                    // earlier one, and listFiles gives no order guarantee.
                    if (arr.length >= 2) {
                        keyword = arr[1];
                        keyword = TextUtils.equals("wrd", keyword) ? "cn.word.score" : TextUtils.equals("snt", keyword) ? "cn.sent.score" : "cn." + keyword + ".score";
                        nativeZipJson.put(keyword, buildJsonObject(localResourcePath + "/eval/bin/" + fileName));
                    } else {
                        LocalLog.e("BaseSingEngine", "chn resource, arr.length < 2, fileName: " + fileName);
                    }
                }
            }
        } catch (JSONException e) {
            LocalLog.e("BaseSingEngine", "addResourcePathForCHN exception, msg: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * 本地语音评测 英文解析
     *
     * @param nativeZipJson     封装json数据体
     * @param localResourcePath 本地资源地址
     */
    private void addResourcePathForENG(JSONObject nativeZipJson, String localResourcePath) {
        // Same scan as the Chinese version, but for names starting with "eng" and with keys
        // prefixed "en.". For example, "eng.snt.bin" maps to en.sent.score and "eng.wrd.bin" to
        // en.word.score.
        LocalLog.w("BaseSingEngine", "addResourcePathForENG");
        try {
            File file = new File(localResourcePath + "/eval/bin");
            File[] list = file.listFiles();
            if (null == list) {
                LocalLog.e("BaseSingEngine", "eng resource, bin file is empty");
                return;
            }
            for (int i = 0; i < list.length; i++) {
                File f = list[i];
                String fileName = f.getName();
                if (fileName.startsWith("eng")) {
                    String keyword = "en.word.score";
                    String[] arr = fileName.split("\\.");
                    if (arr.length >= 2) {
                        keyword = arr[1];
                        keyword = TextUtils.equals("wrd", keyword) ? "en.word.score" : TextUtils.equals("snt", keyword) ? "en.sent.score" : "en." + keyword + ".score";
                        nativeZipJson.put(keyword, buildJsonObject(localResourcePath + "/eval/bin/" + fileName));
                    } else {
                        LocalLog.e("BaseSingEngine", "eng resource, arr.length < 2, fileName: " + fileName);
                    }
                }
            }

        } catch (JSONException e) {
            LocalLog.e("BaseSingEngine", "addResourcePathForENG exception, msg: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Json 附着树
     *
     * @param filePath 地址
     * @return 返回一个JSON对象
     */
    private JSONObject buildJsonObject(String filePath) {
        // Wraps one path as {"res": path}, which is the shape used for every resource entry in the
        // native block.
        JSONObject resJson = new JSONObject();
        try {
            resJson.put("res", filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resJson;
    }

    /**
     * 离线VAD的Json构建
     *
     * @throws JSONException
     */
    private void buildAvdInitJson() throws JSONException {
        LocalLog.w("BaseSingEngine", "buildAvdInitJson");

        //激活离线VAD
        if (mUseVad) { //未开启VAD，不用操作了
            // maxBeginSil and rightMargin come from the VAD times by integer division. With the
            // 2000 ms defaults that gives 2000 / 30 = 66 and 2000 / 50 = 40; a front time of 3000
            // gives 100.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("enable", 1);
            jsonObject.put("res", buildAvdPath());
            jsonObject.put("maxBeginSil", mFrontVadTime / 30);
            jsonObject.put("rightMargin", mBackVadTime / 50);
            mNewCfg.put("vad", jsonObject);
        }
    }

    private String buildAvdPath() {
        LocalLog.w("BaseSingEngine", "buildAvdPath");
        // The asset copy runs again when a resource check is requested or nothing is cached yet.
        // Otherwise the first copied path is reused on later creations.
        if (mNeedCheckResource || mAvdLocalPath == null) {
            mAvdLocalPath = AiUtil.getFilePathFromAssets(mContext, NativeResource.vadResourceName);
        }
        return mAvdLocalPath;
    }

    //设置最终的日志输出等级
    private void changeFinalLogLevel() {
        // Uses the log level from the remote service configuration when the logger singleton, its
        // configuration and the ginger_sdk section are all present. If any of them is missing,
        // mNewCfg keeps whatever logLevel it already had.
        UploadLoggerLightUtils utils = UploadLoggerLightUtils.getInstance();
        if (utils == null) {
            return;
        }
        //修改引擎初始化的时候日志等级
        ServiceConfigEntity serviceConfigEntity = utils.getServiceConfigEntity();
        if (serviceConfigEntity != null) {
            ServiceConfigEntity.GingerSdkBean gingerSdk = serviceConfigEntity.getGinger_sdk();
            if (gingerSdk != null) {
                int log_level = gingerSdk.getLog_level();
                try {
                    mNewCfg.put("logLevel", log_level);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //
    // =========================================
    //   私有函数 开始 子函数
    // =========================================
    //

    /**
     * 授权信息即将超时提示
     *
     * @param isTimeOut 是否超时
     * @return
     */
    private boolean isTipWarrantTimeout(boolean isTimeOut) {
        //时间必须是 秒  以秒为单位 以秒为单位  以秒为单位
        long authTime = isTimeOut ? mAuthTimeOutTime : mAuthTipTime;
        // Compares now plus a window, in seconds, against the expiry. Example: now 1,000,000 and
        // expiry 1,000,500 give 1,000,900 ≥ 1,000,500 with the 900-second tip window (true), but
        // 1,000,010 < 1,000,500 with the 10-second timeout window (false). An empty warrant id
        // always gives false.
        boolean result = (System.currentTimeMillis() / 1000 + authTime) >= mAuthTimeout && !TextUtils.isEmpty(mWarrantId);
        LocalLog.w("BaseSingEngine", "isTipWarrantTimeout: " + result);
        return result;
    }

    /**
     * 开启离线Vad
     */
    private void buildAvdStartJson() {
        // Adds {"vadEnable": mVadEnable} under "vad" in the start object. Any exception, including
        // a missing start object, is printed and the start goes on without the block.
        LocalLog.w("BaseSingEngine", "buildAvdStartJson");
        try {
            //激活离线VAD
            if (mUseVad) {//未开启VAD，不用操作了
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("vadEnable", mVadEnable);
                mStartCfg.put("vad", jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * NativeType.AUTO时，选择内核提供方式
     */
    private void selectServerTypeWhenAuto() {
        // Sets mResultTag for the session, which playR uses to decide whether cloud duration
        // limits apply. In AUTO mode the choice is made again at every start from the current
        // connectivity, and coreProvideType in mStartCfg is overwritten to match.
        LocalLog.w("BaseSingEngine", "selectServerTypeWhenAuto");
        try {
            if (mCoreProvideTypeEnum == CoreProvideTypeEnum.CLOUD) {
                mResultTag = CoreProvideTypeEnum.CLOUD.getValue();
                return;
            }
            if (mCoreProvideTypeEnum == CoreProvideTypeEnum.NATIVE) {
                mResultTag = CoreProvideTypeEnum.NATIVE.getValue();
                return;
            }
            // No connection means a native evaluation. A connected or undetermined network means
            // cloud, and that relies on the cloud block that AUTO mode added at creation.
            if (!NetWorkUtil.getInstance().isConnected(mContext)) { //无网络
                mStartCfg.put("coreProvideType", CoreProvideTypeEnum.NATIVE.getValue()); //本地
                mResultTag = CoreProvideTypeEnum.NATIVE.getValue();
            } else {  //有网络或者未知的网络
                mStartCfg.put("coreProvideType", CoreProvideTypeEnum.CLOUD.getValue());  //联网
                mResultTag = CoreProvideTypeEnum.CLOUD.getValue();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动评测
     *
     * @return 0 可以进行正常的录制 非0 启动失败
     */
    private int SSoundStart(byte[] requesId) {
        // Opens a native session, letting ssound_start write the request id into the caller's
        // 64-byte buffer. It routes JSON messages to ssoundCallBack and binary messages to the
        // compressed-stream callback. Returns the native result, or -1 if an exception is thrown.
        LocalLog.w("BaseSingEngine", "SSoundStart");
        try {
            // updateWssUrl sets this flag when a network error arrives. It is cleared here, so the
            // flag left by one session does not make ssoundFeed stop the next one.
            mINeedStopEngine = false; //确保每次开始的时候 引擎都是开放的
            int result;
            log_thread("ssound_ssound_start_test", Thread.currentThread().getId());
            // The callback runs on whatever thread the native library uses, which log_thread
            // records. JSON bytes are decoded with the platform default charset and trimmed before
            // parsing.
            result = SSound.ssound_start(mEngineState, mStartCfg.toString(), requesId, new SSound.ssound_callback() {
                @Override
                public int run(byte[] id, int type, byte[] data, int len) {
                    log_thread("ssound_ssound_start", Thread.currentThread().getId());
                    if (type == SSound.SSOUND_MESSAGE_TYPE_JSON) {
                        //content 如果类型是json的话，此时返回一个字符串的结构，result需要将他解析成相关的对象
                        String result = new String(data, 0, len).trim();

                        // An empty message is only written to the native log; it is still passed
                        // to ssoundCallBack.
                        if (result == null || result.isEmpty()) {
                            SSound.ssound_log(mEngineState, " empty result：" + result);
                        }

                        String requestId = getRequestIdByCloud(id);

                        ssoundCallBack(requestId, result);

                    } else if (type == SSound.SSOUND_MESSAGE_TYPE_BIN) {
                        // A null or empty binary payload is reported as the end of the compressed
                        // stream; anything else is passed on with its valid length.
                        if (null == data || len == 0) {
                            if (onCompressAudioStreamCallback != null) {
                                onCompressAudioStreamCallback.onCompressAudioStreamEnd();
                            }
                        } else {
                            if (onCompressAudioStreamCallback != null) {
                                onCompressAudioStreamCallback.onCompressAudioStream(data, len);
                            }
                        }

                    }
                    // Returns 0 to the native library for every message type.
                    return 0;
                }
            }, mContext);
            // start发生失败 需要 stop
            if (0 != result) {
                // A failed start asks the recorder to stop, so a recorder left over from an
                // earlier attempt does not keep feeding a session that never opened.
                stop();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * 获取requestid
     *
     * @param id
     * @return
     */
    private String getRequestIdByCloud(byte[] id) {
        // A null id becomes the literal "empty", and that is the request id every code-only
        // buildEndResult call uses.
        if (null == id)
            return "empty";
        // String.trim removes leading and trailing characters up to U+0020, NUL included, so a
        // zero-padded id buffer becomes the bare id string.
        return new String(id).trim();
    }

    /**
     * 获取合理的录音地址(强制使用)
     *
     * @param requestId
     * @return
     */
    private String getRecordFilePathV1(String requestId) {
        //  录音包含了路径与文件名 兼容之前的版本
        //  否则把文件名设为requestid
        if (mAudioPath.endsWith("." + AudioTypeEnum.WAV.getValue()) || mAudioPath.endsWith("." + AudioTypeEnum.MP3.getValue()) ||
                mAudioPath.endsWith("." + AudioTypeEnum.PCM.getValue()) || mAudioPath.endsWith(".m")) {
            // If the path already ends in the WAV, MP3 or PCM value of AudioTypeEnum, or in ".m",
            // it is treated as a full file name and returned unchanged, so every session writes to
            // that same file.
            return mAudioPath;
        }
        // Adds a separator to mAudioPath itself if it lacks one. Example: "/x/record" with request
        // id "abc" becomes "/x/record/abc", and mAudioPath stays "/x/record/" afterward.
        if (!mAudioPath.endsWith(File.separator)) {
            mAudioPath += File.separator;
        }
        return mAudioPath + requestId;
    }

    /**
     * 修改最后播放的路径(自带音频后缀)
     *
     * @param path 原始路径
     * @return 新的录音路径
     */
    private String getLastRecordFilePath(String path) {
        // Appends "." plus mAudioType's value unless the path already has one of the known
        // endings. The result is stored as mLastRecordPath, which getWavPath and the no-argument
        // playback methods use.
        if (path.endsWith("." + AudioTypeEnum.WAV.getValue()) || path.endsWith("." + AudioTypeEnum.MP3.getValue()) ||
                path.endsWith("." + AudioTypeEnum.PCM.getValue()) || path.endsWith(".m")) {
            return path;
        } else {
            return path + "." + mAudioType.getValue();
        }
    }

    /**
     * 获取静音BYTE[]
     *
     * @return 静音BYTE[]
     */
    private byte[] getMuteByte() {
        // The buffer's size follows the current sample rate, sample size and channel count, so
        // changing any of these setters changes how much silence is inserted.
        return MuteUtils.getMuteByte(mSampleRate, mSampleBytes, mChannel);
    }

    /**
     * 合成音频的类型
     *
     * @return 返回一个引擎参数相匹配的类型
     */
    private int getAudioType() {
        // Maps the recorder output format to the integer XSAudioRecorder.start expects. Any enum
        // value not listed gets 0, the same as WAV.
        switch (mAudioType) {
            case WAV:
                return 0;
            case MP3:
                return 1;
            case PCM:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * 录音回调的数据
     *
     * @param buffer
     * @param size
     */
    private void playR(byte[] buffer, int size) {
        // Feeds every buffer to the engine. For cloud sessions it also measures time since
        // mStartRecordTimeStamp and fires notifyRecordLengthOut once a limit is reached for the
        // request's coreType: 18 s for word tasks, 38 s for English sentences, 295 s for the other
        // listed types. Other core types have no limit.
        LocalLog.w("BaseSingEngine", "playR");
        // 云端评测时 按题型检查录音时长
        if (mResultTag != null && mResultTag.equals(CoreProvideTypeEnum.CLOUD.getValue())) {
            // Reads the "request" object and its coreType from the start configuration on every
            // buffer, so changes to mStartCfg take effect in the middle of a session.
            JSONObject request = mStartCfg.optJSONObject("request");
            String coreType = request.optString("coreType");
            mStopRecordTimeStamp = System.currentTimeMillis();
            long recordDuration = mStopRecordTimeStamp - mStartRecordTimeStamp;

            if (coreType != null && coreType.equals(QuestionTypeEnum.EN_WORD_SCORE.getValue())) { //英文单词评测
                ssoundFeed(buffer, size);
                // 18 * 1000 = 18000 ms. A buffer arriving 18060 ms after the begin timestamp fires
                // the callback. Nothing here stops recording, so each later buffer fires it again.
                if (recordDuration >= 18 * 1000) {
                    log("record timeout : en word");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.EN_SENT_SCORE.getValue())) { //英文语句评测
                ssoundFeed(buffer, size);
                if (recordDuration >= 38 * 1000) {
                    log("record timeout : en sent");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.EN_PRED_SCORE.getValue())) { //英文自由说评测
                ssoundFeed(buffer, size);
                if (recordDuration >= 295 * 1000) {
                    log("record timeout : en pred");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.CN_WORD_SCORE.getValue())) { //中文单词评测
                ssoundFeed(buffer, size);
                if (recordDuration >= 18 * 1000) {
                    log("record timeout : cn word");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.CN_SENT_SCORE.getValue())) { //中文语句评测
                ssoundFeed(buffer, size);
                if (recordDuration >= 295 * 1000) {
                    log("record timeout : cn sent");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.CN_PRED_SCORE.getValue())) { //中文自由说评测
                ssoundFeed(buffer, size);
                if (recordDuration >= 295 * 1000) {
                    log("record timeout : cn pred");
                    notifyRecordLengthOut();
                }
            } else {
                // An unrecognized coreType on cloud is fed with no duration check.
                ssoundFeed(buffer, size);
            }
        } else {
            // Native sessions, and any call made before a start has set mResultTag, skip the
            // duration checks entirely.
            ssoundFeed(buffer, size);
        }
    }

    /**
     * 向后台写入音频数据
     *
     * @param buffer
     * @param size
     */
    private void ssoundFeed(byte[] buffer, int size) {
        // When no engine is initialized, for example after delete or while updateWssUrl is waiting
        // for a new IP, the recorder is stopped and the buffer is dropped without reaching the
        // listener.
        if (!mIsEngineInitSuccess) {
            LocalLog.w("BaseSingEngine", "engine is delete, stop record");
            if (XSAudioRecorder.getInstance().isRecording()) {
                XSAudioRecorder.getInstance().stopRecord();
            }
            return;
        }
        // Null, empty or zero-size buffers are ignored completely. The listener receives every
        // other buffer, even when the session is no longer recording.
        if (buffer != null && buffer.length != 0 && size != 0) {
            //将流暴露给用户 用于完善更加复杂的需求
            notifyRecordingBuffer(buffer, size);

            //解决刚刚超时 强制stop 就feed致使报了奇怪的评测错误
            if (!mIsRecording) {
                return;
            }
            // A non-zero feed result or a pending network-error flag makes stop() ask the recorder
            // to stop. The native stop then happens in the recorder's onRecordStop callback, not
            // here.
            int feedResult = SSound.ssound_feed(mEngineState, buffer, size);
            //  由于socket异常 不在前台录音期间 这个时候需要停止继续上次录音数据
            if (feedResult != 0 || mINeedStopEngine) {
                stop();
            }
        }
    }

    /**
     * 补充静音数据
     */
    private void addMute() {
        // 不补充静音
        if (!mEvalStability) {
            return;
        }
        // 仅wav与mp3编码补充静音
        if (!(mAudioTypeForEva == AudioTypeForEvaEnum.WAV || mAudioTypeForEva == AudioTypeForEvaEnum.MP3)) {
            return;
        }
        //首先写入静音，取音频为1秒左右
        byte[] muteByte = getMuteByte();
        // Feeds one block of silence only when stability mode is on and the evaluation format is
        // WAV or MP3. The feed result is not checked, and the recorder path receives the same
        // silence through its own start argument.
        int muteLength = muteByte.length;
        //将静音推送给ssound的引擎
        SSound.ssound_feed(mEngineState, muteByte, muteLength);
        LocalLog.w("BaseSingEngine", "writing mute:   " + muteByte + "  ,length: " + muteLength);
    }

    /**
     * 取消评测
     */
    private void cancelNative() {
        LocalLog.w("BaseSingEngine", "cancelNative");
        // A non-zero return from ssound_cancel is reported as end code 70003. The listener's
        // onRecordStop still follows from the callers.
        if (0 != SSound.ssound_cancel(mEngineState)) {
            buildEndResult(70003, "cancel error");
        }
        log_thread("ssound_cancel", Thread.currentThread().getId());
    }

    /**
     * 结束评测
     */
    private void stopNative() {
        long startTime = System.currentTimeMillis();
        LocalLog.w("BaseSingEngine", "stopNative");
        LocalLog.e("BaseSingEngine", "stopNative: start   : " + startTime);
        // Blocks until the native stop returns, and the elapsed milliseconds are logged. A
        // non-zero return is reported as end code 70002.
        int ret = SSound.ssound_stop(mEngineState);
        LocalLog.e("BaseSingEngine", "stopNative:  end    : " + (System.currentTimeMillis() - startTime));
        if (0 != ret) {
            buildEndResult(70002, "engine stop error");
        }
        log_thread("ssound_stop", Thread.currentThread().getId());
    }

    /**
     * Called from notifyEnd for every non-zero code. It returns when the logger singleton is
     * missing, automatic crash upload is off, or the code is in ErrorCode's list. Otherwise it
     * uploads logs under the current appKey and user id.
     */
    private void autoUploadLog(int code) {
        UploadLoggerLightUtils instance = UploadLoggerLightUtils.getInstance();
        if (instance == null) {
            return;
        }
        //开关不开启不做处理
        if (!instance.isAutoUploadCrash()) {
            return;
        }

        //出现网络、参数问题不做记录
        if (ErrorCode.getErrorCode().contains(code)) {
            return;
        }
        uploadLog(mContext, mAppKey, mUserId, new UploadLogListener() {
            @Override
            public void uploadLogCallback(int uploadResult, String msg) {
                // On success msg carries the task id, which is sent back to the logger together
                // with the appKey and user id; a failure is only logged.
                if (uploadResult == 0) {
                    instance.sendTaskIdMsg(String.format("appKey: %s, userId:%s, taskId: %s", mAppKey, mUserId, msg));
                } else {
                    LocalLog.e("BaseSingEngine", "auto upload crash failed, code: " + uploadResult);
                }
            }
        });
    }

    //
    // =========================================
    //   私有函数 回调部分
    // =========================================
    //


    /**
     * 回调评测tokenId
     *
     * @param requestId
     */
    private void notifyEvalTokenId(String requestId) {
        // Fires with the same id as the request-id callback, so either callback receives it.
        if (mEvalReturnTokenId != null) {
            mEvalReturnTokenId.onGetEvalTokenId(requestId);
        }
    }

    /**
     * 回调评测requestId
     *
     * @param requestId
     */
    private void notifyEvalRequestId(String requestId) {
        if (mEvalReturnRequestId != null) {
            mEvalReturnRequestId.onGetEvalRequestId(requestId);
        }
    }

    //
    // =========================================
    //   公有函数 与 setter getter 函数
    // =========================================
    //

    /**
     * 3.获取评测引擎版本号
     */
    public String getVersionName() {
        return VERSIONNAME;
    }

    /**
     * 3.1 获取最后一次录音的路径
     *
     * @return
     */
    public String getWavPath() {
        // Returns the last session's file path with an extension, not the folder set by
        // setWavPath. It stays null until a recorder session has started successfully.
        return mLastRecordPath;
    }

    public static void uploadLog(Context context, String AppKey, String uId, UploadLogListener callback) {
        // Static, so logs can be uploaded without creating an engine.
        UploadLogUtil.getInstance().uploadLog(context, AppKey, uId, callback);
    }

    /**
     * 5.清除默认路径下的内容
     */
    public static boolean clearWavWithDefaultPath(Context context) {
        // Removes only the default record folder; recordings written to a custom folder set
        // through setWavPath are not touched.
        boolean remove = AiUtil.deleteDirectory(getWavDefaultPath(context));
        LocalLog.d("BaseSingEngine", "clearWavWithDefaultPath，state: " + remove);
        return remove;
    }

    //
    // =========================================
    //   HttpDNS 获取服务器 ip 的回调
    // =========================================
    //

    @Override
    public void httpDNSDataSuccess(String ip) {
        LocalLog.w("BaseSingEngine", "httpDNSDataSuccess ip: " + ip);
        try {
            String server = mIsEnableWS ? "ws://" + ip + ":8080" : "wss://" + ip;
            // Passing true marks the engine as HttpDNS-sourced, so a later network error can
            // trigger updateWssUrlWithTimer.
            newEngine(true, server);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void httpDNSDataFail() {
        // Falls back to the fixed URLs and passes false, so network errors in this engine's
        // sessions never ask HttpDNS2 for a new IP.
        LocalLog.w("BaseSingEngine", "httpDNSDataFail");
        try {
            if (mIsEnableWS) {
                String wsHost = "ws://" + HttpDNS2.NATIVE_URLS_DEBUG[0] + ":8080";
                String controlWsHost = "ws://" + HttpDNS2.CONTROL_NATIVE_URLS_RELEASE[0] + ":8080";
                newEngine(false, mIsControlDevice ? controlWsHost : wsHost);
            } else {
                // In non-WebSocket mode the fallback honours a custom URL set through
                // setServerAPI; the WebSocket fallback always uses the built-in host lists.
                newEngine(false, mIsControlDevice ? mControlServerAPI : mServerAPI);
            }
        } catch (JSONException e) {
            LocalLog.w("BaseSingEngine", "httpDNSDataFail Excption");
        }
    }


    //
    // =========================================
    //   离线资源名 与 评测流程
    // =========================================
    //

    public String getResourceName() {
        // A custom archive name wins. Otherwise SOURCE_EN gives "resource_en.zip", SOURCE_CH gives
        // "resource_cn.zip", and any other source gives "resource.zip".
        String resourceName = "";
        if (!TextUtils.isEmpty(mZipResourceName)) {
            resourceName = mZipResourceName;
        } else {
            if (mOffLineEnum == OffLineSourceEnum.SOURCE_EN) {
                resourceName = "resource_en.zip";
            } else if (mOffLineEnum == OffLineSourceEnum.SOURCE_CH) {
                resourceName = "resource_cn.zip";
            } else {
                resourceName = "resource.zip";
            }
        }
        LocalLog.d("BaseSingEngine", "resourceName: " + resourceName);
        return resourceName;
    }

    /**
     * 7.开始录音
     */
    public void start() {
        // Checks run in order on the caller thread: engine ready (60002), not already recording
        // (70012), microphone permission (70006), warrant expired (70017). A warrant that is close
        // to expiry only triggers the update callback; the start still goes ahead.
        LocalLog.w("BaseSingEngine", "start");
        if (!mIsEngineInitSuccess) {
            LocalLog.w("BaseSingEngine", "Engine is reIniting.");
            buildEndResult(60002, "Engine is reIniting.");
            return;
        }

        // mIsRecording becomes true only in onBeginRecorder, once the recorder actually begins,
        // and stays true until stop, cancel, error or delete.
        if (mIsRecording) {
            LocalLog.w("BaseSingEngine", "Please try again later.");
            buildEndResult(70012, "Please try again later.");
            return;
        }

        if (!AuthorityUtils.permissionChecks(mContext, Manifest.permission.RECORD_AUDIO)) {
            LocalLog.w("BaseSingEngine", "no record authority");
            buildEndResult(70006, "no record authority");
            return;
        }

        if (isTipWarrantTimeout(true)) {
            LocalLog.w("BaseSingEngine", "warrantId timeout");
            buildEndResult(70017, "warrantId timeout");
            return;
        }

        // When the warrant id is empty, isTipWarrantTimeout returns false for both windows, so
        // accounts without a warrant never see 70017 or this callback.
        if (isTipWarrantTimeout(false) && mWarrantIdNeedUpdateCallback != null) {
            mWarrantIdNeedUpdateCallback.onWarrantIdNeedUpdate();
        }
        // Everything after the checks runs on the worker thread, so start() returns before the
        // native session and the recorder exist.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    log_thread("start", Thread.currentThread().getId());

                    //初始化的时候启动离线VAD的标准化
                    buildAvdStartJson();

                    //自动选择云端和离线引擎
                    selectServerTypeWhenAuto();

                    log(" " + mStartCfg.toString());

                    // The native start fills this zeroed buffer with the request id. The trim
                    // below strips the zero padding.
                    byte[] requestIdBytes = new byte[64];
                    int startResult = SSoundStart(requestIdBytes);
                    String requestId = new String(requestIdBytes).trim();
                    // Here both id callbacks fire before the start result is checked, so they run
                    // even when the native start failed; the custom-audio and PCM starts only fire
                    // them after success.
                    notifyEvalTokenId(requestId);
                    notifyEvalRequestId(requestId);

                    //失败马上结束
                    if (startResult != 0) {
                        return;
                    }

                    // The recorder gets the path without any added extension, while
                    // mLastRecordPath gets an extension, so the two can differ. For example,
                    // "/x/record/abc" versus "/x/record/abc.<type>".
                    String recordPath = getRecordFilePathV1(requestId);
                    mLastRecordPath = getLastRecordFilePath(recordPath);
                    XSAudioRecorder instance = XSAudioRecorder.getInstance();
                    // The recorder format must match the sample rate and channel count given to
                    // the native engine in the start object, or the engine would receive audio in
                    // a different format than it was told.
                    instance.setAudioFormat(mSampleRate, mChannel);
                    // Passes the volume interval, stability flag, a silence buffer, the output
                    // path, the audio source and the output format code. A false return reports
                    // 70004 after the native session has already been opened.
                    if (!instance.start(mRecordInterval, mEvalStability, getMuteByte(), recordPath, mAudioSource, getAudioType(), new XSAudioRecorder.OnAudioDataCallback() {
                        @Override
                        public void onBeginRecorder() {
                            LocalLog.w("BaseSingEngine", "onBeginRecorder: ");
                            // notifyBegin runs before mIsRecording is set, so any buffer that
                            // arrives first is passed to the listener but not fed to the engine.
                            notifyBegin();
                            //如果开启了录音 在评测结束之前都不能重新开启录音
                            mIsRecording = true;
                            mStartRecordTimeStamp = System.currentTimeMillis();
                        }

                        @Override
                        public void onRecordStop() {
                            LocalLog.w("BaseSingEngine", "onRecordStop() called");
                            LocalLog.e("BaseSingEngine", "pcmToWav:   onRecordStop  start  ");
                            // The native stop runs before the flag is cleared and the listener is
                            // told, so onRecordStop is called after ssound_stop has returned.
                            stopNative();
                            LocalLog.e("BaseSingEngine", "pcmToWav:   onRecordStop  stop   ");
                            mIsRecording = false;
                            notifyRecordStop();
                        }

                        @Override
                        public void onCancel() {
                            LocalLog.w("BaseSingEngine", "onCancel: ");
                            // Cancels the native session, then clears the flag and reports
                            // onRecordStop the same way a normal stop does.
                            cancelNative();
                            mIsRecording = false;
                            notifyRecordStop();
                        }

                        @Override
                        public void onCancelQuiet() {
                            LocalLog.w("BaseSingEngine", "onCancelQuiet() called");
                            mIsRecording = false;
                            // A quiet cancel deletes the whole engine, so createEngine must run
                            // again and the listeners must be set again before the next start.
                            delete();
                        }

                        @Override
                        public void onAudioCreate(String path) {
                            LocalLog.w("BaseSingEngine", "audio create complete");
                            if (mAudioCreate != null) {
                                mAudioCreate.onAudioCreate(path);
                            }
                        }

                        @Override
                        public void onAudioData(byte[] buffer, int size) {
                            // Every recorder buffer goes through playR, which applies the cloud
                            // duration limits and then ssoundFeed.
                            playR(buffer, size);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            // With no audio-error callback set, the error is only logged and
                            // mIsRecording keeps its value, so later start calls still answer
                            // 70012 until a stop, cancel or delete clears it.
                            LocalLog.w("BaseSingEngine", "onError 权限错误: " + errorMsg);
                            //音频解析出现了错误
                            if (mAudioErrorCallback != null) {
                                //content 前台录音失败 则不在需要后台继续录制
                                mIsRecording = false;
                                mAudioErrorCallback.onAudioError(errorCode);
                            }
                        }
                    })) {
                        // The native session started above is not stopped on this path.
                        buildEndResult(70004, "StreamAudioRecorder start error");
                    } else {
                        log("StreamAudioRecorder start success");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 引擎返回评测结果
     *
     * @param requestId
     * @param result
     */
    protected abstract void ssoundCallBack(String requestId, String result);

    /**
     * 网络异常时，重新获取服务器地址
     *
     * @param result
     */
    protected void updateWssUrl(String result) {
        // Set before any other check, so the next ssoundFeed stops the recorder whether or not a
        // new IP is requested.
        mINeedStopEngine = true;
        //未启用网络异常时重新初始化引擎
        if (!mIsInitEngineByNetError) {
            return;
        }
        // preaseResultJson leaves the code at -1 when errId is missing or the text is not JSON,
        // and no refresh is triggered in that case.
        ResultBody resultBody = preaseResultJson(result);
        // Only URLs that came from HttpDNS are refreshed; a fallback or fixed URL keeps its engine
        // as it is.
        if (!mIsUseNewEngine) {
            return;
        }
        //网络异常错误码：需要重新获取ip
        if (resultBody.getCode() == 16385 || resultBody.getCode() == 16386 || resultBody.getCode() == 16387 ||
                resultBody.getCode() == 16388 || resultBody.getCode() == 16389) {
            // For codes 16385 to 16389 a timed refresh is requested and the engine is marked not
            // ready. The start methods then answer 60002 until HttpDNS2 reports a new IP and
            // newEngine succeeds.
            if (mHttpDNS != null) {
                mHttpDNS.updateWssUrlWithTimer();
                mIsEngineInitSuccess = false;
            }
        }
    }

    /**
     * 7.开始录音(用户自己回调音频，使用者直接获取到音频数据，其他走通用)
     * 录音主要是使用在视频类的评测，录音的内容并不是固定的内容。需要用户自主上传音频 即start和feed是分离的
     */
    public void startWithCustomAudio() {
        // Runs entirely on the caller thread and skips the microphone permission check. The caller
        // then supplies audio through ssoundFeedWithCustomAudio and ends with stopWithCustomAudio
        // or cancelWithCustomAudio.
        LocalLog.w("BaseSingEngine", "startWithCustomAudio");
        if (!mIsEngineInitSuccess) {
            LocalLog.w("BaseSingEngine", "Engine is reIniting.");
            buildEndResult(60002, "Engine is reIniting.");
            return;
        }

        if (mIsRecording) {
            LocalLog.w("BaseSingEngine", "Please try again later.");
            buildEndResult(70012, "Please try again later.");
            return;
        }

        if (isTipWarrantTimeout(true)) {
            LocalLog.w("BaseSingEngine", "warrantId timeout");
            buildEndResult(70017, "warrantId timeout");
            return;
        }

        if (isTipWarrantTimeout(false) && mWarrantIdNeedUpdateCallback != null) {
            mWarrantIdNeedUpdateCallback.onWarrantIdNeedUpdate();
        }

        //初始化的时候启动离线VAD的标准化
        buildAvdStartJson();

        //自动选择云端和离线引擎
        selectServerTypeWhenAuto();

        log("StartCfg" + mStartCfg.toString());
        //2 初始化发送需要的参数
        byte[] requestIdBytes = new byte[64];
        // On failure SSoundStart has already asked XSAudioRecorder to stop, and mIsRecording stays
        // false, so a retry is allowed.
        int startResult = SSoundStart(requestIdBytes);
        //失败马上结束
        if (startResult != 0) {
            return;
        }

        // Here the id callbacks fire only after the native start succeeded.
        notifyEvalTokenId(new String(requestIdBytes).trim());
        notifyEvalRequestId(new String(requestIdBytes).trim());
        mStartRecordTimeStamp = System.currentTimeMillis();

        // Must be true before the first custom feed, because ssoundFeed drops buffers while it is
        // false.
        mIsRecording = true;
        notifyBegin();

        //补充静音数据
        addMute();
    }

    /**
     * 8.feed用户自己录音数据
     */
    public void ssoundFeedWithCustomAudio(byte[] buffer, int len) {
        // Custom audio follows the same path as recorder audio: cloud duration limits, the
        // listener buffer callback, and stop() on a failed feed.
        playR(buffer, len);
    }

    /**
     * 9.结束feed用户音频数据
     */
    public void stopWithCustomAudio() {
        // The flag is cleared before the native stop, so a feed racing on another thread is
        // dropped instead of being sent after ssound_stop.
        mIsRecording = false;
        stopNative();
        notifyRecordStop();
    }

    /**
     * 10.取消feed用户音频数据
     */
    public void cancelWithCustomAudio() {
        // Same order as the stop variant: the flag is cleared first, then ssound_cancel runs and
        // onRecordStop is reported.
        mIsRecording = false;
        cancelNative();
        notifyRecordStop();
    }

    /**
     * 11.向后台上传PCM文件
     *
     * @param path
     */
    public void startWithPCM(String path) {
        // Feeds a whole file synchronously on the caller thread, then stops the native session. It
        // never sets mIsRecording, never calls playR and never adds the start-time VAD block, so
        // the buffer callbacks and duration limits do not apply.
        LocalLog.w("BaseSingEngine", "startWithPCM: " + path);

        try {

            // An empty path returns silently, with no end result.
            if (TextUtils.isEmpty(path)) {
                return;
            }

            if (!mIsEngineInitSuccess) {
                LocalLog.w("BaseSingEngine", "Engine is reIniting.");
                buildEndResult(60002, "Engine is reIniting.");
                return;
            }

            if (mIsRecording) {
                LocalLog.w("BaseSingEngine", "Please try again later.");
                buildEndResult(70012, "Please try again later.");
                return;
            }

            if (isTipWarrantTimeout(true)) {
                LocalLog.w("BaseSingEngine", "warrantId timeout");
                buildEndResult(70017, "warrantId timeout");
                return;
            }

            if (isTipWarrantTimeout(false) && mWarrantIdNeedUpdateCallback != null) {
                mWarrantIdNeedUpdateCallback.onWarrantIdNeedUpdate();
            }

            //自动选择云端和离线引擎
            selectServerTypeWhenAuto();

            log("StartCfg" + mStartCfg.toString());
            //2 初始化发送需要的参数
            byte[] requestIdBytes = new byte[64];
            // On failure the method returns before the file is opened, and the id callbacks do not
            // fire.
            int startResult = SSoundStart(requestIdBytes);

            //失败马上结束
            if (startResult != 0) {
                return;
            }

            notifyEvalTokenId(new String(requestIdBytes).trim());
            notifyEvalRequestId(new String(requestIdBytes).trim());
            //3 通过IO流读入
            byte[] buffer = new byte[4096];
            int length = 0;
            // Try-with-resources closes the stream even when the loop breaks or an IOException is
            // thrown.
            try (InputStream in = new FileInputStream(path)) {

                //前加静音
                addMute();

                // Reads at most 3072 bytes per chunk into the 4096-byte buffer and stops on end of
                // file (-1). At 16000 Hz, 2 bytes and 1 channel, 32000 bytes make one second, so
                // each chunk holds about 96 ms of audio and is fed every 10 ms plus feed time by
                // default.
                while ((length = in.read(buffer, 0, 3072)) > 0) {
                    //此时引擎可能已经空了 这个时候feed是报错的
                    int ret = SSound.ssound_feed(mEngineState, buffer, length);
                    // A non-zero feed result ends the loop, but the native stop below still runs.
                    if (ret != 0) {
                        break;
                    } else {
                        Thread.sleep(mLocalEvalBlankSleepTime);
                    }

                }

            } catch (IOException e) {
                // Covers a missing or unreadable file as well as read errors. Code 70011 is
                // reported, and the stop below still runs.
                buildEndResult(70011, "feed audio data fail");
            }
            //录音结束
            stopNative();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 11.取消录音
     */
    public void cancel() {
        LocalLog.w("BaseSingEngine", "cancel");
        // Delegates to the recorder; the native cancel happens in the onCancel callback registered
        // by start(), so this does nothing to custom-audio or PCM sessions.
        XSAudioRecorder.getInstance().cancel();
    }

    /**
     * 12.取消录音
     * 跟cancel相同 只是不会再回调
     */
    @Deprecated
    public void cancelQuiet() {
        LocalLog.w("BaseSingEngine", "cancelQuiet");
        // Clears the flag only when the recorder reports that a cancel took place.
        if (XSAudioRecorder.getInstance().cancel()) {
            mIsRecording = false;
        }
    }

    /**
     * 13.结束录音
     */
    public void stop() {
        LocalLog.w("BaseSingEngine", "stop");
        // Only the recorder is asked to stop. For custom-audio sessions stopWithCustomAudio must
        // be used to reach ssound_stop.
        XSAudioRecorder.getInstance().stop();
    }

    public void deleteSafe() {
        LocalLog.w("BaseSingEngine", "deleteSafe");
        // While recording, the teardown is handed to the recorder's deleteSafe; otherwise the
        // engine is deleted at once.
        if (XSAudioRecorder.getInstance().isRecording()) {
            XSAudioRecorder.getInstance().deleteSafe();
        } else {
            delete();
        }
    }

    /**
     * 14.释放评测引擎
     */
    public void delete() {
        LocalLog.w("BaseSingEngine", "delete");
        // The flags are cleared before the native handle is released, so a recorder buffer
        // arriving meanwhile makes ssoundFeed stop the recorder instead of feeding a dead handle.
        mIsEngineInitSuccess = false;
        mIsRecording = false;
        // A non-zero result is reported as 70010, and this still reaches the listener because the
        // listener is cleared a few steps later.
        int ret = SSound.ssound_delete(mEngineState);
        // Zeroing the handle lets buildNativePath skip a second delete when unzipping fails later.
        mEngineState = 0;
        if (0 != ret) {
            buildEndResult(70010, "delete error");
        }
        log_thread("ssound_delete", Thread.currentThread().getId());
        // Detaching the listener means a late HttpDNS answer cannot create a new engine after this
        // delete.
        if (mHttpDNS != null) {
            mHttpDNS.setHttpDnsListener(null);
        }
        // The result listener, audio-error and server-IP callbacks are cleared, but the id,
        // warrant and stream callbacks are kept, so a reused engine needs setListener called
        // again.
        mResultListener = null;
        mAudioErrorCallback = null;
        mSEIpCallback = null;
    }

    //
    // =========================================
    //   回调通知
    // =========================================
    //
    protected void notifyBegin() {
        // Each notify helper checks mResultListener for null because delete clears it and it may
        // never have been set.
        if (mResultListener != null) {
            mResultListener.onBegin();
        }
    }

    protected void notifyResult(JSONObject jsonObject) {
        if (mResultListener != null) {
            LocalLog.e("BaseSingEngine", "notifyResult: ");
            mResultListener.onResult(jsonObject);
        }
    }

    //
    // =========================================
    //   解析部分
    // =========================================
    //

    protected void buildEndResult(int code, String message) {
        // Code-only results carry the request id "empty" from getRequestIdByCloud(null).
        buildEndResult(code, message, getRequestIdByCloud(null));
    }

    protected void buildEndResult(int code, String message, String requestId) {
        // Builds a body that has only the code, message and request id; no raw JSON is attached.
        ResultBody resultBody = new ResultBody();
        resultBody.setCode(code);
        resultBody.setMessage(message);
        resultBody.setRequestId(requestId);
        notifyEnd(resultBody);
    }

    /**
     * 4.1.4.1 通用评测引擎详细报告解析方法
     *
     * @param ssoundResult 返回结果
     */
    protected void buildEndResult(String requestId, String ssoundResult) {
        // The request id from the native callback replaces the empty one that the parser sets.
        ResultBody resultBody = preaseResultJson(ssoundResult);
        resultBody.setRequestId(requestId);
        notifyEnd(resultBody);
    }

    protected ResultBody preaseResultJson(String ssoundResult) {
        // Parses errId into the code and error into the message. Example:
        // {"errId":16385,"error":"x"} gives code 16385 and message "x". Text with no errId, or
        // text that is not JSON, keeps code -1 and message "", and the raw text is kept in the
        // body either way.
        String applicationId = "";
        String recordId = "";
        int code = -1;
        String message = "";
        String requestId = "";

        try {
            JSONObject result = new JSONObject(ssoundResult);
            if (result.has("errId")) {
                code = result.optInt("errId");
            }
            if (result.has("error")) {
                message = result.optString("error");
            }
        } catch (Exception ignored) {
        }

        ResultBody resultBody = new ResultBody();
        // The application and record ids are always set to empty strings here.
        resultBody.setApplicationId(applicationId);
        resultBody.setRecordId(recordId);
        resultBody.setCode(code);
        resultBody.setMessage(message);
        resultBody.setRequestId(requestId);
        resultBody.setJson(ssoundResult);
        return resultBody;
    }

    protected void notifyEnd(ResultBody resultBody) {

        // Any non-zero code, including -1 from a result without errId, is logged and passed to
        // autoUploadLog before the listener is called.
        if (resultBody.getCode() != 0) {
            LocalLog.e("BaseSingEngine", String.format("errorCode:%d;\terrorMsg:%s;", resultBody.getCode(), resultBody.getMessage()));
            autoUploadLog(resultBody.getCode());
        }

        // onEnd is called for successes and failures alike, whenever a listener is set.
        if (mResultListener != null) {
            mResultListener.onEnd(resultBody);
        }
    }



    //
    // =========================================
    //   离线录音的回调
    // =========================================
    //

    /**
     * 更新音量
     *
     * @param level
     */
    protected void notifyUpdateVolume(int level) {
        if (mResultListener != null) {
            mResultListener.onUpdateVolume(level);
        }
    }

    /**
     * 前置Vad超时
     */
    protected void notifyFrontVadTimeOut() {
        if (mResultListener != null) {
            mResultListener.onFrontVadTimeOut();
        }
    }


    /**
     * 后置Vad超时
     */
    protected void notifyBackVadTimeOut() {
        if (mResultListener != null) {
            mResultListener.onBackVadTimeOut();
        }
    }

    /**
     * 获取实时的缓存数据
     *
     * @param buffer 数据缓存
     * @param readSize 有效数据大小
     */
    protected void notifyRecordingBuffer(byte[] buffer, int readSize) {
        // Called from ssoundFeed with each non-empty buffer before the recording check, so the
        // listener sees the audio even after a session has ended.
        if (mResultListener != null) {
            mResultListener.onRecordingBuffer(buffer, readSize);
        }
    }

    protected void notifyRecordLengthOut() {
        if (mResultListener != null) {
            mResultListener.onRecordLengthOut();
        }
    }


    /**
     * 准备完毕
     */
    protected void notifyReady() {
        if (mResultListener != null) {
            mResultListener.onReady();
        }
    }

    /**
     * 播放结束
     */
    protected void notifyPlayComplected() {
        if (mResultListener != null) {
            mResultListener.onPlayCompeleted();
        }
    }

    /**
     * 停止录音(回调停止录音)
     * 本地评测引擎数据出来的比较快, 它是在录音未结束时获取数据 故此回调放在手动停止录音处
     */
    protected void notifyRecordStop() {
        if (mResultListener != null) {
            mResultListener.onRecordStop();
        }
    }

    //
    // =========================================
    //   实时返回结果
    // =========================================
    //

    protected void notifyRealTimeEval(JSONObject result) {
        // Real-time results are delivered only when the listener also implements
        // OnRealTimeResultListener; any other listener does not receive them.
        if (mResultListener != null && mResultListener instanceof OnRealTimeResultListener) {
            ((OnRealTimeResultListener) mResultListener).onRealTimeEval(result);
        }
    }


    //
    // =========================================
    //   开放 set 父类函数(Native有差异)
    // =========================================
    //


    /**
     * 14.1 设置发起录音监听事件
     *
     * @param listenner 外部传入的监听器
     */
    public void setListener(ResultListener listenner) {
        // Replaces any earlier listener. After delete, this must be called again, because delete
        // sets the field to null.
        this.mResultListener = listenner;
    }

    /**
     * 14.3 设置评测tokenId回调(废弃)
     *
     * @param callback
     */
    @Deprecated
    public void setEvalReturnTokenIdCallback(EvalReturnTokenIdCallback callback) {
        this.mEvalReturnTokenId = callback;
    }

    /**
     * 14.3 设置评测requestId回调
     *
     * @param callback
     */
    public void setEvalReturnRequestIdCallback(EvalReturnRequestIdCallback callback) {
        this.mEvalReturnRequestId = callback;
    }

    /**
     * 14.4 设置授权id需要更新的回调监听
     *
     * @param callback
     */
    public void setWarrantIdNeedUpdateCallback(WarrantIdNeedUpdateCallback callback) {
        this.mWarrantIdNeedUpdateCallback = callback;
    }

    /**
     * 14.5 音频流错误信息
     *
     * @param callback
     */
    public void setAudioErrorCallback(AudioErrorCallback callback) {
        this.mAudioErrorCallback = callback;
    }


    /**
     * 14.6 外部回调录音流
     *
     * @param callback
     */
    public void setOnCompressAudioStreamback(OnCompressAudioStreamCallback callback) {
        this.onCompressAudioStreamCallback = callback;
    }

    /**
     * 14.7 外部回调创建的录音文件
     *
     * @param callback
     */
    public void setAudioCreateCallback(AudioCreateCallback callback) {
        this.mAudioCreate = callback;
    }

    /**
     * 14.9 外部回调动态验证ip
     *
     * @param callback
     */
    public void setSEIpCallback(SEIpCallback callback) {
        this.mSEIpCallback = callback;
    }

    /**
     * 14.10 设置内核提供方式(新)
     */
    @Deprecated
    public void setServerType(String server) {
        // Matches against the enum string values. Any string that is neither the AUTO value nor
        // the NATIVE value selects CLOUD.
        if (server.equals(CoreProvideTypeEnum.AUTO.getValue())) {
            this.mCoreProvideTypeEnum = CoreProvideTypeEnum.AUTO;
        } else if (server.equals(CoreProvideTypeEnum.NATIVE.getValue())) {
            this.mCoreProvideTypeEnum = CoreProvideTypeEnum.NATIVE;
        } else {
            this.mCoreProvideTypeEnum = CoreProvideTypeEnum.CLOUD;
        }
    }

    /**
     * 14.10 设置内核提供方式(新)
     */
    public void setServerType(CoreProvideTypeEnum server) {
        LocalLog.w("BaseSingEngine", "setServerType: " + server.getValue());
        // Read by createCondition, buildEngineJson, checkAccountAndEnvironment and
        // selectServerTypeWhenAuto, so setting it after createEngine changes start behaviour but
        // not what was built into the engine.
        this.mCoreProvideTypeEnum = server;
    }

    /**
     * 14.11 设置离线资源类型
     */
    public void setOffLineSource(OffLineSourceEnum offLineEnum) {
        LocalLog.w("BaseSingEngine", "setShareType: " + offLineEnum.getValue());
        // Selects both the default archive name in getResourceName and which eng or chn binaries
        // the resource scan lists.
        this.mOffLineEnum = offLineEnum;
    }

    /**
     * 14.12 离线资源压缩包名字(本地评测)
     */
    public void setNativeZip(String nativeZip) {
        LocalLog.w("BaseSingEngine", "setNativeZip: " + nativeZip);
        this.mZipResourceName = nativeZip;
    }

    /**
     * 14.13 解压路径(本地评测)
     */
    public void setUserNativeUnZipPath(String nativeUnZipPath) {
        LocalLog.w("BaseSingEngine", "setUserNativeUnZipPath: " + nativeUnZipPath);
        // An empty value, or the clearing done after a failed first unzip, makes
        // makeSureResourcePathNotNull use the default external directory.
        this.mUserNativeUnZipPath = nativeUnZipPath;
    }

    /**
     * 14.14 zip存放路径(本地评测)
     */
    public void setUserNativeZipPath(String nativeZipPath) {
        LocalLog.w("BaseSingEngine", "setUserNativeZipPath: " + nativeZipPath);
        this.mUserNativeZipPath = nativeZipPath;
    }

    /**
     * 14.15 采样率 8000或16000 默认16000(本地评测+联网)
     */
    public void setSampleRate(long sampleRate) {
        LocalLog.w("BaseSingEngine", "setSampleRate: " + sampleRate);
        // Used in the start object, the recorder format and the silence buffer size, so it must be
        // set before buildStartJson to keep all three in agreement.
        this.mSampleRate = sampleRate;
    }

    /**
     * 14.16 每个采样点的字节数 默认2 (本地评测+联网)
     */
    public void setSampleBytes(int sampleBytes) {
        LocalLog.w("BaseSingEngine", "setSampleBytes: " + sampleBytes);
        this.mSampleBytes = sampleBytes;
    }

    /**
     * 14.17 每帧数据通道数 1或2 默认1(单通道) (本地评测+联网)
     */
    public void setChannel(int channel) {
        LocalLog.w("BaseSingEngine", "setChannel: " + channel);
        this.mChannel = channel;
    }


    /**
     * 14.19 是否保存音频，0:不保存，1:保存未压缩pcm音频（需增加存储权限），2：保存压缩后音频（需提供压缩接口），仅会记录最近一次调用的音频（上传一个音频流，接着上传另一个音频流） (云端+本地)
     */
    public void setSaveAudio(int saveAudio) {
        LocalLog.w("BaseSingEngine", "setSaveAudio: " + saveAudio);
        this.mSaveAudio = saveAudio;
    }

    /**
     * 14.20 是否压缩上传
     */
    public void setCompress(String compress) {
        LocalLog.w("BaseSingEngine", "setCompress: " + compress);
        // Read only by buildStartJson, so it must be set before the start object is built.
        this.mCompress = compress;
    }

    /**
     * 14.21 服务器地址
     */
    public void setServerAPI(String serverAPI) {
        LocalLog.w("BaseSingEngine", "setServerAPI: " + serverAPI);
        // Used for formal NATIVE accounts and as the non-WebSocket fallback when HttpDNS fails. It
        // is ignored for test accounts, control devices and WebSocket URLs.
        this.mServerAPI = serverAPI;
    }

    /**
     * 14.22 测试服务器地址
     */
    public void setTestServerAPI(String testServerAPI) {
        LocalLog.w("BaseSingEngine", "setTestServerAPI: " + testServerAPI);
        // Used only for test accounts when WebSocket mode is off and mIsControlDevice is false.
        this.mTestServerAPI = testServerAPI;
    }

    /**
     * 14.23 开启获取实时返回(新)，已开启时再调用则关闭
     */
    public void enableRealTimeMode() {
        // Toggles the feedback flag in the current start object's request: the first call adds
        // feedback = 1 and a second call removes it. Nothing happens when no start object with a
        // request has been set.
        if (mStartCfg != null && mStartCfg.has("request")) {
            try {
                JSONObject request = mStartCfg.getJSONObject("request");
                if (!request.has("feedback")) {

                    request.put("feedback", 1);
                } else {
                    request.remove("feedback");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 14.24 关闭实时获取返回(新)
     */
    public void disableRealTimeMode() {
        // Removes feedback from the current start object's request, so a start object built later
        // does not inherit it.
        if (mStartCfg != null && mStartCfg.has("request")) {
            JSONObject request = null;
            try {
                request = mStartCfg.getJSONObject("request");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.remove("feedback");
        }
    }

    /**
     * 14.25 返回音量序列 trailCfg.soundIntensityEnable (云端+本地)
     */
    public void enableVolume() {
        // The volume flag is read by buildStartJson, so enabling or disabling it only affects
        // start objects built afterward.
        this.mVolume = 1;
    }

    /**
     * 14.26 不返回音量序列 trailCfg.soundIntensityEnable (云端+本地)
     */
    public void disableVolume() {
        this.mVolume = 0;
    }

    /**
     * 14.27 设置服务超时时间
     */
    public void setServerTimeout(long serverTimeout) {
        LocalLog.w("BaseSingEngine", "setServerTimeout: " + serverTimeout);
        this.mDefaultServerTimeout = serverTimeout;
    }

    /**
     * 14.28 设置请求超时时间(新)，最小为5
     */
    public void setConnectTimeout(long connectTimeout) {
        LocalLog.w("BaseSingEngine", "setConnectTimeout: " + connectTimeout);
        // Clamps low values: 3 becomes 5, while 30 is kept. It only affects engines created
        // afterward, because it goes into the cloud init block.
        this.mDefaultConnectTimeout = connectTimeout < 5 ? 5 : connectTimeout;
    }

    /**
     * 14.29 服务器是否返回通知方式，默认0:直接返回
     * 1:通过通知接口返回（10009 错误上报该参数为1的结果）
     */
    public void setEnableAsync(int enableAsync) {
        LocalLog.w("BaseSingEngine", "setEnableAsync: " + enableAsync);
        // Written into the cloud init block, so it needs a new createEngine call to take effect.
        this.enableAsync = enableAsync;
    }

    /**
     * 14.30 是否开启陪练模式，默认0:不开启，1开启自动陪练
     */
    public void setEnableContonative(int enableContonative) {
        LocalLog.w("BaseSingEngine", "setEnableContonative: " + enableContonative);
        this.enableContonative = enableContonative;
    }

    /**
     * 14.31 使用WS通信协议
     */
    public void setEnableWS(boolean enableWS) {
        LocalLog.w("BaseSingEngine", "setEnableWS: " + enableWS);
        // Makes URL selection use the ws scheme and port 8080 for both fixed hosts and HttpDNS
        // IPs, and it must be set before createEngine.
        mIsEnableWS = enableWS;
    }

    /**
     * 14.32 授权ID, 授权信息,
     * 授权超时时间（ 上传到引擎内部的是以秒为单位 ）
     *
     * @param warrantId
     */
    public void setAuthInfo(String warrantId, long authTimeout) {
        LocalLog.w("BaseSingEngine", "setAuthInfo: mWarrantId: " + warrantId + "  mAuthTimeout: " + authTimeout);
        // Expiry is in seconds, as isTipWarrantTimeout compares it with currentTimeMillis / 1000.
        // The warrant also goes into the next start object and to the log uploader.
        mWarrantId = warrantId;
        mAuthTimeout = authTimeout;

        UploadLoggerLightUtils lightUtils = UploadLoggerLightUtils.getInstance();
        if (lightUtils != null) {
            lightUtils.setWarrantId(warrantId);
        }

        //mAuthTimeout 是以秒为单位的 所以不用/1000
    }

    /**
     * 14.34 是否开启log
     */
    public void switchLog(boolean printOn, boolean captureOn) {
        LocalLog.w("BaseSingEngine", "switchLog, androidLogOn: " + printOn + ", localLogOn: " + captureOn);
        // The first flag controls Android log output and the second controls writing to the local
        // log file; the constructor starts with (true, false).
        LocalLog.switchLog(printOn, captureOn);
    }

    /**
     * 14.35 设置引擎日志开关，1:开启；0:关闭(新)
     */
    public void setLogEnable(long logEnable) {
        LocalLog.w("BaseSingEngine", "setLogEnable: " + logEnable);
        // Read only by buildInitJson, so it must be set before that call to appear in the init
        // object.
        this.mLogEnable = logEnable;
    }

    /**
     * 14.36 设置日志等级, 1:DEBUG，2:INFO, 3:WARNNING, 4:ERROR (新)
     */
    public void setLogLevel(long logLevel) {
        LocalLog.w("BaseSingEngine", "setLogLevel: " + logLevel);
        // Also read only by buildInitJson, and changeFinalLogLevel may overwrite it in the init
        // object with the remote configuration value.
        this.mLogLevel = logLevel;
    }

    /**
     * 14.37 设置离线VAD开关参数
     */
    public void setVadEnable(int vadEnable) {
        LocalLog.w("BaseSingEngine", "setVadEnable: " + vadEnable);
        // Goes into the start-time VAD block, which is added only while VAD is switched on through
        // setOpenVad.
        this.mVadEnable = vadEnable;
    }

    /**
     * 设置是否使用离线VAD,同时可设置离线VAD资源名(新)
     *
     * @param resourceName 离线VAD资源名
     */
    public void setOpenVad(boolean useVad, String resourceName) {
        LocalLog.w("BaseSingEngine", "setOpenVad isOpenVAD: " + useVad + "  resourceName: " + resourceName);
        this.mUseVad = useVad;
        if (useVad) {
            // The resource name is a static field, so it changes for every engine instance.
            // Passing false leaves the earlier name in place.
            NativeResource.vadResourceName = resourceName;
        }
    }

    /**
     * 14.38 设置评测稳定性
     */
    public void setOpenEvalStability(boolean isOpenEvalStability) {
        LocalLog.w("BaseSingEngine", "setOpenEvalStability: " + isOpenEvalStability);
        // Controls whether addMute feeds silence and the stability flag passed to the recorder at
        // start.
        this.mEvalStability = isOpenEvalStability;
    }

    /**
     * 14.39 设置是否启用网络评测失败情况下的本地评测(新)
     */
    public void setInitEngineByNetError(boolean isInitEngineByNetError) {
        LocalLog.w("BaseSingEngine", "setInitEngineByNetError: " + isInitEngineByNetError);
        // When false, updateWssUrl still stops the current feed but never requests a new IP.
        this.mIsInitEngineByNetError = isInitEngineByNetError;
    }

    /**
     * 14.40 是否为硬件设备 默认false
     */
    public void setIsControlDevice(boolean isControlDevice) {
        LocalLog.w("BaseSingEngine", "setIsControlDevice: " + isControlDevice);
        this.mIsControlDevice = isControlDevice;
    }

    /**
     * 14.41 是否失败重试
     */
    public void setEnableRetry(int enable) {
        LocalLog.w("BaseSingEngine", "setEnableRetry: " + enable);
        this.enableRetry = enable;
    }

    /**
     * 14.42 自定义服务器ip
     */
    public void setAuthenServer(String authenServer) {
        LocalLog.w("BaseSingEngine", "setAuthenServer: " + authenServer);
        // Added as authenServer to the native block at the next creation when it is not empty.
        this.authenServer = authenServer;
    }

    /**
     * 14.43 前置断句时间
     */
    public void setFrontVadTime(long frontVadTime) {
        LocalLog.w("BaseSingEngine", "setFrontVadTime: " + frontVadTime);
        // Read only at engine creation, so it needs a new createEngine call. For example, 3000
        // gives maxBeginSil 3000 / 30 = 100.
        this.mFrontVadTime = frontVadTime;
    }


    /**
     * 14.44 后置断句时间
     */
    public void setBackVadTime(long backVadTime) {
        LocalLog.w("BaseSingEngine", "setBackVadTime: " + backVadTime);
        this.mBackVadTime = backVadTime;
    }

    /**
     * 14.45 设置录音文件路径
     */
    public void setWavPath(String path) {
        LocalLog.w("BaseSingEngine", "setWavPath: " + path);
        // Accepts either a folder, which gets a request-id file name per session, or a full file
        // path with a known extension, which every session reuses; see getRecordFilePathV1.
        this.mAudioPath = path;
    }

    /**
     * 14.46 设置音频编码格式，wav、pcm 或者 mp3
     * 已废弃
     */
    @Deprecated
    public void setAudioType(String audioType) {
        LocalLog.w("BaseSingEngine", "setAudioType: " + audioType);
        // The comparison is case-sensitive, so "WAV" falls through to the exception below.
        if ("pcm".equals(audioType)) {
            this.mAudioType = AudioTypeEnum.PCM;
        } else if ("wav".equals(audioType)) {
            this.mAudioType = AudioTypeEnum.WAV;
        } else if ("mp3".equals(audioType)) {
            this.mAudioType = AudioTypeEnum.MP3;
        } else {
            // Any other string, null included, throws RuntimeException instead of keeping the
            // current type.
            throw new RuntimeException("audioType is invalid");
        }
    }

    /**
     * 14.46 设置音频编码格式
     */
    public void setAudioType(AudioTypeEnum audioType) {
        LocalLog.w("BaseSingEngine", "setAudioType: " + audioType.getValue());
        this.mAudioType = audioType;
    }

    /**
     * 14.47 设置评测使用的音频格式
     */
    public void setAudioTypeForEva(AudioTypeForEvaEnum audioTypeForEva) {
        LocalLog.w("BaseSingEngine", "setAudioTypeForEva: " + audioTypeForEva.getValue());
        // Sets audioType in the start object and decides whether addMute feeds silence, which
        // happens only for WAV or MP3.
        this.mAudioTypeForEva = audioTypeForEva;
    }

    /**
     * 14.48 本地评测语音时，写入音频的间隔时长，默认10ms
     */
    public void setLocalEvaluationBlankSleepTime(long localEvalBlankSleepTime) {
        LocalLog.w("BaseSingEngine", "setLocalEvaluationBlankSleepTime: " + localEvalBlankSleepTime);
        // Negative values become 0: -5 gives 0, so the PCM feed loop then sleeps for zero
        // milliseconds between chunks.
        this.mLocalEvalBlankSleepTime = localEvalBlankSleepTime <= 0 ? 0 : localEvalBlankSleepTime;
    }

    /**
     * 14.49 设置自定义间隔多少音量回调
     */
    public void setRecordInterval(long recordInterval) {
        LocalLog.w("BaseSingEngine", "setRecordInterval: " + recordInterval);
        // Passed to the recorder as its volume callback interval at each start.
        this.mRecordInterval = recordInterval;
    }

    /**
     * 14.50 设置音频对应的录音源, 默认:1
     */
    public void setAudioSource(int audioSource) {
        LocalLog.w("BaseSingEngine", "setAudioSource: " + audioSource);
        // Passed to the recorder at each start; the default is MediaRecorder.AudioSource.MIC.
        this.mAudioSource = audioSource;
    }

    /**
     * 14.51 是否检查native资源的完整性
     *
     * @param needCheckResource
     */
    public void setOpenCheckResource(boolean needCheckResource) {
        LocalLog.w("BaseSingEngine", "setOpenCheckResource: " + needCheckResource);
        // When true, buildAvdPath copies the VAD asset again at every engine creation instead of
        // reusing the cached path.
        this.mNeedCheckResource = needCheckResource;
    }

    /**
     * 14.52 设置httpsDNS请求
     */
    public void setHttpsDNSRequest() {
        // This switch only turns on; HttpDNS2 reads it at the next createEngine call.
        this.isHttpsDNSRequest = true;
    }

    /**
     * 20.1 初始化配置
     *
     * @param appKey    应用key
     * @param secretKey 密钥
     * @return
     * @throws JSONException
     */
    public JSONObject buildInitJson(String appKey, String secretKey) throws JSONException {
        LocalLog.w("BaseSingEngine", "buildInitJson appKey: " + appKey);
        // Null keys report 60000, but the method still stores appKey and builds the object with
        // whatever values it was given.
        if (appKey == null || secretKey == null) {
            buildEndResult(60000, "please check your appKey,secretKey");
        }
        // Stored so that createCondition and the account check can classify the key. The returned
        // object is not kept here.
        this.mAppKey = appKey;
        String crashFilePath = AiUtil.getFilesDir(mContext.getApplicationContext()).getPath() + "/crash.txt";
        JSONObject prof = new JSONObject();
        prof.put("enable", 1);
        prof.put("output", crashFilePath);

        JSONObject jsonObject = new JSONObject();
        // The init object holds the keys, the log settings and a prof block that points output at
        // the crash.txt file created by the constructor.
        jsonObject.put("appKey", appKey)
                .put("secretKey", secretKey)
                .put("logEnable", mLogEnable)                 //日志打印开关
                .put("logLevel", mLogLevel)                   //1:DEBUG，2:INFO, 3:WARNNING, 4:ERROR
                .put("prof", prof);
        return jsonObject;
    }

    /**
     * 20.2 设置新引擎配置
     */
    public void setNewCfg(JSONObject json) {
        LocalLog.w("BaseSingEngine", "setNewCfg: " + json);
        mNewCfg = json;
    }

    /**
     * 21.1 构造开始参数
     *
     * @param uid
     * @param requestJson 携带的参数
     * @return
     * @throws JSONException
     */
    public JSONObject buildStartJson(String uid, JSONObject requestJson) throws JSONException {
        LocalLog.w("BaseSingEngine", "buildStartJson UserId: " + uid + "  request: " + requestJson);
        // A null uid becomes "guest"; any other value is trimmed before use.
        if (uid == null) {
            uid = "guest";
        }

        UploadLoggerLightUtils utils = UploadLoggerLightUtils.getInstance();
        if (utils != null) {
            utils.setUsertId(uid);
        }

        JSONObject jsonObject = new JSONObject();
        JSONObject audio = new JSONObject();
        JSONObject app = new JSONObject();
        this.mUserId = uid.trim();
        app.put("userId", mUserId);
        // deviceId is the persistent hashed UID, created and saved on first use.
        app.put("deviceId", getUid());

        //建议携带上传音频的字段
        if (requestJson != null) {
            // Writes attachAudioUrl into the caller's own request object, which then becomes the
            // request of the returned start object.
            requestJson.put("attachAudioUrl", 1);
        }

        // The audio block reflects the setters as they are at this call, so format setters called
        // later do not change an object that has already been built.
        audio.put("saveAudio", mSaveAudio) // 是否保存音频
                .put("audioType", mAudioTypeForEva.getValue()) // 音频类型
                .put("sampleRate", mSampleRate) // 采样率
                .put("sampleBytes", mSampleBytes) // 采样字节
                .put("channel", mChannel); // 声道数

        // 添加压缩格式
        if (!TextUtils.isEmpty(mCompress)) {
            audio.put("compress", mCompress);
        }

        if (!TextUtils.isEmpty(mWarrantId)) {
            app.put("warrantId", mWarrantId);
        }

        // A null request passed to put removes the "request" key, and then playR and the real-time
        // toggles find no request object. The result is not stored; setStartCfg must be called
        // with it.
        jsonObject.put("coreProvideType", mCoreProvideTypeEnum.getValue())//自动判断
                .put("soundIntensityEnable", mVolume) //音量获取状态 0禁用 1启用
                .put("enableRetry", enableRetry) //失败重试
                .put("enableContonative", enableContonative)
                .put("app", app)
                .put("audio", audio)
                .put("request", requestJson);

        return jsonObject;
    }

    /**
     * 21.2 设置开始参数
     *
     * @param jsonObject
     */
    public void setStartCfg(JSONObject jsonObject) {
        LocalLog.w("BaseSingEngine", "setStartCfg: " + jsonObject);
        // Stores the reference, so the in-place changes made at start also show up in the caller's
        // object.
        mStartCfg = jsonObject;
    }

    //
    // =========================================
    //   录音播放
    // =========================================
    //

    /**
     * 22.1 播放录音
     *
     * @param path 录音路径
     */
    public void playback(String path) {
        LocalLog.w("BaseSingEngine", "playback: " + path);
        try {
            // Accepts any path containing ".wav", ".mp3", ".pcm" or ".m" anywhere, not only at the
            // end. Other paths are ignored without a callback.
            if (path != null && (path.contains(".wav") || path.contains(".mp3")
                    || path.contains(".pcm") || path.contains(".m"))) {
                // Playback completion calls notifyPlayComplected. Any exception, including one
                // raised before the player exists, is printed and swallowed.
                mStreamAudioPlayer.play(path, this::notifyPlayComplected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 22.2 播放最后一次录音，带打断功能
     */
    public void playWithInterrupt() {
        LocalLog.w("BaseSingEngine", "playWithInterrupt: " + mLastRecordPath);
        // Uses the stored last path, which is null or empty before any recorder session; in that
        // case nothing plays.
        if (!TextUtils.isEmpty(mLastRecordPath) && (mLastRecordPath.contains(".wav") || mLastRecordPath.contains(".mp3")
                || mLastRecordPath.contains(".pcm") || mLastRecordPath.contains(".m"))) {
            playWithInterrupt(mLastRecordPath);
        }
    }

    /**
     * 22.3 播放录音，带打断功能
     *
     * @param path
     */
    public void playWithInterrupt(String path) {
        LocalLog.w("BaseSingEngine", "playWithInterrupt: " + path);
        try {
            // Same substring filter as playback(path); the player's interrupt variant plays this
            // path and reports completion through the same listener callback.
            if (path != null && (path.contains(".wav") || path.contains(".mp3")
                    || path.contains(".pcm") || path.contains(".m"))) {
                //添加中断回调
                mStreamAudioPlayer.playWithInterrupt(path, this::notifyPlayComplected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 22.4 播放最后一次录音
     */
    public void playback() {
        LocalLog.w("BaseSingEngine", "playback");
        try {
            // Plays the last recorder file when its path passes the substring filter.
            if (mLastRecordPath != null && (mLastRecordPath.contains(".wav") || mLastRecordPath.contains(".mp3")
                    || mLastRecordPath.contains(".pcm") || mLastRecordPath.contains(".m"))) {
                mStreamAudioPlayer.play(mLastRecordPath, this::notifyPlayComplected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 22.5 停止播放录音
     */
    public void stopPlayBack() {
        LocalLog.w("BaseSingEngine", "stopPlayBack");
        // Unlike the play methods, this call is not wrapped in a try block.
        mStreamAudioPlayer.stopPlay();
    }


    // 输出错误级别日志
    private void log(String msg) {
        // Everything goes out at error level under a fixed tag, so these messages stay visible
        // under strict log filters.
        LocalLog.e("BaseSingEngine", msg);
    }
    // 日志输出 含有线程ID
    private void log_thread(String id, long thread) {
        // Uses the operation name as the log tag and logs the calling thread's id, which shows
        // which thread each native call ran on.
        LocalLog.e(id, "线程ID：" + thread);
    }
}
