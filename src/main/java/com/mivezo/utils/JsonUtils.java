/*
 * Turns the routing server's JSON text into entity objects in two independent passes.
 * parseBasicJson reads the one endpoint group chosen by the device kind, and
 * parseServiceConfigJson reads the log and renewal settings. Both use opt lookups, so a missing
 * group, array or number becomes an unset bean, an empty list or 0 rather than an error. Malformed
 * JSON or a missing top-level object yields null, and any exception is logged and turned into
 * null.
 */
package com.mivezo.utils;

import com.alleza.entity.BasicUrlsEntity;
import com.alleza.entity.GingerEndpointsEntity;
import com.alleza.entity.ServiceConfigEntity;
import com.alleza.entity.StaticGingerEndpointsEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析路由服务器 (entry_param_config) 返回的JSON:
 * <pre>
 * {
 *   "basic": {
 *     "ginger":        {"ws": [..], "wss": [..], "http": [..], "https": [..]},   评测服务地址
 *     "ginger.static": {"ws": [..], "wss": [..], "http": [..], "https": [..]}    硬件设备的评测服务地址
 *   },
 *   "service_config": {
 *     "ginger_dynamic_route": {"log_level": 3, "force_renew": 0},
 *     "ginger_app_sdk": {"log_level": 3},
 *     "ginger_sdk": {"is_auto_upload_crash_log": 0, "log_level": 3},
 *     "logger_url": "日志上传地址"
 *   }
 * }
 * </pre>
 */
public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * @param isControlDevice 是否是硬件设备 (取 ginger.static 的地址)
     * @return 服务地址, 解析失败或没有 basic 时为null
     */
    public static BasicUrlsEntity parseBasicJson(String json, boolean isControlDevice) {
        try {
            // Text that is not JSON throws here and ends as null through the catch.
            JSONObject basic = new JSONObject(json).optJSONObject("basic");
            if (basic == null) {
                return null;
            }
            BasicUrlsEntity entity = new BasicUrlsEntity();
            // Only one group is read. For example, isControlDevice true with no ginger.static
            // object returns an entity whose static endpoints were never set, not null.
            if (isControlDevice) {
                JSONObject endpoints = basic.optJSONObject("ginger.static");
                if (endpoints != null) {
                    StaticGingerEndpointsEntity statics = new StaticGingerEndpointsEntity();
                    // Each protocol list is filled even when its array is missing, giving an empty
                    // list.
                    statics.setWs(toList(endpoints.optJSONArray("ws")));
                    statics.setWss(toList(endpoints.optJSONArray("wss")));
                    statics.setHttp(toList(endpoints.optJSONArray("http")));
                    statics.setHttps(toList(endpoints.optJSONArray("https")));
                    entity.setStaticGingerEndpoints(statics);
                }
            } else {
                JSONObject endpoints = basic.optJSONObject("ginger");
                if (endpoints != null) {
                    GingerEndpointsEntity ginger = new GingerEndpointsEntity();
                    ginger.setWs(toList(endpoints.optJSONArray("ws")));
                    ginger.setWss(toList(endpoints.optJSONArray("wss")));
                    ginger.setHttp(toList(endpoints.optJSONArray("http")));
                    ginger.setHttps(toList(endpoints.optJSONArray("https")));
                    entity.setGingerEndpoints(ginger);
                }
            }
            return entity;
        } catch (Exception e) {
            LocalLog.e(TAG, "parseBasicJson failed: " + e);
            return null;
        }
    }

    /**
     * @return 服务配置, 解析失败或没有 service_config 时为null
     */
    public static ServiceConfigEntity parseServiceConfigJson(String json) {
        try {
            JSONObject config = new JSONObject(json).optJSONObject("service_config");
            if (config == null) {
                return null;
            }
            ServiceConfigEntity entity = new ServiceConfigEntity();
            // Each sub-bean is set only when its object exists. optInt gives 0 for a missing or
            // non-numeric field, so {"log_level":"3"} reads 3 but {"log_level":"x"} reads 0.
            JSONObject route = config.optJSONObject("ginger_dynamic_route");
            if (route != null) {
                ServiceConfigEntity.GingerDynamicRouteBean bean = new ServiceConfigEntity.GingerDynamicRouteBean();
                bean.setLog_level(route.optInt("log_level"));
                bean.setForce_renew(route.optInt("force_renew"));
                entity.setGinger_dynamic_route(bean);
            }
            JSONObject appSdk = config.optJSONObject("ginger_app_sdk");
            if (appSdk != null) {
                ServiceConfigEntity.GingerAppSdkBean bean = new ServiceConfigEntity.GingerAppSdkBean();
                bean.setLog_level(appSdk.optInt("log_level"));
                entity.setGinger_app_sdk(bean);
            }
            JSONObject sdk = config.optJSONObject("ginger_sdk");
            if (sdk != null) {
                ServiceConfigEntity.GingerSdkBean bean = new ServiceConfigEntity.GingerSdkBean();
                bean.setIs_auto_upload_crash_log(sdk.optInt("is_auto_upload_crash_log"));
                bean.setLog_level(sdk.optInt("log_level"));
                entity.setGinger_sdk(bean);
            }
            // optString gives an empty string, not null, when logger_url is missing.
            entity.setLoggerUrl(config.optString("logger_url"));
            return entity;
        } catch (Exception e) {
            LocalLog.e(TAG, "parseServiceConfigJson failed: " + e);
            return null;
        }
    }

    /**
     * A null array gives an empty list, so every setter above receives a list.
     */
    private static ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString turns non-string elements into their text, so the number 80 becomes
                // "80".
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
