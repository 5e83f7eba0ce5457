/*
 * Keeps the engine's device uid and the last usable server JSON as strings under two keys of one
 * private SharedPreferences file. Each getInstance call builds a new wrapper from the application
 * context. Reads return the empty string when nothing is stored. Writes use apply, which updates
 * memory at once and writes to disk in the background.
 */
package com.alleza.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 评测引擎的本地存储: 设备uid, 上次可用的服务器 ("域名_SSound_ip")
 */
public class PreferencesManager {

    private static final String SP_NAME = "singsdk_preferences";
    private static final String KEY_UID = "uid";
    private static final String KEY_USABLE_IP = "usable_ip";

    private final SharedPreferences mPreferences;

    private PreferencesManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences 由 Context 缓存, 每次按传入的 Context 取
     */
    public static PreferencesManager getInstance(Context context) {
        return new PreferencesManager(context);
    }

    public String readUid() {
        return mPreferences.getString(KEY_UID, "");
    }

    public void writeUid(String uid) {
        mPreferences.edit().putString(KEY_UID, uid).apply();
    }

    public String readUsableIpJson() {
        return mPreferences.getString(KEY_USABLE_IP, "");
    }

    public void writeUsableIpJson(String usableIp) {
        mPreferences.edit().putString(KEY_USABLE_IP, usableIp).apply();
    }

    public void clearUsableIpJson() {
        // Once the key is removed, readUsableIpJson returns the empty string again.
        mPreferences.edit().remove(KEY_USABLE_IP).apply();
    }
}
