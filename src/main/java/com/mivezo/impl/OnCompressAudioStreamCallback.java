/*
 * Two methods: one receives each compressed chunk with its size in bytes, the other signals the
 * end of the stream.
 */
package com.mivezo.impl;

/**
 * 引擎压缩后的音频流
 */
public interface OnCompressAudioStreamCallback {
    void onCompressAudioStream(byte[] data, int size);

    void onCompressAudioStreamEnd();
}
