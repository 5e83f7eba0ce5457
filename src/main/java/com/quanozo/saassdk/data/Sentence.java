/*
 * Holds one subtitle sentence as its list of words and gives a check for Han characters.
 */
package com.quanozo.saassdk.data;

import java.util.List;

/**
 * 字幕分句后的一句，由分好的词组成
 */
public class Sentence {
    public List<String> wordList;

    /**
     * 文字中是否含有汉字
     */
    public static boolean isChinese(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // One Han-script character is enough, so "abc中" counts as Chinese; null text returns
            // false.
            if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }
}
