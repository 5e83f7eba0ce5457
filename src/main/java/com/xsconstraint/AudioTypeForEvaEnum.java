/*
 * Audio formats for evaluation uploads, including amr; getValue gives the string used for
 * audio.audioType.
 */
package com.xsconstraint;

/**
 * 评测上传音频的格式 (start参数 audio.audioType)
 */
public enum AudioTypeForEvaEnum {
    WAV("wav"),
    MP3("mp3"),
    AMR("amr"),
    PCM("pcm");

    private final String value;

    AudioTypeForEvaEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
