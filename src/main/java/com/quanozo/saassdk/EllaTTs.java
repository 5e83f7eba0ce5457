/*
 * Wraps an Android TextToSpeech engine for speaking subtitle text. The constructor creates the
 * engine on the SaasApp application and applies the TTSConfig only once the engine reports a
 * successful start-up. speak picks Chinese or US English for each text and flushes anything
 * queued, while stopSpeaking and shutdown end playback or release the engine.
 */
package com.quanozo.saassdk;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;

import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.tts.TTSConfig;

import java.util.Locale;

class EllaTTs {
    private static final String TAG = "EllaTTs";
    private TextToSpeech tts;

    public EllaTTs(TTSConfig ttsConfig) {
        // On ERROR the config and progress listener are never applied, and the engine stays
        // unconfigured.
        tts = new TextToSpeech(SaasApp.getApplication(), status -> {
            if (status == TextToSpeech.ERROR) {
                Log.e(TAG, "TTS init fail");
                return;
            }
            applyConfig(ttsConfig);
        });
    }

    private void applyConfig(TTSConfig ttsConfig) {
        if (ttsConfig != null) {
            Voice voice = ttsConfig.voice;
            if (voice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int voiceState = tts.setVoice(voice);
                ReaderUtils.logDebug(TAG, "setVoice status =" + voiceState);
            }

            if (!TextUtils.isEmpty(ttsConfig.enginePackageName)) {
                int state = tts.setEngineByPackageName(ttsConfig.enginePackageName);
                ReaderUtils.logDebug(TAG, "setEngineByPackageName status =" + state);
            }

            // Pitch and speech rate apply only when positive, so 0 leaves the engine defaults in
            // place.
            if (ttsConfig.pitch > 0) {
                int state = tts.setPitch(ttsConfig.pitch);
                ReaderUtils.logDebug(TAG, "setPitch status =" + state);
            }

            if (ttsConfig.speechRate > 0) {
                int state = tts.setSpeechRate(ttsConfig.speechRate);
                ReaderUtils.logDebug(TAG, "setSpeechRate status =" + state);
            }
        }

        // The listener is registered even when ttsConfig is null; its methods do nothing.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {

            }

            @Override
            public void onError(String utteranceId) {

            }
        });
    }

    /**
     * 关闭语音引擎
     */
    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * 停止播放
     */
    public void stopSpeaking() {
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
    }

    public void speak(String text) {
        // Stops current speech first; QUEUE_FLUSH below also drops anything still queued.
        if (tts.isSpeaking()) {
            tts.stop();
        }
        int result;
        // The language is chosen on each call with Sentence.isChinese, so alternating texts switch
        // locale each time.
        if (Sentence.isChinese(text)) {
            result = tts.setLanguage(Locale.CHINA);
        } else {
            result = tts.setLanguage(Locale.US);
        }
        // On missing data or an unsupported language nothing is spoken and only a log line is
        // written.
        if (result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.e(TAG, "language not supported or missing data");
        } else { // 支持
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The utterance id is the current time in milliseconds, passed only on API 21 and
                // above, where this overload exists.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(System.currentTimeMillis()));
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

}
