/*
 * Supplies a device id that stays the same across calls. The first call takes the system
 * ANDROID_ID, or a random UUID in its place, and stores it AES-encrypted in private preferences.
 * Later calls decrypt and return that stored value. The encryption key is rebuilt from the
 * character table each time it is needed.
 */
package com.quanozo.saassdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.quanozo.saassdk.utils.AESUtils;

import java.util.UUID;

/**
 * 获取设备id
 */
class AndroidIdGen {
    /**
     * 密钥表
     */
    private static final char[][] keyTable = new char[][]{
            new char[]{'K', 'E', 'Y', '_', 'R', '0', '1'},
            new char[]{'K', 'E', 'Y', '_', 'R', '0', '2'},
            new char[]{'K', 'E', 'Y', '_', 'R', '0', '3'},
            new char[]{'K', 'E', 'Y', '_', 'R', '0', '4'},
            new char[]{'K', 'E', 'Y', '_', 'R', '0', '5'},
            new char[]{'K', 'E', 'Y', '_', 'R', '0', '6'}
    };

    /**
     * 根据密钥表生成密钥
     *
     * @return 密钥
     */
    private static String buildKey() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Takes 30 characters, each from row i % 6 and column i % 7, so rows and columns cycle at
        // different rates; for example, i = 7 reads row 1, column 0.
        while (i < 30) {
            sb.append(keyTable[i % 6][i % 7]);
            i++;
        }
        return sb.toString();
    }

    /**
     * 生成设备id
     */
    static String getDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ellaSdkSP", Context.MODE_PRIVATE);
        String encryptDeviceId = sp.getString("ellaDeviceId", "");
        String deviceId;
        if (!TextUtils.isEmpty(encryptDeviceId)) {
            deviceId = AESUtils.decrypt(encryptDeviceId, buildKey());
            // A stored value that does not decrypt to a non-empty id falls through and is replaced
            // by a fresh one.
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        }
        deviceId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        // An empty id or this one fixed value is not used; a 32-character hex UUID without dashes
        // takes its place.
        if (TextUtils.isEmpty(deviceId) || TextUtils.equals("9774d56d682e549c", deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        encryptDeviceId = AESUtils.encrypt(deviceId, buildKey());
        sp.edit().putString("ellaDeviceId", encryptDeviceId).apply();
        return deviceId;
    }

}
