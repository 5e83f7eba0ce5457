/*
 * Receives the result of a dynamic translation as word details; errors are ignored unless
 * overridden.
 */
package com.quanozo.saassdk;

import com.quanozo.saassdk.data.WordDetails;

/**
 * 动态翻译回调
 */
public interface ITranslateListener {
    default void onError(String code, String msg) {
    }

    void onSuccess(WordDetails wordDetails);
}
