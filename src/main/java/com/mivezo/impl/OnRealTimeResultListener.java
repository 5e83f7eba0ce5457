/*
 * Extends ResultListener with one method that passes a real-time evaluation result as JSON.
 */
package com.mivezo.impl;

import org.json.JSONObject;

/**
 * 带实时评测结果的回调 (enableRealTimeMode)
 */
public interface OnRealTimeResultListener extends ResultListener {
    void onRealTimeEval(JSONObject result);
}
