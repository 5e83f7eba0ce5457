// Stand-in for the viewer engine's native library (libquanozo, which can't be had here): a
// Robolectric shadow of the `native` methods of cn.quanozo.XSNativeVoiceEvaluation. What the voice
// evaluation (XSVoiceEvaluation) reports to the engine, the engine passes back to the host through
// NativeCpp's setVoiceEvaluationCall* callbacks.
package cn.quanozo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "cn.quanozo.XSNativeVoiceEvaluation", isInAndroidSdk = false)
public class ShadowXSNativeVoiceEvaluation {
    private static boolean engineReady;

    /** Forgets the engine's ready state (Robolectric keeps static state between tests). */
    public static void reset() {
        engineReady = false;
    }

    /** Whether the voice evaluation told the engine it is initialised. */
    public static boolean isEngineReady() {
        return engineReady;
    }

    @Implementation
    protected static void initEngineSuccess() {
        engineReady = true;
    }

    @Implementation
    protected static void success(String info) {
        NativeCpp.setVoiceEvaluationCallSuccess(info);
    }

    @Implementation
    protected static void failure(int errcode, String errdoc) {
        NativeCpp.setVoiceEvaluationCallFailure(errcode, errdoc);
    }

    @Implementation
    protected static void setVoiceEvaluationStateCallBack(int end_record) {
        NativeCpp.setVoiceEvaluationCallState(end_record);
    }

    @Implementation
    protected static void volumeChange(int volume) {
        NativeCpp.setVoiceEvaluationCallVolumeChange(volume);
    }
}
