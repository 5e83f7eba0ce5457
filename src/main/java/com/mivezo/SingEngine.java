/*
 * Parses each JSON string handed to ssoundCallBack and turns it into one notification inherited
 * from BaseSingEngine. Keys are checked in a fixed order: errId, soundIntensity, frontVadTimeOut,
 * backVadTimeOut, then result. The first key present decides the branch, so a message carrying
 * both errId and result is handled as an end. Text that is not JSON is logged and dropped.
 */
package com.mivezo;

import android.content.Context;

import com.mivezo.utils.LocalLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评测引擎: 解析引擎回调的JSON, 分发给 ResultListener
 * <ul>
 * <li>errId: 评测结束, 0 为最终结果, 非0 为错误码 (网络错误还会重新获取服务器地址)</li>
 * <li>soundIntensity: 音量 (soundIntensityEnable)</li>
 * <li>frontVadTimeOut / backVadTimeOut: 前置 / 后置VAD超时</li>
 * <li>其余带 result 的: 实时结果 (request.feedback)</li>
 * </ul>
 */
public class SingEngine extends BaseSingEngine {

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

        if (json.has("errId")) {
            int errId = json.optInt("errId");
            // errId 0 carries the final result, which is sent before the end result is built.
            if (errId == 0) {
                notifyResult(json);
            }
            // Every errId message, zero or not, builds the end result for this request id.
            buildEndResult(requestId, result);
            //网络异常 (updateWssUrl中列出的错误码)
            if (errId >= 16385 && errId <= 16389) {
                updateWssUrl(result);
            }
        } else if (json.has("soundIntensity")) {
            notifyUpdateVolume(json.optInt("soundIntensity"));
        } else if (json.has("frontVadTimeOut")) {
            notifyFrontVadTimeOut();
        } else if (json.has("backVadTimeOut")) {
            notifyBackVadTimeOut();
        } else if (json.has("result")) {
            notifyRealTimeEval(json);
        }
    }
}
