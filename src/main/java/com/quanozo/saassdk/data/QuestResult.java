/*
 * Wraps one class-mode answer result string from the reader in a public field.
 */
package com.quanozo.saassdk.data;

/**
 * 课堂模式的一条答题结果，由阅读器回调的结果字符串生成
 */
public class QuestResult {
    /**
     * 阅读器给出的答题结果
     */
    public String result;

    public QuestResult(String result) {
        this.result = result;
    }
}
