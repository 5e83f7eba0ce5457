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
    CN_PRED_SCORE("cn.pred.score"),     //中文自由说
    EN_CHOOSE_SCORE("en.choose.score"), //选择题
    EN_ESSAY_SCORE("en.essay.score"),   //问答题
    EN_PICTURE_SCORE("en.picture.score"), //看图
    CN_PCHA_SCORE("cn.pcha.score"),     //pcha_cn
    EN_PCHA_SCORE("en.pcha.score"),     //pcha_en
    EN_ALPHA_SCORE("en.alpha.score"),   //alpha
    CN_REC_SCORE("cn.rec.score"),       //rec_cn
    EN_RETELL_SCORE("en.retell.score"), //转述
    EN_PCHE_SCORE("en.pche.score");     //pche_en

    private final String value;

    QuestionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
