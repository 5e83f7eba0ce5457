/*
 * Builds a per-app device code by hashing the stored device id together with the package name, so
 * two apps on one device get different codes.
 */
package com.quanozo.saassdk;

import android.content.Context;

import com.mivezo.utils.MD5Utils;

/**
 * 设备标识生成
 * 设备唯一标识，由设备id与包名拼接后进行MD5加密<br/>
 */
class AndroidDeviceCode {

    /**
     * 计算规则：app的包名绑定设备id并进行MD5计算生成。<br/>
     *
     * @param context 上下文
     */
    public static String getDeviceCode(Context context) {
        String deviceId = AndroidIdGen.getDeviceId(context);
        String packageName = context.getPackageName();
        // For example, id "abc" in package "com.x" hashes the string "ella_abc_com.x".
        String androidCode = MD5Utils.getStrMD5("ella_" + deviceId + "_" + packageName);
        ReaderUtils.logInfo("DeviceCode", "androidCode=" + androidCode);
        return androidCode;
    }
}
