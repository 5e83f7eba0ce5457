package com.quanozo.saassdk;

import android.app.Activity;

import java.util.Map;

/**
 * 阅读器控制器
 */
public interface IEllaReaderControl {
    /**
     * 获取当前的Activity
     *
     * @return Activity
     */
    Activity getReaderActivity();

    /**
     * 下一页
     *
     * @return 是否有下一页
     */
    boolean nextPage();

    /**
     * 上一页
     *
     * @return 是否有上一页
     */
    boolean lastPage();

    /**
     * 阅读器暂停
     */
    boolean pause();

    /**
     * 阅读器恢复
     */
    boolean resume();
    /**
     * 退出阅读器
     */
    void exit();

    /**
     * 绘本总页数
     */
    int getTotalPage();

    /**
     * 获取绘本当前页码
     *
     * @return page index
     */
    int getCurrentPage();

    /**
     * 绘本是否渲染完成
     *
     * @return 绘本渲染状态
     */
    boolean isRenderFinish();
    /**
     * 可选阅读器显示模式
     */
    int[] getSupportedReadMode();
    /**
     * 设置阅读器显示模式
     */
    boolean setReadMode(@IEllaReaderUse.EllaReadMode int readMode);
    /**
     * 当前阅读器显示模式
     */
    int getReadMode();
    /**
     * 跳转到指定页
     */
    void gotoPage(int page);
    /**
     * 查询当前页是否为末页
     * 
     * @return 是否为末页
     */
    boolean isInLastPage();

    Map<Integer, Integer> getQuestionQuantity();
    /**
     * 设置书本音量
     *
     * @param volume 音量
     */
    void setVolume(int volume);
    /**
     * 绘本页码类型
     */
    Map<Integer, String> getPageTypes();

    /**
     * 重新开始当前页
     */
    void restartCurrentPage();

}
