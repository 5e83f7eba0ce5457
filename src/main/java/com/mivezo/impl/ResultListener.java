/*
 * Callbacks for an evaluation: readiness, recording begin and stop, volume, raw buffers, VAD and
 * length timeouts, the JSON result, the end body and playback completion. Implementers must
 * provide all eleven methods.
 */
package com.mivezo.impl;

import com.xsconstraint.ResultBody;

import org.json.JSONObject;

/**
 * 评测过程的回调
 */
public interface ResultListener {
    void onBegin();

    void onResult(JSONObject result);

    void onEnd(ResultBody resultBody);

    void onUpdateVolume(int volume);

    void onFrontVadTimeOut();

    void onBackVadTimeOut();

    void onRecordingBuffer(byte[] buffer, int size);

    void onRecordLengthOut();

    void onReady();

    void onPlayCompeleted();

    void onRecordStop();
}
