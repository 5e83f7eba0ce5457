/*
 * Static entry points that forward each call to the XSVoiceEvaluation singleton, fetching it
 * through getInstance on every call. end() is the exception: it shuts down the AudioRecorder
 * singleton instead. The forwarders add no checks of their own.
 */
package cn.quanozo;

public class AudioRecrodEngine {
    public static void end() {
        // AudioRecorder.end cancels any recording and drops that singleton, so the next use gets a
        // new recorder.
        AudioRecorder.getInstance().end();
    }
    
    public static void xsVoiceEvaluationInit() {
        // Only calls getInstance and discards the result.
        XSVoiceEvaluation.getInstance();
    }
    
    /*
    *  名称:xs测评
    *  功能:传进参考文本和测评类
    */
    public static void xsVoiceEvaluation(String keyword, int category) {
        XSVoiceEvaluation.getInstance().startVoiceEvaluation(keyword, category);
    }
    
    public static void stopXSVoiceEvaluation() {
        XSVoiceEvaluation.getInstance().stopEvaluation();
    }
    
    public static void cancleXSVoiceEvaluation() {
        XSVoiceEvaluation.getInstance().cancelEvaluation();
    }
    
    public static void clear()
    {
        XSVoiceEvaluation.getInstance().destory();
    }
    
    
    public static void setEvaluatingParameter(long sampleRate,long sampleBytes,long channel, String audioType,boolean openFeed,int precision, int typeThres)
    {
        XSVoiceEvaluation.getInstance().setEvaluatingParameter(sampleRate, sampleBytes, channel, audioType, openFeed,precision,typeThres);
    }
    
    
    public static String getAudioPath()
    {
        return XSVoiceEvaluation.getInstance().getAudioPath();
    }
    
    public static void setEvaluationTimeout(double speechTimeOut)
    {
        XSVoiceEvaluation.getInstance().setEvaluationTimeout(speechTimeOut);
    }
}
