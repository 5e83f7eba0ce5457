package com.mivezo.res;

/**
 * 离线资源的名字
 */
public class NativeResource {
    /**
     * 离线VAD资源在assets中的名字 (setOpenVad可修改)
     */
    public static String vadResourceName = "vad.bin";
}
