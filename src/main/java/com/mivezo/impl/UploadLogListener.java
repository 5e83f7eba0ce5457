package com.mivezo.impl;

/**
 * 日志上传结果: code 0 成功(msg 为 taskId), 其他为失败原因
 */
public interface UploadLogListener {
    void uploadLogCallback(int code, String msg);
}
