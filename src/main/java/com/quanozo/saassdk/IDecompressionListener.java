package com.quanozo.saassdk;

import java.io.File;

/**
 * ellabook解压缩回调
 */
public interface IDecompressionListener {
    /**
     * Codes passed as errCode to onFail. onFail is a no-op by default, so failures go unseen
     * unless it is overridden.
     */
    int ERROR_PARAM = 1030;
    int ERROR_NOT_EXIST = 1031;
    int ERROR_DECOMPRESS = 1032;

    /**
     * 解压成功回调
     *
     * @param compressKey compressKey
     * @param srcFile     压缩文件
     * @param outputDir   解压缩输出目录
     */
    void onSuccess(String compressKey, String srcFile, File outputDir);

    /**
     * 解压失败回调
     *
     * @param compressKey compressKey
     * @param errMsg     错误信息
     * @param errCode 错误码见常量定义
     */
    default void onFail(String compressKey, String errMsg, int errCode) {
    }
}
