package cn.quanozo;

/**
 * Native entry points only, implemented in the loaded native library.
 */
class XSNativeVoiceEvaluation {
    // call initEngineSuccess in jni after initialize engine
    static native void initEngineSuccess();
    static native void success(String info);
    static native void failure(int errcode, String errdoc);
    static native void setVoiceEvaluationStateCallBack(int end_record);
    static native void volumeChange(int volume);
}
