/*
 * Single-method callback for a recording error, passed as an int code.
 */
package com.mivezo.impl;

/**
 * 录音出错
 */
public interface AudioErrorCallback {
    void onAudioError(int code);
}
