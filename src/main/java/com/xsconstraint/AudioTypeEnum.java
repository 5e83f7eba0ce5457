/*
 * Recording file encodings, each tied to the lowercase name that getValue returns.
 */
package com.xsconstraint;

/**
 * 录音文件的编码格式
 */
public enum AudioTypeEnum {
    WAV("wav"),
    MP3("mp3"),
    PCM("pcm");

    private final String value;

    AudioTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
