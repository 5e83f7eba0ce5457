/*
 * Holds what the host fills in before a book is opened: book code, sign, an optional device serial
 * number, play mode, start page and two callbacks. Each setter returns this, so calls chain, as in
 * new BookInfo().setBookCode(code).setSign(sign). No value is checked here. Unset ints stay 0 and
 * unset references stay null, so a book opens at page 0 unless setStartPage is called.
 */
package com.quanozo.saassdk.data;

import com.quanozo.saassdk.IEllaReaderUse;
import com.quanozo.saassdk.IEllaSign;

/**
 * 要阅读的书籍信息，由宿主填写后交给 EllaReaderApi.startReader
 */
public class BookInfo {
    private String bookCode;
    private String sign;
    private String deviceSn;
    private int bookPlayMode;
    private int startPage;
    /**
     * Host callback for reader events; null unless set.
     */
    private IEllaReaderUse ellaReaderUse;
    /**
     * Callback that supplies signatures when subtitles are split into sentences; null unless set.
     */
    private IEllaSign ellaSign;

    public String getBookCode() {
        return bookCode;
    }

    public BookInfo setBookCode(String bookCode) {
        this.bookCode = bookCode;
        return this;
    }

    public String getSign() {
        return sign;
    }

    public BookInfo setSign(String sign) {
        this.sign = sign;
        return this;
    }

    /**
     * 绘本阅读器sn，可为空
     */
    public String getDeviceSn() {
        return deviceSn;
    }

    public BookInfo setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
        return this;
    }

    /**
     * 阅读模式，见 IEllaReaderUse.ELLA_READ_MODE_*
     */
    public int getBookPlayMode() {
        return bookPlayMode;
    }

    public BookInfo setBookPlayMode(int bookPlayMode) {
        this.bookPlayMode = bookPlayMode;
        return this;
    }

    public int getStartPage() {
        return startPage;
    }

    public BookInfo setStartPage(int startPage) {
        this.startPage = startPage;
        return this;
    }

    public IEllaReaderUse getEllaReaderUse() {
        return ellaReaderUse;
    }

    public BookInfo setEllaReaderUse(IEllaReaderUse ellaReaderUse) {
        this.ellaReaderUse = ellaReaderUse;
        return this;
    }

    /**
     * 字幕分句时取签名
     */
    public IEllaSign getEllaSign() {
        return ellaSign;
    }

    public BookInfo setEllaSign(IEllaSign ellaSign) {
        this.ellaSign = ellaSign;
        return this;
    }
}
