package cn.quanozo;

import android.view.View;
import android.view.ViewGroup;

/**
 * 描述: 整本书的回调接口
 */
public interface BookViewerCallback {
    //书的状态
    int NOTICE_START_SUCCESS = 0;
    int NOTICE_START_PARSER_FAIL = 1;
    /**
     * QuanoZoViewerActivity sends PAUSE, RESUME, SAVE_INSTANCE and END_SUCCESS from its lifecycle.
     * END_SUCCESS is sent once, and the callback is cleared right after.
     */
    int NOTICE_PAUSE = 5;
    int NOTICE_RESUME = 6;
    int NOTICE_SAVE_INSTANCE = 7;
    int NOTICE_END_SUCCESS = 10;
    
    //单页的状态
    int PAGE_INIT = 0;
    /**
     * Page states reuse the values 0 to 3, which overlap the NOTICE_* values. They are only
     * meaningful when passed to onPageStateNotice.
     */
    int PAGE_FINISH = 1;
    int GAME_PASS = 2;
    int GAME_FAIL = 3;
    
    int NOTIVE_READ_PERMISSION_SUCCESS = 11;
    int NOTIVE_READ_PERMISSION_FAILURE = 12;
    
    //读书状态的反馈
    void onViewerNotice(int state);
    
    // 试读、收费的回调
    void onViewerReadPermissionNotice(int state, String message);
    
    // 通用状态回调
    void onStateCodeNotice(int state);
    
    //页面是否准备好
    void isViewerReady(boolean isReady);
    
    //绘本的页面按钮是否可见
    void bookPageButtonVisible(boolean visible);
    
    //页面的状态: 初始化 、页面结束 、游戏闯关正确、 游戏闯关失败
    void onPageStateNotice(int page,int status);
    
    //是否显示 tips 按钮
    void onTipsEnable(boolean isTipsEnable);
    
    //是否显示 tips
    void onTipsShow(boolean isTipsShow);
    
    //页面结束的回调
    void onPageEnd(int PageIdx);
    
    //设备内存超出的回调
    void onMemoryOverflow();
    
    //班级模式结束的回调
    void onClassModeEnd();
    
    //绘本结束的回调
    void onBookEnd();
    
    //创建外部的 HUD 视图
    View getHudView(ViewGroup parent);
    
    //自动翻页的回调
    void onAutoPageDown(int remainTime);
    
    //班级模式的回调
    void onClassModeResult(String[] classResult);
    
    //字幕拆分的回调
    void onSubtitleSplit(int id, int type, Object[] args, String frameID);
    
    //字幕选择的回调
    void onSubtitleSelect(Object[] args);
    
    //字幕的回调
    void onSubtitleDeacon(String speakerName);
    
    //控制播放的回调
    void onControllDeaconPlay();
    
    //绘本文件下载进度
    void onBookDownloadProgress(float percent);
    
    //绘本文件下载完毕
    void onBookDownloadFinish();
}
