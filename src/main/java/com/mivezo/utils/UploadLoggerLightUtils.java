/*
 * Sends small JSON log messages by POST: route errors, route results, SDK process messages and
 * task-id messages. The target is the logger URL from the service config when it is non-empty,
 * otherwise a built-in default, plus a query carrying the app key, user, device and warrant ids.
 * The instance is a singleton that newInstance replaces on every call; getInstance returns null
 * until newInstance has run. Before setServiceConfigEntity, route errors are always sent;
 * afterwards, most message kinds depend on log levels in the config. Each send runs on a cached
 * thread pool, so callers never block on the network.
 */
package com.mivezo.utils;

import android.os.StrictMode;
import android.text.TextUtils;

import com.alleza.entity.ServiceConfigEntity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: Log upload tool
 */
public class UploadLoggerLightUtils {
    private final static String TAG = UploadLoggerLightUtils.class.getSimpleName();
    private final static String mDefaultLoggerUrl = "https://log.client.vendor.example/bus";//Default log upload interface address
    private static UploadLoggerLightUtils instace;
    private String mDeviceId;
    private String mWarrantId;
    private String mUsertId;
    private String mAppKey;
    private ServiceConfigEntity mServiceConfig;
    /**
     * A cached pool creates threads as needed, so several messages can be in flight at once.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();//Thread pool for sending logs, not affecting main thread
    /**
     * Switched to false by setServiceConfigEntity, after which sendRouteErrMsg applies the
     * config's log level instead of always sending.
     */
    private boolean isDefaultBySendErrMsg = true;//Whether route errors are sent before a service config is set

    public static synchronized void newInstance(String appkey, String deviceId, String warrantId) {
        instace = new UploadLoggerLightUtils(appkey, deviceId, warrantId);
    }

    public static synchronized UploadLoggerLightUtils getInstance() {
        return instace;
    }

    /**
     * The warrant id passes through setWarrantId so a null or empty value is stored as an empty
     * string.
     */
    private UploadLoggerLightUtils(String appkey, String deviceId, String warrantId) {
        mAppKey = appkey;
        mDeviceId = deviceId;
        setWarrantId(warrantId);
    }

    /**
     * Dynamic routing errors
     */
    private JSONObject getRoutErrMsg(String url, String errMsg) {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("url", url);
            jsonobj.put("platform", "android");
            jsonobj.put("err", errMsg);
            return jsonobj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Dynamic routing
     */
    private JSONObject getRoutResultMsg(String url, String result) {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("url", url);
            jsonobj.put("platform", "android");
            jsonobj.put("result", result);
            return jsonobj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Business message
     */
    private JSONObject getSDKProcessMsg(String msg) {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("msg", msg);
            jsonobj.put("platform", "android");
            return jsonobj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The timestamp is in milliseconds and is taken at send time. Before setUsertId is called,
     * mUsertId is null and String.format writes it as the text null. Example: a config logger URL
     * of X gives X followed by the query; a null config or an empty URL falls back to the default
     * address.
     */
    private String getLoggerUrl() {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String query = String.format("?eid=59&est=59&applicationId=%s&client_type=app&user_id=%s&device_id=%s&warrant_id=%s&t=%s", mAppKey, mUsertId, mDeviceId, mWarrantId, timestamp);
        if (mServiceConfig != null) {
            String loggerUrl = mServiceConfig.getLoggerUrl();
            if (!TextUtils.isEmpty(loggerUrl)) {
                return loggerUrl + query;
            }
        }
        return mDefaultLoggerUrl + query;
    }


    /**
     * Null and empty input are both stored as an empty string, so the query never contains the
     * text null for this field.
     */
    public void setWarrantId(String warrantId) {
        if (TextUtils.isEmpty(warrantId)) {
            warrantId = "";
        }
        mWarrantId = warrantId;
    }

    public void setUsertId(String usertId) {
        if (TextUtils.isEmpty(usertId)) {
            usertId = "";
        }
        mUsertId = usertId;
    }

    /**
     * Passing null still clears isDefaultBySendErrMsg, after which sendRouteErrMsg returns early
     * because mServiceConfig is null.
     */
    public void setServiceConfigEntity(ServiceConfigEntity entity) {
        mServiceConfig = entity;
        isDefaultBySendErrMsg = false;
    }

    public ServiceConfigEntity getServiceConfigEntity() {
        return mServiceConfig;
    }

    /**
     * Whether uploading is allowed. If the configuration file is empty or 0=not allowed,
     * 1=allowed
     */
    public boolean isAutoUploadCrash() {
        // Any value other than 1, or a missing config or bean, returns false.
        if (mServiceConfig != null) {
            ServiceConfigEntity.GingerSdkBean sdkBean = mServiceConfig.getGinger_sdk();
            if (sdkBean != null) {
                int is_auto_upload_crash_log = sdkBean.getIs_auto_upload_crash_log();
                if (is_auto_upload_crash_log == 1) {//1=uploadable
                    return true;
                }
            }
        }
        return false;
    }


    public void sendRouteErrMsg(String url, String errMsg) {
        JSONObject jsonObject = getRoutErrMsg(url, errMsg);
        if (jsonObject == null) {
            return;
        }
        // This gating applies only once a config has been set; before that the error is sent
        // unconditionally.
        if (!isDefaultBySendErrMsg) {
            if (mServiceConfig == null) {
                return;
            }
            ServiceConfigEntity.GingerDynamicRouteBean bean = mServiceConfig.getGinger_dynamic_route();
            if (bean == null) {
                return;
            }
            int log_level = bean.getLog_level();
            // For example, level 3 or 4 sends the error, while level 2 returns without sending.
            if (log_level != 3 && log_level != 4) {
                return;
            }
        }
        sendMsg(jsonObject);
    }

    public void sendRoutResultMsg(String url, String msg) {
        if (mServiceConfig == null) {
            return;
        }
        ServiceConfigEntity.GingerDynamicRouteBean bean = mServiceConfig.getGinger_dynamic_route();
        if (bean == null) {
            return;
        }
        JSONObject jsonObject = getRoutResultMsg(url, msg);
        if (jsonObject == null) {
            return;
        }
        // Route results require level 4, which is stricter than route errors.
        if (bean.getLog_level() == 4) {
            sendMsg(jsonObject);
        }
    }

    public void sendSDKProcessMsg(String msg) {
        if (mServiceConfig == null) {
            return;
        }
        ServiceConfigEntity.GingerAppSdkBean bean = mServiceConfig.getGinger_app_sdk();
        if (bean == null) {
            return;
        }
        JSONObject jsonObject = getSDKProcessMsg(msg);
        if (jsonObject == null) {
            return;
        }
        // Uses the app-SDK bean's log level, not the dynamic-route bean's.
        if (bean.getLog_level() == 4) {
            sendMsg(jsonObject);
        }
    }


    /**
     * Simple business messages
     */
    public void sendTaskIdMsg(String msg) {
        // Sent regardless of the service config or any log level.
        JSONObject jsonObject = getSDKProcessMsg(msg);
        if (jsonObject == null) {
            return;
        }
        sendMsg(jsonObject);
    }

    /**
     * Send and upload logs: use thread pool for asynchronous upload to avoid affecting main thread
     */
    public void sendMsg(JSONObject jsonObject) {
        // Returns immediately; the request runs on a pool thread. Failures are only printed and
        // the message is not retried.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(getLoggerUrl());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // The same 5000 ms limit applies to connecting and to reading.
                    int timeout = 5 * 1000;
                    urlConnection.setConnectTimeout(timeout);//5s
                    urlConnection.setReadTimeout(timeout);
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                    urlConnection.setRequestProperty("ContentType", "utf-8");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                    // String.valueOf gives the JSON text, and getBytes uses the platform default
                    // charset, which is UTF-8 on Android.
                    outputStream.write(String.valueOf(jsonObject).getBytes());
                    outputStream.flush();
                    outputStream.close();
                    int httpCode = urlConnection.getResponseCode();
                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(inputStream);
                        BufferedReader br = new BufferedReader(isr);
                        String result = "";
                        String line;
                        while ((line = br.readLine()) != null) {
                            result = result + line + "\n";
                        }
                        isr.close();
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

            }
        });
    }
}
