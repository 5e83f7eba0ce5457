/*
 * Builds an all-zero buffer for one second of audio.
 */
package com.mivezo.utils;

/**
 * 静音数据
 */
public class MuteUtils {

    /**
     * @return 一秒钟的静音
     */
    public static byte[] getMuteByte(long sampleRate, int sampleBytes, int channel) {
        // For example, 16000 × 2 × 1 gives 32000 bytes; the long product is cast to int.
        return new byte[(int) (sampleRate * sampleBytes * channel)];
    }
}
