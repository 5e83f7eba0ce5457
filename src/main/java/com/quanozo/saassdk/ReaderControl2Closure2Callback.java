package com.quanozo.saassdk;

import com.quanozo.saassdk.data.Sentence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ReaderControl2Closure2Callback implements ICallback {
    final ReaderControl2Closure2 outer;

    ReaderControl2Closure2Callback(ReaderControl2Closure2 outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(JSONObject response) {
        JSONArray data = response.optJSONArray("data");
        if (data == null) {
            this.outer.reader.mainHandler.post(() -> {
                if (this.outer.reader.readerUse != null) {
                    this.outer.reader.readerUse.onSubtitleErr("server err," + "data is null");
                }

            });
        } else {
            List<Sentence> sentenceList = new ArrayList();
            List<String> sentences = new ArrayList();
            Sentence temp = new Sentence();
            int l = data.length();

            // words are grouped into sentences separated by "#" entries
            for (int i = 0; i < l; ++i) {
                if (!"#".equals(data.optString(i))) {
                    sentences.add(data.optString(i));
                } else {
                    temp.wordList = sentences;
                    sentenceList.add(temp);
                    sentences = new ArrayList();
                    temp = new Sentence();
                }
            }
            // the last group may have no "#" after it
            if (!sentences.isEmpty()) {
                temp.wordList = sentences;
                sentenceList.add(temp);
            }

            this.outer.reader.mainHandler.post(() -> {
                if (this.outer.reader.readerUse != null) {
                    this.outer.reader.readerUse.onSubtitleSentence(sentenceList);
                }

            });
        }

    }

    @Override
    public void onError(String errCode, String errMsg) {
        this.outer.reader.mainHandler.post(() -> {
            if (this.outer.reader.readerUse != null) {
                this.outer.reader.readerUse.onSubtitleErr("response err,msg=" + errMsg);
            }

        });
    }
}
