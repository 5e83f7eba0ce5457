/*
 * Single method that receives a server address as a string.
 */
package com.mivezo.impl;

/**
 * 创建引擎所用的服务器地址
 */
public interface SEIpCallback {
    void onSEIp(String ip);
}
