/*
 * Sends three signed POST requests (book rent, word lookup and Chinese word segmentation) through
 * the viewer's native HTTPS call. Each builder turns the app package, the app signature MD5, the
 * device code and the caller's data into a JSON body plus a matching query string. post refuses to
 * start while another request is flagged, pauses any running download on the main thread, and then
 * runs the call on the network pool. A reply whose "status" is "1" goes to onResult; any other
 * reply, bad JSON or an empty reply goes to onError.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.quanozo.QuanoZoViewer;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求
 */
class EllaNet {

    /**
     * 租赁--租借图书
     */
    static void rentBook(Activity context, int linkMode, String sign, ICallback callback) {
        String[] params = buildSignParams(sign);
        post(context, linkMode, "/rest/api/service/cloudorder/order/rent/book", params, callback);
    }

    /**
     * 词典查询
     * @param key uid
     * @param type 查询类型
     */
    static void queryWord(Context context, int linkMode, String sign, String text, int type, String key, ICallback callback) {
        String[] params = buildWordParams(sign, text, type, key);
        post(context, linkMode, "/clouduser/word/v1/queryWord", params, callback);
    }

    /**
     * 分词
     */
    static void chineseSegmentation(Context context, int linkMode, String sign, String queryText, ICallback callback) {
        String[] params = buildSegmentParams(sign, queryText);
        post(context, linkMode, "/rest/api/service/clouduser/alinlp/v1/chineseSegmentation", params, callback);
    }

    /**
     * post方式请求
     *
     * @param context  mContext
     * @param path     router地址
     * @param params   构建的参数
     * @param callback 请求回调
     */
    private static void post(Context context, int linkMode, String path, String[] params, ICallback callback) {
        // A second call while the flag is set gets ERROR_IS_REQUESTING posted to the main thread,
        // and no request is sent.
        if (EllaReaderApi.getInstance().isRequesting()) {
            AppExecutors.executeMainThread(() -> {
                callback.onError(String.valueOf(IRequestListener.ERROR_IS_REQUESTING), "The request is in progress,please try again later");
                ReaderUtils.logError("EllaNet", "The request is in progress,please try again later");
            });
            return;
        }
        // A null params array means the builder hit a JSONException; this error is reported on the
        // calling thread.
        if (params == null) {
            callback.onError(String.valueOf(IRequestListener.ERROR_REQUEST_PARAM), "request param failed");
            ReaderUtils.logError("EllaNet", "request param failed");
        } else {
            // Set before switching threads, so a second post made straight after this one sees the
            // request as busy.
            EllaReaderApi.getInstance().setRequesting(true);
            AppExecutors.executeMainThread(() -> {
                // A running download is asked to stop before the network task is queued.
                DownloadControl.getInstance().pauseDownload();
                AppExecutors.executeNetwork(() -> {
                    String response;
                    try {
                        QuanoZoViewer.initLib(context);
                        QuanoZoViewer.initJNI(context, context.getAssets());
                        QuanoZoViewer.setServerMode(linkMode);
                        // params[0] is the JSON body and params[1] the query string, in the order
                        // every builder returns them.
                        response = QuanoZoViewer.onPostHttpsRequest(path, params[0], params[1]);
                        ReaderUtils.resetActivity();
                    } finally {
                        // The finally clears the flag even when the native call throws, so later
                        // requests are not blocked.
                        EllaReaderApi.getInstance().setRequesting(false);
                    }
                    // Result callbacks from here on run on the network pool thread, not on the
                    // main thread.
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String status = json.optString("status");
                            String code = json.optString("code");
                            String message = json.optString("message");
                            // For example, {"status":"1",...} goes to onResult with the whole
                            // object, while {"status":"0","code":"x","message":"y"} gives
                            // onError("x","y"); missing fields read as empty strings through
                            // optString.
                            if (TextUtils.equals("1", status)) {
                                callback.onResult(json);
                            } else {
                                callback.onError(code, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(String.valueOf(IRequestListener.ERROR_REQUEST_RESULT), response);
                        }
                    } else {
                        callback.onError(String.valueOf(IRequestListener.ERROR_REQUEST_RESULT), "response is null");
                    }
                });
            });

        }
    }

    /**
     * 构建参数
     *
     * @param sign sign参数
     * @return 租借图书请求所需的body与query参数
     */
    private static String[] buildSignParams(String sign) {
        // Null is returned when a JSON put fails; post then reports ERROR_REQUEST_PARAM.
        String[] params = null;
        try {
            Context context = SaasApp.getApplication();
            String appPackage = context.getPackageName();
            String appSign = ReaderUtils.getSignatureMd5();
            String deviceCode = AndroidDeviceCode.getDeviceCode(SaasApp.getApplication());// 设置设备code
            JSONObject json = new JSONObject();
            json.put("appPackage", appPackage);
            json.put("appSign", appSign);
            json.put("deviceCode", deviceCode);
            json.put("sign", sign);
            String body = json.toString();
            // Query fields follow the same order as the body fields; values are inserted as they
            // are, without URL encoding.
            String query = String.format("appPackage=%s&appSign=%s&deviceCode=%s&sign=%s", appPackage, appSign,
                    deviceCode, sign);
            params = new String[]{body, query};
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 词典查询参数构建
     *
     * @param sign   签名
     * @param key    uid
     * @param text   需要查询的文字
     * @param type   查询条件
     * @return body参数
     */
    private static String[] buildWordParams(String sign, String text, int type, String key) {
        String[] params = null;
        try {
            // A TreeMap keeps the keys sorted, so the query lists appPackage, appSign, deviceCode,
            // sign, type, uid, word in that order.
            Map<String, String> map = new TreeMap<>();
            Context context = SaasApp.getApplication();
            String appPackage = context.getPackageName();
            String appSign = ReaderUtils.getSignatureMd5();
            String deviceCode = AndroidDeviceCode.getDeviceCode(SaasApp.getApplication());// 设置设备code
            map.put("appPackage", appPackage);
            map.put("appSign", appSign);
            map.put("deviceCode", deviceCode);
            map.put("word", text);
            map.put("uid", key);
            map.put("type", String.valueOf(type));
            map.put("sign", sign);
            JSONObject json = new JSONObject();
            StringBuilder sb = new StringBuilder();
            Set<Map.Entry<String, String>> entrySet = map.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                json.put(entry.getKey(), entry.getValue());
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            // Drops the trailing "&"; the map always has seven entries, so the builder is never
            // empty here.
            sb.deleteCharAt(sb.length() - 1);
            String body = json.toString();
            String query = sb.toString();
            params = new String[]{body, query};
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 分词构建参数
     *
     * @param sign      签名
     * @param queryText 需要分词的文字
     * @return body参数
     */
    private static String[] buildSegmentParams(String sign, String queryText) {
        String[] params = null;
        try {
            Context context = SaasApp.getApplication();
            String appPackage = context.getPackageName();
            String appSign = ReaderUtils.getSignatureMd5();
            String deviceCode = AndroidDeviceCode.getDeviceCode(SaasApp.getApplication());// 设置设备code
            // The sign must itself be a JSON object string; its appKey field is copied out, and a
            // sign that is not JSON makes this builder return null.
            String appKey = new JSONObject(sign).optString("appKey");
            JSONObject json = new JSONObject();
            json.put("appPackage", appPackage);
            json.put("appSign", appSign);
            json.put("deviceCode", deviceCode);
            json.put("sign", sign);
            json.put("queryText", queryText);
            json.put("appKey", appKey);
            String body = json.toString();
            // Keys here are in alphabetical order, matching the order the TreeMap gives in
            // buildWordParams.
            String query = String.format("appKey=%s&appPackage=%s&appSign=%s&deviceCode=%s&queryText=%s&sign=%s",
                    appKey, appPackage, appSign, deviceCode, queryText, sign);
            params = new String[]{body, query};
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

}
