package com.quanozo.saassdk;

/**
 * The signature for a file path arrives through SignCallBack, not as a return value.
 */
@SuppressWarnings("unused")
public interface IEllaSign {

    /**
     * 获取签名
     * 
     * @param filePath 文件路径
     * @param callBack 签名结果回调
     */
    void getSign(String filePath, SignCallBack callBack);

    /**
     * 签名回调
     */
    interface SignCallBack {

        /**
         * @param sign 签名
         */
        void onGetSign(String sign);

        /**
         * @param err 错误信息
         */
        void onErr(String err);
    }
}
