/*
 * Tells whether a string is an IP literal: dotted IPv4 with octets 0–255 and no leading zeros, or
 * any run of hex digits, colons and dots that contains a colon; null gives false.
 */
package com.mivezo.utils;

import java.util.regex.Pattern;

/**
 * 判断字符串是否是ip (区分ip与域名)
 */
public class IpUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:]*:[0-9a-fA-F:.]*");

    public static boolean isIp(String s) {
        if (s == null) {
            return false;
        }
        return IPV4.matcher(s).matches() || IPV6.matcher(s).matches();
    }
}
