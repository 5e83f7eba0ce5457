/*
 * Public settings for subtitle read-aloud; each field stays null or 0 until set.
 */
package com.quanozo.saassdk.tts;

import android.speech.tts.Voice;

/**
 * 字幕朗读(TTS)配置，未设置的项使用引擎默认值
 */
public class TTSConfig {
    public Voice voice;
    public String enginePackageName;
    /** 音调，大于0时生效 */
    public float pitch;
    /** 语速，大于0时生效 */
    public float speechRate;
}
