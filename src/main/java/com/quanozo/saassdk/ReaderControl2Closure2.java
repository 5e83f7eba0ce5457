package com.quanozo.saassdk;

import android.content.Context;

class ReaderControl2Closure2 implements IEllaSign.SignCallBack {
    final Context context;
    final StringBuilder builder;
    final ReaderControl2 reader;

    ReaderControl2Closure2(ReaderControl2 reader, Context context, StringBuilder builder) {
        this.reader = reader;
        this.context = context;
        this.builder = builder;
    }

    @Override
    public void onGetSign(String sign) {
        EllaNet.chineseSegmentation(this.context, this.reader.bundle.getInt("linkMode"), sign, this.builder.toString(), new ReaderControl2Closure2Callback(this));
    }

    @Override
    public void onErr(String err) {
        this.reader.mainHandler.post(() -> {
            if (this.reader.readerUse != null) {
                this.reader.readerUse.onSubtitleErr("get sign err msg=" + err);
            }

        });
    }
}
