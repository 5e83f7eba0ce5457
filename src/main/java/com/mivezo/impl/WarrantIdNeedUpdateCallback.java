/*
 * Single no-argument method; the call carries no data about the id itself.
 */
package com.mivezo.impl;

/**
 * 授权id即将过期, 需要更新
 */
public interface WarrantIdNeedUpdateCallback {
    void onWarrantIdNeedUpdate();
}
