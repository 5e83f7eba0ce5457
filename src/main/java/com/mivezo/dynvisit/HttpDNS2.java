/*
 * Finds a reachable server address for a device and reports one result, success with an IP or
 * failure, to a HttpDnsListener. A public call starts a 10-second timer and then either re-checks
 * the address saved in preferences or walks the built-in entry hosts. Each entry host serves a
 * config with a list of wss entries. Domain entries are resolved through the SERVER_IP resolvers,
 * and every candidate IP gets an HTTPS healthy_check probe. Requests run on a two-thread pool and
 * continue through callbacks, so the polling indexes and mWssList are shared state between calls,
 * and the AtomicBoolean isReturnIp lets only the first outcome after a timer start reach the
 * listener.
 */
package com.mivezo.dynvisit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mivezo.utils.IpUtils;
import com.mivezo.utils.JsonUtils;
import com.mivezo.utils.LocalLog;
import com.mivezo.utils.UploadLoggerLightUtils;
import com.alleza.HttpDnsListener;
import com.alleza.ResponseCallback;
import com.alleza.entity.BasicUrlsEntity;
import com.alleza.entity.GingerEndpointsEntity;
import com.alleza.entity.ServiceConfigEntity;
import com.alleza.entity.StaticGingerEndpointsEntity;
import com.alleza.sp.PreferencesManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDNS2 {
    private static final String[] NATIVE_URLS_RELEASE = {
            "entry.example",
            "gate-01.entry.example",
            "gate-02.entry.example",
            "gate-03.entry.example",
            "203.0.113.10",
            "203.0.113.20"
    };
    /**
     * Entry hosts used instead of NATIVE_URLS_RELEASE when the device is a control device; the
     * constructor picks one of these lists into mDomainNameArr.
     */
    public static final String[] CONTROL_NATIVE_URLS_RELEASE = {
            "static-gate-01.entry.example",
            "static-gate-02.entry.example",
            "static-gate-03.entry.example"
    };
    public static final String[] NATIVE_URLS_DEBUG = {
            "entry.example",
            "gate-01.entry.example",
            "gate-02.entry.example",
            "gate-03.entry.example",
            "203.0.113.10",
            "203.0.113.20",
            "trial.entry.example"
    };
    public static final String[] CONTROL_NATIVE_URLS_DEBUG = {
            "ginger-trial.entry.example"
    };

    /**
     * HTTPDNS resolver addresses tried in order by httpDnsReqeust; a failed or non-200 reply moves
     * to the next one, and running past the last one ends the whole lookup with a failure.
     */
    private static final String[] SERVER_IP = {
            "203.107.1.1",
            "203.107.1.33",
            "203.107.1.34",
            "203.107.1.35"
    };
    /**
     * Any hostname listed here is rejected by the HTTPS hostname verifier before any certificate
     * check is made.
     */
    private static final String[] VERIFY_HOST_NAME_ARRAY = {//用于验证的host

    };
    /**
     * Wss entries from the latest entry config; starts empty, so an updateWssUrl call before any
     * config is loaded clears the saved IP and falls back to polling the entry hosts.
     */
    private ArrayList<String> mWssList = new ArrayList<>();
    private Context mContext;
    private String mAccountId;//阿里httpdns提供的用户id
    private String mAppKey;
    private String mDeviceId;
    private String mWarrantId;
    private HttpDnsListener mHttpDnsListener;
    /**
     * Single-shot guard: startTimer resets it to false, and the first success, failure or timeout
     * to compareAndSet it to true is the only one that reaches the listener.
     */
    private AtomicBoolean isReturnIp = new AtomicBoolean(false);
    private boolean mIsControlDevice;
    private boolean mIsHttpsDNSRequest;//用于标定阿里的httpDNS接口,是采用http或者https
    private String[] mDomainNameArr;//ip  或者 域名(主要是用于证书域名)
    /**
     * Index of the next entry host to request; pollingDomainNameUrl increments it, and it wraps to
     * 0 only when every host has failed.
     */
    private int mCurrentDomainNameIndex;//mDomainNameArr的位置
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(2);
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mTimer;
    /**
     * Index of the next wss entry to try; updateWssUrl increments it after dispatching, and
     * getNewUrls resets it to 0 when a new list arrives.
     */
    private int mCurrentIpIndex;//mWssList的位置
    private static final String TAG = "HttpDns2";
    private static final boolean IS_DEBUG = false;
    private static final String SPLIT = "_SSound_";
    private String userId;
    private static final long COUNT_DOWN_TIME = 10000L;

    /**
     * @param isControlDevice    是否是静态设备(对应正式环境初始化流程.ginger.static)
     * @param isHttpsDNSRequest  用于标定阿里的httpDNS接口,是采用http或者https   true:https
     */
    public HttpDNS2(Context context, String appKey,String userId,String accountId, String deviceId, String warrantId
            , boolean isControlDevice, boolean isHttpsDNSRequest) {
        mContext = context;
        mAppKey = appKey;
        this.userId = userId;
        mAccountId = accountId;
        mDeviceId = deviceId;
        mWarrantId = warrantId;
        mIsControlDevice = isControlDevice;
        mIsHttpsDNSRequest = isHttpsDNSRequest;

        // IS_DEBUG is a constant false, so this always selects one of the two release lists,
        // chosen by isControlDevice.
        mDomainNameArr = isControlDevice ? (!IS_DEBUG ? CONTROL_NATIVE_URLS_RELEASE : CONTROL_NATIVE_URLS_DEBUG) : (!IS_DEBUG ? NATIVE_URLS_RELEASE : NATIVE_URLS_DEBUG);
        mCurrentDomainNameIndex = 0;
        mCurrentIpIndex = 0;
        // Creates the shared upload logger; later code fetches it with getInstance and skips
        // reporting when that returns null.
        UploadLoggerLightUtils.newInstance(appKey, deviceId, warrantId);
    }

    /**
     * 轮询 IP  或者 域名(主要是用于证书域名)
     */
    private void pollingDomainNameUrl() {
        LocalLog.w(TAG, "mCurrentDomainNameIndex: " + mCurrentDomainNameIndex + "  mDomainNameArr size: " + mDomainNameArr.length);
        // When the index has passed the last host, every entry host has been tried. For example,
        // with the six release hosts, calls one to six use indexes 0 to 5, and the seventh call
        // resets the index and reports failure.
        if (mCurrentDomainNameIndex >= mDomainNameArr.length) {
            mCurrentDomainNameIndex = 0;
            httpDNSDataFail();
        } else {
            // The request URL is built synchronously from the current index before the request is
            // queued on the pool, so incrementing afterwards does not change the host used; the
            // next call then tries the following host.
            getNewEvaluatingUrls();
            mCurrentDomainNameIndex += 1;
        }
    }

    /**
     * 获取最新的动态URL列表
     */
    private void getNewEvaluatingUrls() {
        recursionGetEvaluatingUrls(new ResponseCallback() {
            @Override
            public void responseSuccess(String resonse) {
                // A non-empty body is parsed for wss entries. A failed request passes an empty
                // string, which getNewUrls treats as a reason to poll the next host.
                getNewUrls(resonse);
            }

            @Override
            public void responseFail() {
                getNewUrls("");
            }
        });
    }

    /**
     * @param responseCallback 动态的智能路由地址,请求成功后返回
     */
    private void recursionGetEvaluatingUrls(final ResponseCallback responseCallback) {
        Log.w(TAG, "mCurrentDomainNameIndex: " + mCurrentDomainNameIndex + " urls: " + Arrays.toString(mDomainNameArr));
        try {
            // An index past the array end throws here and is caught below, which also leads back
            // into pollingDomainNameUrl.
            String currentNativeUrl = "https://" + mDomainNameArr[mCurrentDomainNameIndex] + "/entry_param_config?application_id=" + mAppKey + "&client_type=app" + (mIsControlDevice ? "&init_servers=static" : "") + "&device_id=" + mDeviceId + "&warrant_id=" + mWarrantId + "&userid=" + userId;
            basicReqeust(null, currentNativeUrl, new ResponseCallback() {
                //成功
                @Override
                public void responseSuccess(String response) {
                    if (responseCallback != null) {
                        responseCallback.responseSuccess(response);
                    }
                }

                //失败
                @Override
                public void responseFail() {
                    // Moves on to the next entry host; since responseCallback is skipped here,
                    // getNewUrls runs only for a successful body.
                    pollingDomainNameUrl();
                }
            });
        } catch (Exception e) {
            pollingDomainNameUrl();
        }
    }

    /**
     * 普通的请求
     */
    private void basicReqeust(final String host, final String originalUrl, final ResponseCallback responseCallback) {
        if (TextUtils.isEmpty(originalUrl)) {
            httpDNSDataFail();
        }
        // The "https" check must come first because every https URL also contains "http". A URL
        // with neither scheme ends the lookup as a failure.
        if (originalUrl.contains("https")) {
            httpsReqeust(host, originalUrl, responseCallback);
        } else if (originalUrl.contains("http")) {
            httpReqeust(originalUrl, responseCallback);
        } else {
            httpDNSDataFail();
        }
    }

    /**
     * Runs a GET on the pool and delivers the full body to responseSuccess, or calls responseFail
     * on any Throwable. When host is non-null, it is sent as the Host header and used for
     * certificate checks, so an IP-addressed URL can still be served and verified as that domain.
     */
    private void httpsReqeust(final String host, final String originalUrl, final ResponseCallback responseCallback) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 按IP直连时证书中的域名与IP不符,所以按对应的域名校验证书
                    final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    // Verifier order: an empty name or a listed name is rejected. A
                    // caller-supplied host replaces the connection hostname for the check.
                    // Otherwise, the default check on the hostname is tried first, and if the
                    // hostname is a raw IP, the certificate is also accepted when it is valid for
                    // any non-IP name in mDomainNameArr.
                    HostnameVerifier verify = (hostname, sslSession) -> {
                        if (TextUtils.isEmpty(hostname)) {
                            return false;
                        }
                        if (Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname)) {
                            return false;
                        }
                        if (!TextUtils.isEmpty(host)) {
                            return defaultVerifier.verify(host, sslSession);
                        }
                        if (defaultVerifier.verify(hostname, sslSession)) {
                            return true;
                        }
                        if (IpUtils.isIp(hostname)) {
                            for (String name : mDomainNameArr) {
                                if (!IpUtils.isIp(name) && defaultVerifier.verify(name, sslSession)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    };
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new SecureRandom());
                    // Replaces the process-wide default socket factory with a fresh TLS context
                    // using the platform default key and trust managers, before this connection is
                    // opened.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                    URL url = new URL(originalUrl);
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setHostnameVerifier(verify);
                    // Connect and read each time out after one second, so one dead address costs
                    // only about a second or two of the 10-second overall budget.
                    conn.setConnectTimeout(1 * 1000);
                    conn.setReadTimeout(1 * 1000);
                    if (!TextUtils.isEmpty(host)) {
                        conn.setRequestProperty("Host", host);
                    }
                    LocalLog.w(TAG, "originalUrl: " + originalUrl);
                    // 获取服务器返回的网页内容
                    DataInputStream dis = new DataInputStream(conn.getInputStream());
                    int len;
                    byte[] buff = new byte[4096];
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    while ((len = dis.read(buff)) != -1) {
                        response.write(buff, 0, len);
                    }
                    dis.close();
                    conn.disconnect();
                    LocalLog.w(TAG, "Response: " + response.toString());
                    if (responseCallback != null) {
                        // The callback runs on this pool thread before the result is reported to
                        // the upload logger, so the whole continuation chain also runs on pool
                        // threads.
                        responseCallback.responseSuccess(response.toString());
                    }
                    UploadLoggerLightUtils ulul = UploadLoggerLightUtils.getInstance();
                    if (ulul != null) {
                        ulul.sendRoutResultMsg(originalUrl, response.toString());
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "normal request failed.", e);
                    if (responseCallback != null) {
                        responseCallback.responseFail();
                    }
                    UploadLoggerLightUtils ulul = UploadLoggerLightUtils.getInstance();
                    if (ulul != null) {
                        ulul.sendRouteErrMsg(originalUrl, e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * Plain HTTP counterpart of httpsReqeust: there is no Host header, no certificate step and no
     * upload-log reporting, with the same one-second timeouts and success/fail callbacks.
     */
    private void httpReqeust(final String originalUrl, final ResponseCallback responseCallback) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(originalUrl);
                    URLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(1 * 1000);
                    conn.setReadTimeout(1 * 1000);
                    // 获取服务器返回的网页内容
                    DataInputStream dis = new DataInputStream(conn.getInputStream());
                    int len;
                    byte[] buff = new byte[4096];
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    while ((len = dis.read(buff)) != -1) {
                        response.write(buff, 0, len);
                    }
                    dis.close();
                    LocalLog.w(TAG, "Response: " + response.toString());
                    if (responseCallback != null) {
                        responseCallback.responseSuccess(response.toString());
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "normal request failed.", e);
                    if (responseCallback != null) {
                        responseCallback.responseFail();
                    }
                }

            }
        });
    }

    /**
     * @param response 采用新的地址,重新调用接口获取Wss地址
     */
    private void getNewUrls(String response) {
        LocalLog.w(TAG, "getNewUrls: " + response);
        if (!TextUtils.isEmpty(response)) {
            // Both parsers read the same body; the service config is handed to the upload logger
            // even when no URL data can be parsed from it.
            BasicUrlsEntity basicUrls = JsonUtils.parseBasicJson(response, mIsControlDevice);
            ServiceConfigEntity config = JsonUtils.parseServiceConfigJson(response);
            UploadLoggerLightUtils ulul = UploadLoggerLightUtils.getInstance();
            if (ulul != null) {
                ulul.setServiceConfigEntity(config);
            }
            if (basicUrls == null) {
                pollingDomainNameUrl();
                return;
            }
            ArrayList<String> currentWssList = null;
            if (mIsControlDevice) {//ginger.static
                StaticGingerEndpointsEntity sendpoint;
                // For a control device, a missing static endpoint block ends the lookup as a
                // failure at once, while a missing block for other devices only moves on to the
                // next entry host.
                if ((sendpoint = basicUrls.getStaticGingerEndpoints()) == null) {
                    httpDNSDataFail();
                    return;
                }
                currentWssList = sendpoint.getWss();
            } else {
                GingerEndpointsEntity point;
                if ((point = basicUrls.getGingerEndpoints()) == null) {
                    pollingDomainNameUrl();
                    return;
                }
                currentWssList = point.getWss();
            }
            if (currentWssList == null || currentWssList.isEmpty()) {
                pollingDomainNameUrl();
                return;
            }
            // A new non-empty list replaces the old one and restarts from its first entry.
            mCurrentIpIndex = 0;
            mWssList = currentWssList;
            updateWssUrl();
        } else {
            pollingDomainNameUrl();
        }
    }

    /**
     * 更换wss地址
     */
    private void updateWssUrl() {
        LocalLog.w(TAG, "mCurrentIpIndex: " + mCurrentIpIndex + "  mWssList size: " + mWssList.size());
        if (mWssList == null || mWssList.isEmpty()) {
            PreferencesManager.getInstance(mContext).clearUsableIpJson();
            pollingDomainNameUrl();
            return;
        }
        // Past the last wss entry, the index is reset and the next entry host is asked for a fresh
        // list.
        if (mCurrentIpIndex >= mWssList.size()) {
            mCurrentIpIndex = 0;
            pollingDomainNameUrl();
            return;
        }
        String urlOrIp = mWssList.get(mCurrentIpIndex);
        // A raw IP entry skips DNS resolution and is probed directly, with "entry.example" as the
        // Host and certificate name.
        if (IpUtils.isIp(urlOrIp)) {
            LocalLog.d(TAG, "is ip yes");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(urlOrIp);
            ipHealthyCheck(0, jsonArray, "entry.example");
        } else {
            LocalLog.d(TAG, "is ip no");
            httpDnsReqeust(0, urlOrIp);
        }
        // Both branches queue their network work on the pool and return at once, so this increment
        // takes effect before their callbacks call updateWssUrl again to try the next entry.
        mCurrentIpIndex += 1;
    }

    /**
     * @param index 请求第几个HTTPDNS服务器
     */
    private void httpDnsReqeust(final int index, final String originalUrl) {
        LocalLog.d(TAG, "httpDnsReqeust originalUrl: " + originalUrl);
        // One-element array so the anonymous Runnable can increment the captured resolver index
        // before recursing.
        final int[] indexHolder = {index};
        // Once all four resolvers have failed for this domain, the lookup ends with a failure
        // instead of moving on to the next wss entry.
        if (index >= SERVER_IP.length) {
            httpDNSDataFail();
        } else {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    InputStream inputStream;
                    try {
                        String serverIp = SERVER_IP[indexHolder[0]];
                        LocalLog.w(TAG, "ali server ip: " + serverIp);
                        StringBuilder sb = new StringBuilder();
                        // Builds the resolver query from the account id and the domain, using
                        // https or http as chosen by the constructor flag.
                        String resolveUrl = mIsHttpsDNSRequest ? "https://" + serverIp + "/" + mAccountId + "/d?host=" + originalUrl : "http://" + serverIp + "/" + mAccountId + "/d?host=" + originalUrl;
                        LocalLog.d(TAG, "resolveUrl: " + resolveUrl);
                        URL url = new URL(resolveUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(1 * 1000);
                        urlConnection.setReadTimeout(1 * 1000);
                        boolean isHttpSuccess = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
                        if (isHttpSuccess) {
                            inputStream = urlConnection.getInputStream();
                            // 对对应的输入流进行读取
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                            String line = null;
                            while ((line = reader.readLine()) != null) {// 循环从流中读取
                                sb.append(line);
                            }
                            reader.close();
                            urlConnection.disconnect();
                            JSONObject jsonObj = new JSONObject(sb.toString());
                            // getJSONArray throws when "ips" is missing, and the catch below
                            // treats that like a failed resolver. An empty array instead skips
                            // this domain and moves to the next wss entry.
                            JSONArray ips = jsonObj.getJSONArray("ips");
                            if (ips != null && ips.length() != 0) {
                                LocalLog.d(TAG, "httpDns ip: " + ips.toString());
                                ipHealthyCheck(0, ips, originalUrl);
                            } else {
                                LocalLog.e(TAG, "ips.length() is 0...");
                                updateWssUrl();
                            }
                        } else {
                            // A non-200 reply tries the next resolver address for the same domain.
                            indexHolder[0] += 1;
                            httpDnsReqeust(indexHolder[0], originalUrl);
                            LocalLog.w(TAG, "parse ip failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        indexHolder[0] += 1;
                        httpDnsReqeust(indexHolder[0], originalUrl);
                        LocalLog.e(TAG, "parse ip failed");
                    }
                }
            });
        }
    }

    /**
     * @param ipIndex ips地址的第几个位置
     * @param ips     替换的地址列表
     */
    private void ipHealthyCheck(final int ipIndex, final JSONArray ips, final String domainName) {
        // Probes the IPs one at a time in array order. Running past the end, e.g. index 2 on a
        // two-IP array, hands control back to updateWssUrl for the next wss entry.
        final int[] index = {ipIndex};
        if (ipIndex >= ips.length()) {
            updateWssUrl();
        } else {
            String ip = ips.optString(index[0]);
            // Every probe is an HTTPS GET on the IP with domainName as the Host header and
            // certificate name, so basicReqeust always takes the https branch here.
            basicReqeust(domainName, "https://" + ip + "/healthy_check", new ResponseCallback() {
                //请求成功
                @Override
                public void responseSuccess(String response) {
                    LocalLog.w(TAG, "OkReqeust responseSuccess");
                    // Only an exact body of "OK" counts as healthy; any other body follows the
                    // same path as a failed request.
                    if ("OK".equals(response) && !TextUtils.isEmpty(ip)) {
                        boolean isHaveUsableIp = isHaveUsableIp();
                        // A working address is saved only when none is stored yet, so an existing
                        // saved value is not overwritten by this check.
                        if (!isHaveUsableIp) {
                            String domainNameAndIp = (domainName + SPLIT + ip);
                            PreferencesManager.getInstance(mContext).writeUsableIpJson(domainNameAndIp);
                        }

                        LocalLog.w(TAG, "ipHealthyCheck  isReturnIp: " + isReturnIp.get());
                        // Whichever of success, failure or timeout wins this compareAndSet is
                        // reported; mTimer was set by startTimer, which each public entry point
                        // calls before any request.
                        if (isReturnIp.compareAndSet(false, true)) {
                            mTimer.cancel(false);
                            if (mHttpDnsListener != null) {
                                mHttpDnsListener.httpDNSDataSuccess(ip);
                            }
                        }
                    } else {
                        responseFail();
                    }
                }

                //请求失败
                @Override
                public void responseFail() {
                    LocalLog.w(TAG, "OkReqeust responseFail");
                    index[0] += 1;
                    ipHealthyCheck(index[0], ips, domainName);
                }
            });
        }

    }

    //失败
    private void httpDNSDataFail() {
        LocalLog.w(TAG, "httpDNSDataFail,  isReturnIp: " + isReturnIp.get());
        //false 才能执行后续代码
        if (isReturnIp.compareAndSet(false, true)) {//用于控制同步执行httpDNSDataSuccess/httpDNSDataFail的调用,防止并发导致多次执行
            mTimer.cancel(false);
            if (mHttpDnsListener != null) {
                mHttpDnsListener.httpDNSDataFail();
            }
        }
    }

    private boolean isHaveUsableIp() {
        String usableIpJson = PreferencesManager.getInstance(mContext).readUsableIpJson();
        boolean isHaveUsefulIp = !TextUtils.isEmpty(usableIpJson);
        LocalLog.w(TAG, "isHaveUsefulIp: " + isHaveUsefulIp);
        return isHaveUsefulIp;
    }

    /**
     * @param ip   上次成功链接的IP地址
     * @param host 本次连接的域名
     */
    private void recursionGetEvaluatingUrlsByIp(final String ip, final String host) {
        // Same entry config request as recursionGetEvaluatingUrls, but sent to the previously
        // saved IP with its domain as Host and certificate name.
        String currentNativeUrl = "https://" + ip + "/entry_param_config?application_id=" + mAppKey + "&client_type=app" + (mIsControlDevice ? "&init_servers=static" : "") + "&device_id=" + mDeviceId + "&warrant_id=" + mWarrantId + "&userid=" + userId;
        LocalLog.d(TAG, "recursionGetEvaluatingUrlsByIp，currentNativeUrl：" + currentNativeUrl);
        basicReqeust(host, currentNativeUrl, new ResponseCallback() {
            @Override
            public void responseSuccess(String response) {
                if (!TextUtils.isEmpty(response)) {
                    ServiceConfigEntity config = JsonUtils.parseServiceConfigJson(response);
                    UploadLoggerLightUtils ulul = UploadLoggerLightUtils.getInstance();
                    if (ulul != null) {
                        ulul.setServiceConfigEntity(config);
                    }
                    // If the service config can't be read, the saved IP is still probed with
                    // healthy_check rather than dropped.
                    if (config == null) {
                        checkIpByLocalInfo(ip, host);
                    } else {
                        ServiceConfigEntity.GingerDynamicRouteBean gdRouter = config.getGinger_dynamic_route();
                        if (gdRouter != null) {
                            // force_renew 为1时清除本地IP,直接动态轮询;否则校验本地IP
                            if (gdRouter.getForce_renew() == 1) {
                                pollingDomainNameUrl();
                                PreferencesManager.getInstance(mContext).clearUsableIpJson();
                            } else {
                                checkIpByLocalInfo(ip, host);
                            }
                        } else {
                            checkIpByLocalInfo(ip, host);
                        }
                    }
                } else {
                    // An empty body or a failed request drops the saved address. Polling is queued
                    // on the pool first, so the clear happens on this thread while the new
                    // requests are in flight.
                    pollingDomainNameUrl();
                    PreferencesManager.getInstance(mContext).clearUsableIpJson();
                }
            }

            @Override
            public void responseFail() {
                pollingDomainNameUrl();
                PreferencesManager.getInstance(mContext).clearUsableIpJson();
            }
        });
    }

    /**
     * Probes a single saved IP. If it fails, ipHealthyCheck falls through to updateWssUrl, which
     * on an instance with an empty mWssList clears the saved IP and polls the entry hosts.
     */
    private void checkIpByLocalInfo(String ip, String host) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(ip);
        ipHealthyCheck(0, jsonArray, host);
    }

    //每次获取地址重新计时, 只回调一次结果; 计时不占用请求的线程池
    private synchronized void startTimer() {
        // Cancelling the previous timer without interruption and then resetting the flag starts a
        // fresh 10-second window in which exactly one result can be delivered.
        if (mTimer != null) {
            mTimer.cancel(false);
        }
        isReturnIp.set(false);
        // Runs on the static single-thread scheduler shared by all instances, so a timeout fires
        // even while both pool threads are busy with requests.
        mTimer = TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                httpDNSDataFail();
            }
        }, COUNT_DOWN_TIME, TimeUnit.MILLISECONDS);
    }
    public void setHttpDnsListener(HttpDnsListener httpDnsListener) {
        mHttpDnsListener = httpDnsListener;
    }

    /**
     * 快速获取当前可用ip
     */
    public void getCurrentUsableIp() {
        startTimer();
        if (isHaveUsableIp()) {
            String usableIpJson = PreferencesManager.getInstance(mContext).readUsableIpJson();
            String[] usefulIpArr = usableIpJson.split(SPLIT);
            if (usefulIpArr.length >= 2) {
                String host = usefulIpArr[0];
                String oldIp = usefulIpArr[1];
                LocalLog.w(TAG, "domainName: " + host + "   ip: " + oldIp);
                recursionGetEvaluatingUrlsByIp(oldIp, host);
            } else {
                pollingDomainNameUrl();
                PreferencesManager.getInstance(mContext).clearUsableIpJson();
            }
        } else {
            pollingDomainNameUrl();
        }
    }

    /**
     * Wss获取失败,更换为IP获取
     * 换IP成功,走连接WSS流程
     * 同时启动计时器,COUNT_DOWN_TIME后执行httpDNSDataFail
     */
    public void updateWssUrlWithTimer() {
        LocalLog.w(TAG, "updateWssUrlWithTimer");
        // Continues the current wss list from mCurrentIpIndex, i.e. the entry after the last one
        // dispatched, instead of requesting a new list.
        startTimer();
        updateWssUrl();
    }

}
