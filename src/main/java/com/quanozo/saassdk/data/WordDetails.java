/*
 * Plain public fields for a word lookup result, with phonetics and speech addresses for UK, US and
 * Chinese pronunciation.
 */
package com.quanozo.saassdk.data;

/**
 * 词典查询结果
 */
public class WordDetails {
    /** 释义 */
    public String explains;
    public String initial;
    /** 音标 */
    public String phonetic;
    public String ukPhonetic;
    /** 英式发音地址 */
    public String ukSpeech;
    public String usPhonetic;
    /** 美式发音地址 */
    public String usSpeech;
    public String word;
    public String wordDesc;
    /** 中文发音地址 */
    public String chSpeech;
}
