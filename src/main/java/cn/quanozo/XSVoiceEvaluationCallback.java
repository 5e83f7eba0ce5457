package cn.quanozo;

/**
 * 语音评测结果回调(宿主通过 QuanoZoViewer.startVoiceEvaluation 传入)
 */
public interface XSVoiceEvaluationCallback {
    //评测成功, info 为评测结果的 json
    void success(String info);

    //评测失败
    void failure(int errcode, String errdoc);

    //录音音量改变
    void volumeChange(int volume);

    //录音评测状态
    void voiceEvaluationState(int endRecord);
}
