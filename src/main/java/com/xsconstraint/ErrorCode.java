/*
 * Lists the error codes for which logs are not uploaded automatically.
 */
package com.xsconstraint;

import java.util.Arrays;
import java.util.List;

/**
 * 不需要自动上传日志的错误码: 网络错误与参数错误
 */
public class ErrorCode {

    /**
     * Arrays.asList gives a fixed-size list, so callers can't add or remove codes, and every
     * caller shares this one list.
     */
    private static final List<Integer> CODES = Arrays.asList(
            //网络异常
            16385, 16386, 16387, 16388, 16389,
            //参数错误
            60000, 60001, 70016, 70020);

    public static List<Integer> getErrorCode() {
        return CODES;
    }
}
