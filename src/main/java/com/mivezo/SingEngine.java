package com.mivezo;

import android.content.Context;

import com.mivezo.utils.LocalLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评测引擎: 解析引擎回调的JSON, 分发给 ResultListener
 * <ul>
 * <li>errId 非0: 评测出错, 以错误码结束 (网络错误还会重新获取服务器地址)</li>
 * <li>sound_intensity: 音量</li>
 * <li>vad_status: 1 前置VAD超时, 2 后置VAD超时</li>
 * <li>result: eof 为1 是最终结果 (errId 0), 否则是实时结果</li>
 * </ul>
 */
public class SingEngine extends BaseSingEngine {

    private static final int VAD_FRONT_TIMEOUT = 1;
    private static final int VAD_BACK_TIMEOUT = 2;

    public SingEngine(Context context) {
        super(context);
    }

    @Override
    protected void ssoundCallBack(String requestId, String result) {
        LocalLog.d(TAG, "ssoundCallBack: " + result);
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            LocalLog.e(TAG, "ssoundCallBack, not a json: " + result);
            return;
        }

        int errId = json.optInt("errId", 0);
        if (errId != 0) {
            buildEndResult(requestId, result);
            //网络异常 (updateWssUrl中列出的错误码)
            if (errId >= 16385 && errId <= 16389) {
                updateWssUrl(result);
            }
            return;
        }

        if (json.has("sound_intensity")) {
            notifyUpdateVolume(json.optInt("sound_intensity"));
            return;
        }

        if (json.has("vad_status")) {
            int vadStatus = json.optInt("vad_status");
            if (vadStatus == VAD_FRONT_TIMEOUT) {
                notifyFrontVadTimeOut();
            } else if (vadStatus == VAD_BACK_TIMEOUT) {
                notifyBackVadTimeOut();
            }
            return;
        }

        if (json.has("result")) {
            if (json.optInt("eof", 1) == 1) {
                notifyResult(json);
                buildEndResult(requestId, result);
            } else {
                notifyRealTimeEval(json);
            }
        }
    }
}
