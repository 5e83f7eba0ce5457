/*
 * Checks whether a runtime permission such as Manifest.permission.RECORD_AUDIO is granted,
 * returning true only for PERMISSION_GRANTED.
 */
package com.mivezo.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限检查
 */
public class AuthorityUtils {

    /**
     * @return 应用是否已获得该权限
     */
    public static boolean permissionChecks(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
