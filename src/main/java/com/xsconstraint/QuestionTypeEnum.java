package com.xsconstraint;

/**
 * 评测题型 (start参数 request.coreType)
 */
public enum QuestionTypeEnum {
    EN_WORD_SCORE("en.word.score"),     //英文单词
    EN_SENT_SCORE("en.sent.score"),     //英文语句
    EN_PRED_SCORE("en.pred.score"),     //英文自由说
    CN_WORD_SCORE("cn.word.score"),     //中文字词
    CN_SENT_SCORE("cn.sent.score"),     //中文语句
    CN_PRED_SCORE("cn.pred.score");     //中文自由说

    private final String value;

    QuestionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
