/*
 * Single-method callback that receives the file path once the recording file exists.
 */
package com.mivezo.impl;

/**
 * 录音文件创建完成
 */
public interface AudioCreateCallback {
    void onAudioCreate(String path);
}
