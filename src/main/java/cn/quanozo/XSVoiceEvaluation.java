/*
 * Wraps the mivezo SingEngine as a lazily built singleton and forwards every engine event to
 * static XSNativeVoiceEvaluation calls. Construction reads the account keys from the application's
 * manifest meta-data and configures the engine. It creates the engine only when both keys are
 * present. Callers set sample and scoring parameters and an optional time limit, then call
 * startVoiceEvaluation with a reference text and a question type. A main-thread Handler and its
 * single timeout runnable are shared: onBegin arms the timeout, and stop, cancel, destory and
 * onRecordStop disarm it.
 */
package cn.quanozo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivezo.SingEngine;
import com.mivezo.impl.ResultListener;
import com.xsconstraint.QuestionTypeEnum;
import com.xsconstraint.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.quanozo.lib.Cocos2dxHelper;

/**
 * xs语音测评: 引擎(AudioRecrodEngine)要求的录音测评, 跑在 com.mivezo 的测评引擎上,
 * 结果经 XSNativeVoiceEvaluation 交回引擎
 */
class XSVoiceEvaluation implements ResultListener {
    private static final String TAG = "XSVoiceEvaluation";
    //宿主 manifest 中配置测评账号的 meta-data
    private static final String META_APP_KEY = "android.app.quanozo.xs_app_key";
    private static final String META_SECRET_KEY = "android.app.quanozo.xs_secret_key";
    //测试账号(appKey 以 "t" 开头)使用的服务器地址, 可选
    private static final String META_TEST_SERVER = "android.app.quanozo.xs_test_server";

    //录音状态 (setVoiceEvaluationStateCallBack)
    private static final int RECORD_BEGIN = 0;
    private static final int RECORD_END = 1;

    /**
     * Singleton holder. destory sets it back to null, so the next getInstance builds and
     * configures a fresh engine.
     */
    private static XSVoiceEvaluation xsVoiceEvaluation;

    private SingEngine mEngine;
    private String mUserId;
    //实时反馈, 精度, 题型阈值 (setEvaluatingParameter)
    private boolean mOpenFeed = false;
    private int mPrecision = 0;
    private int mTypeThres = 0;
    //录音最长时间(秒), 0 不限制
    private double mSpeechTimeOut = 0;
    /**
     * Bound to the main looper, so the timeout runs stopEvaluation on the main thread whatever
     * thread called onBegin.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            stopEvaluation();
        }
    };

    public static XSVoiceEvaluation getInstance() {
        if (xsVoiceEvaluation == null) {
            xsVoiceEvaluation = new XSVoiceEvaluation();
        }
        return xsVoiceEvaluation;
    }

    private XSVoiceEvaluation() {
        // Needs the helper's current activity to exist. The application context is taken from it,
        // and the package name serves as the engine's user id.
        Context context = Cocos2dxHelper.getActivity().getApplicationContext();
        mUserId = context.getPackageName();
        mEngine = new SingEngine(context);
        mEngine.setListener(this);
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data bundle gives null keys rather than an exception.
            String appKey = metaData == null ? null : metaData.getString(META_APP_KEY);
            String secretKey = metaData == null ? null : metaData.getString(META_SECRET_KEY);
            // The test server address is applied only when that meta-data entry exists.
            if (metaData != null && metaData.getString(META_TEST_SERVER) != null) {
                mEngine.setTestServerAPI(metaData.getString(META_TEST_SERVER));
            }
            //没有账号(buildInitJson 已回调 60000)则不创建引擎
            mEngine.setNewCfg(mEngine.buildInitJson(appKey, secretKey));
            if (appKey == null || secretKey == null) {
                return;
            }
            mEngine.createEngine(mUserId);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Log.e(TAG, "init engine: " + e.getMessage());
        }
    }

    public void setEvaluatingParameter(long sampleRate, long sampleBytes, long channel, String audioType, boolean openFeed, int precision, int typeThres) {
        // Applied to the engine at once. The narrowing casts keep only the low 32 bits of
        // sampleBytes and channel.
        mEngine.setSampleRate(sampleRate);
        mEngine.setSampleBytes((int) sampleBytes);
        mEngine.setChannel((int) channel);
        mEngine.setAudioType(audioType);
        // These three values are only stored here; they are written into each start request.
        mOpenFeed = openFeed;
        mPrecision = precision;
        mTypeThres = typeThres;
    }

    public void setEvaluationTimeout(double speechTimeOut) {
        // Value is in seconds and is read at each onBegin, so a change affects the next recording.
        mSpeechTimeOut = speechTimeOut;
    }

    /*
     * 开始测评: keyword 参考文本, category 为 QuanoZoViewer.XSOralType 的值
     */
    public void startVoiceEvaluation(String keyword, int category) {
        try {
            // A fresh request is built on every call. precision, typeThres and feedback are added
            // only when set, so precision 0 with openFeed false leaves those keys out. An unknown
            // category gives a null coreType, which JSONObject.put treats as removing the key.
            JSONObject request = new JSONObject();
            request.put("coreType", getCoreType(category));
            request.put("refText", keyword);
            if (mPrecision > 0) {
                request.put("precision", mPrecision);
            }
            if (mTypeThres > 0) {
                request.put("typeThres", mTypeThres);
            }
            if (mOpenFeed) {
                request.put("feedback", 1);
            }
            mEngine.setStartCfg(mEngine.buildStartJson(mUserId, request));
            mEngine.start();
        } catch (JSONException e) {
            // A JSON build error is reported as failure code -1 with the exception message, and
            // the engine is not started.
            XSNativeVoiceEvaluation.failure(-1, e.getMessage());
        }
    }

    public void stopEvaluation() {
        // Removing the pending timeout first keeps it from calling stop a second time after this
        // explicit stop.
        mHandler.removeCallbacks(mTimeOutRunnable);
        mEngine.stop();
    }

    public void cancelEvaluation() {
        mHandler.removeCallbacks(mTimeOutRunnable);
        mEngine.cancel();
    }

    public void destory() {
        mHandler.removeCallbacks(mTimeOutRunnable);
        mEngine.delete();
        xsVoiceEvaluation = null;
    }

    //最近一次录音的路径
    public String getAudioPath() {
        return mEngine.getWavPath();
    }

    //题型 -> 引擎的 coreType
    private static String getCoreType(int category) {
        // Maps categories 1 to 16 to engine core types. Categories 11 and 14 both give
        // EN_PCHA_SCORE, and any other value gives null.
        switch (category) {
            case 1:  return QuestionTypeEnum.EN_WORD_SCORE.getValue();    //TypeWord
            case 2:  return QuestionTypeEnum.EN_SENT_SCORE.getValue();    //TypeSentence
            case 3:  return QuestionTypeEnum.EN_PRED_SCORE.getValue();    //TypeParagraph
            case 4:  return QuestionTypeEnum.EN_CHOOSE_SCORE.getValue();  //TypeChoose
            case 5:  return QuestionTypeEnum.EN_ESSAY_SCORE.getValue();   //TypeEssayQuestion
            case 6:  return QuestionTypeEnum.EN_PICTURE_SCORE.getValue(); //TypePicture
            case 7:  return QuestionTypeEnum.CN_WORD_SCORE.getValue();    //TypeChineseWord
            case 8:  return QuestionTypeEnum.CN_SENT_SCORE.getValue();    //TypeChineseSentence
            case 9:  return QuestionTypeEnum.CN_PCHA_SCORE.getValue();    //TypeChinesePcha
            case 10: return QuestionTypeEnum.CN_PRED_SCORE.getValue();    //TypeChinesePred
            case 11: return QuestionTypeEnum.EN_PCHA_SCORE.getValue();    //TypeEnglishPcha
            case 12: return QuestionTypeEnum.EN_ALPHA_SCORE.getValue();   //TypeAlpha
            case 13: return QuestionTypeEnum.CN_REC_SCORE.getValue();     //TypeRec
            case 14: return QuestionTypeEnum.EN_PCHA_SCORE.getValue();    //TypePcha
            case 15: return QuestionTypeEnum.EN_RETELL_SCORE.getValue();  //TypeRetell
            case 16: return QuestionTypeEnum.EN_PCHE_SCORE.getValue();    //TypePche
            default: return null;
        }
    }

    //
    // ================ 引擎回调 ================
    //

    @Override
    public void onReady() {
        // Engine readiness is reported as successful init.
        XSNativeVoiceEvaluation.initEngineSuccess();
    }

    @Override
    public void onBegin() {
        // Reports RECORD_BEGIN, then arms the timeout. For example, mSpeechTimeOut 2.5 posts
        // stopEvaluation after 2500 ms; 0 or a negative value posts nothing.
        XSNativeVoiceEvaluation.setVoiceEvaluationStateCallBack(RECORD_BEGIN);
        if (mSpeechTimeOut > 0) {
            mHandler.postDelayed(mTimeOutRunnable, (long) (mSpeechTimeOut * 1000));
        }
    }

    @Override
    public void onResult(JSONObject result) {
        // The result is passed on as its JSON text.
        XSNativeVoiceEvaluation.success(result.toString());
    }

    @Override
    public void onEnd(ResultBody resultBody) {
        // Only a non-zero end code is reported, as a failure with the engine's code and message;
        // code 0 sends nothing from here.
        if (resultBody.getCode() != 0) {
            XSNativeVoiceEvaluation.failure(resultBody.getCode(), resultBody.getMessage());
        }
    }

    @Override
    public void onUpdateVolume(int volume) {
        XSNativeVoiceEvaluation.volumeChange(volume);
    }

    @Override
    public void onFrontVadTimeOut() {
        //未开启离线VAD, 不会回调
    }

    @Override
    public void onBackVadTimeOut() {
        //未开启离线VAD, 不会回调
    }

    @Override
    public void onRecordingBuffer(byte[] buffer, int size) {
    }

    //录音超过题型的最长时间
    @Override
    public void onRecordLengthOut() {
        // Handled like an explicit stop, which also clears the timeout.
        stopEvaluation();
    }

    @Override
    public void onPlayCompeleted() {
    }

    @Override
    public void onRecordStop() {
        // Recording has ended by some path, so the pending timeout is dropped before RECORD_END is
        // reported.
        mHandler.removeCallbacks(mTimeOutRunnable);
        XSNativeVoiceEvaluation.setVoiceEvaluationStateCallBack(RECORD_END);
    }
}
