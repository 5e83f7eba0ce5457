/*
 * Declares the Java side of a native book-reading engine: static native methods that configure,
 * start, page through, download and score books, plus plain static methods that relay engine
 * events to app listeners. Each relay fetches its listener from QuanoZoViewer, using
 * getBookViewerCallback() for book events or getXSVoiceEvaluationCallback() for voice scoring, and
 * skips the call when that returns null. onMenuShow instead reaches the viewer activity's HUD
 * view. onReadPermissionNotice and onBookDownloadFinish also clear the shared
 * Cocos2dxHelper.sActivity before notifying. The class keeps no mutable fields, so any state
 * between calls lives outside it.
 */
package cn.quanozo;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;

import org.quanozo.lib.Cocos2dxHelper;

/**
 * Package-private, so only classes in cn.quanozo can reach these entry points; every member is
 * static and no instance is created.
 */
class NativeCpp {

	//==============================================================================
	// Wrapper=================
	//
    /*
     * getVersion() : 获取引擎版本号
     * @return 版本号
     */
    static native String getVersion();
    
    /*
     * return book json version
     */
    static native String getBookJsonVersion();

    /*
     * 指定sign
     */
    static native void setSign(String sign);

    // 播放模式
	static final int PLAY_MODE_READ = 0;	
	/**
	 * These four values are the only ints the comments list for setBookPlayMode and
	 * getBookPlayMode; the two native calls exchange plain ints, so the values, not the names,
	 * must stay stable.
	 */
	static final int PLAY_MODE_AUTO_PLAY = 1;	
	static final int PLAY_MODE_LISTEN = 2;		// 听一听模式，只能播放声音、不能ocr
	static final int PLAY_MODE_EDUCATION = 3;		// 教学模式，不显示文字、点读、按钮,仅有翻页、平台化的api功能；
	
    /*
     * 设置播放模式
     */
    static native void setBookPlayMode(int mode);
    
    /*
     * getBookPlayMode() : 获取绘本播放模式
     * @return int 当前播放模式；  
     {PLAY_MODE_READ( 0 ),PLAY_MODE_AUTO_PLAY( 1 ),PLAY_MODE_LISTEN( 2 ),PLAY_MODE_EDUCATION( 3 )	
     
     */
    static native int getBookPlayMode();
    
    /*
     * setDeviceMemorySize : 设置设备的物理总内存 以G为单位
     */
    static native void setDeviceMemorySize(float devicesize);

    /*
     * 初始化 JNI
     */
	static native void initJNI(Context context,AssetManager assetManager);

	/*
	 * 引擎启动
	 */
	static native void start(final String bookPath);
	
	/*
	 * 设置服务器模式
	 */
	static native void setServerMode(int mode);

	/*	
	 * 设置书码及其布局适配方案
	 * 0: 紧凑型 =. 代表紧凑布局
     * 1: 宽版型 ~. 代表宽版布局
	 */
	static native void setBookCode(String bookCode);
	
	/*
     * releaseReadPermissions : 免费版引擎结束时要发送一条结束信息
     */
    static native void releaseReadPermissions();
    
    /* The pausePlay function interface is only responsible for pausing audio */
    static native void pausePlay(boolean bEnable);

    /* The resumePlay function interface is only responsible for resuming audio */
    static native void resumePlay(boolean bEnable);
	
    /*
	 *
	 * 外部接口===================================================
	 */

	/*
	 * 允许前翻页
	 */
	static native void pageDown();

	/*
	 * 允许后翻页
	 */
	static native void pageUp();
    
	/*
	 * 重新开始当前页
	 */
    static native void restartCurrentPage();

    /*
     * 直接跳页
     */
    static native void gotoPage(int index);
    
    /*
     * 获取当前页
     */
    static native int getCurrentPage();
	
    /*
	 * 判断当前页是否为尾页
	 */
	static native boolean isLastPage();
	
    /*
     * 绘本总页数
     */
	static native int getBookPages();

    /*
     * 是否启用 logo Loading
     */
    static native void enableLogoLoading(boolean logo);

    /*
     * 退出绘本
     */
    static native void bookQuit();

    /* 释放绘本数据 */
    static native void releaseBookData();


    /* 初始化绘本 */
    static native void initBook(final String bookPath, int nRendType);


    /*
     * Enable callback function when loading page :
     * callback to Deacon, get bookfile path and parsing file
     */
    static native void enablePageCallback();

    /*
     *  initResource: to init opengl resource, generally after re-init opengl
     */
    static native void initResource(int resolution_width, int resolution_height, float resolution_scale);

    /*  set resource resolution policy      */
    static native void setResolutionPolicy(String resolution_policy);

    /*
     * Determine the file is existent according to file path
     */
    static native boolean isFilePathExist(String path);

    /* 获取该页面是否为已加载状态 */
    static native boolean isPageReady();

    /*
     * 清除webview
     */
    static native void popWebView();

    /*
     * 设置Webview状态
     */
    static native void setWebViewVisible(boolean enable);
    
    //====================================================================
    //
    //对用户数据的在线功能
    //
    //====================================================================

    /*
     *  设置用户个人数据
     */
    static native void setUserDataInfomation(String userID);

    /*
     * 设置压缩包模式
     * @params : nZipType
     * 0: 绘本不为压缩包文件，直接采用引擎文件加密方式播放
     * 1: 绘本为压缩包文件，解压后直接使用解压路径
     */
    static native void setReadBookZipType(int nZipType);

    /* 
     * 解压接口
     * @param: 压缩包路径, 解压路径
     * @return: 0 - 成功 1 - 失败
     */
    static native int decompressFile(final String zipPath, final String targetPath);

    //====================================================================
    //
    //回调函数
    //
    //====================================================================
    /**
     * 是否可播放(播放教育点读的时候需要该接口)
     */
    static void isEducationEnable(boolean enable){
        // The log line is written even when no listener is registered, which keeps a trace of the
        // flag in logcat.
        Log.i("NativeCpp", "Education enable : " + enable);
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            // The flag is forwarded to onTipsEnable; the listener has no method named after
            // education.
            QuanoZoViewer.getBookViewerCallback().onTipsEnable(enable);
        }
    }
    
    /*
     * Educational mode button switch interface
     */
    static void onTipsShow(boolean isVisible){
        // Same pattern as above: log first, then forward only if a book listener exists, otherwise
        // the event is dropped.
        Log.i("NativeCpp", "onTipsShow : " + isVisible);
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            QuanoZoViewer.getBookViewerCallback().onTipsShow(isVisible);
        }
    }
    
    /*
     * Read mode to determine whether page ends
     */
    static void onPageEnd(int end){
        Log.i("NativeCpp", "onPageEnd: " + end);
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            // The int is passed through unchanged; nothing here interprets what its values mean.
            QuanoZoViewer.getBookViewerCallback().onPageEnd(end);
        }
    }

    /*
     *  Determine if reader is ready
     */
    static void isViewerReady(boolean enable){
        // Unlike the relays above, this one does not log, so a null listener drops the event
        // silently.
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            QuanoZoViewer.getBookViewerCallback().isViewerReady(enable);
        }
    }

    /*
     * 控制书刊浏览翻页按钮的显示
     */
    static void bookPageButtonVisible(boolean bVisible){
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            QuanoZoViewer.getBookViewerCallback().bookPageButtonVisible(bVisible);
        }
    }

    /*
     * 获取当前加载页面状态
     */
    static void onPageStateNotice( int currentPage,int pageState){
        // Both ints are forwarded in the same order: page index first, then its state code.
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            QuanoZoViewer.getBookViewerCallback().onPageStateNotice(currentPage, pageState);
        }
    }
    
    /*
     * 控制菜单按钮的显示和隐藏
     */
    static void onMenuShow(boolean bshow){
        // This relay works on the activity from QuanoZoViewer.getActivity() rather than a
        // listener.
        QuanoZoViewerActivity activity;
        // Returns at once when no viewer activity is available, so the HUD is left unchanged.
        if((activity = QuanoZoViewer.getActivity()) == null)
            return;
        if(bshow) {
            try {
                // Any exception, such as a NullPointerException when getHudView() returns null, is
                // caught and ignored, so the HUD simply keeps its old visibility.
                activity.getHudView().setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }
        else {
            try {
                // INVISIBLE hides the HUD but keeps its layout space, so hiding and showing again
                // does not reflow the screen as GONE would.
                activity.getHudView().setVisibility(View.INVISIBLE);
            } catch (Exception e) {
            }
        }
    }
    
    /*
     * The callback for auto page down. 
     */
    static void pageDownCallback(int currentPage){
        // Forwards to onAutoPageDown with the page number unchanged.
        if(QuanoZoViewer.getBookViewerCallback() != null)
            QuanoZoViewer.getBookViewerCallback().onAutoPageDown(currentPage);
    }
    
    // 获取试读结果
    static native boolean getTrialUpdateState();

    /*
     * The readPermission function response
     */
    static void onReadPermissionNotice( int readPermissionType,String data){
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            // Runs only when a listener exists. Because && short-circuits, the native
            // getTrialUpdateState() is queried only for type 12. When it returns false, sActivity
            // is set to null before the listener runs, so the listener already sees it cleared.
            if(readPermissionType == 12 && getTrialUpdateState() == false)
                Cocos2dxHelper.sActivity = null;

            // Every permission type, including 12, reaches the listener with its data string
            // unchanged.
            QuanoZoViewer.getBookViewerCallback().onViewerReadPermissionNotice(readPermissionType,data);
        }
    }

    /*
     * 接入 Https 访问
     */
    static native String onPostHttpsRequest(final String urlPath, final String postedData,final String useCert);

    /*
     * 用户相应StateCode
     */
    static void onStateCodeNotice(int stateCode){
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            QuanoZoViewer.getBookViewerCallback().onStateCodeNotice(stateCode);
        }
    }

    /* 更新阅读权限 */
    static native void updateReadPermission();

    /*
     * 通知客户端下载进度
     */
    static void onBookDownloadProgress( float progress ){
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            // The float progress is passed through as the engine supplied it; no clamping or
            // scaling happens here.
            QuanoZoViewer.getBookViewerCallback().onBookDownloadProgress(progress);
        }
    }

    /*
     * 通知客户端下载完成
     */

    static void onBookDownloadFinish(){
        if(QuanoZoViewer.getBookViewerCallback() != null) {
            // sActivity is cleared only when a listener is registered, and before
            // onBookDownloadFinish, so the listener runs with it already null.
            Cocos2dxHelper.sActivity = null;
            QuanoZoViewer.getBookViewerCallback().onBookDownloadFinish();
        }
    }

    /*  开始下载      */
    static native void startDownload();
    
    /*  中断下载      */
    static native void pauseDownload();
    
    /*  恢复下载      */
    static native void resumeDownload();
    
    /*  停止下载      */
    static native void stopDownload();


    /*
    * bookEndCallback：绘本浏览结束
    */
    static void bookEndCallback() {
        if(QuanoZoViewer.getBookViewerCallback() != null ) {
            // Forwards to onBookEnd with no arguments.
            QuanoZoViewer.getBookViewerCallback().onBookEnd();
        }
    }

    /*
   * bookMemoryOverflowCallback：绘本内存使用超上限
   */
    static void bookMemoryOverflowCallback() {
        if(QuanoZoViewer.getBookViewerCallback() != null ) {
            // Only reports the overflow to onMemoryOverflow; nothing here frees memory.
            QuanoZoViewer.getBookViewerCallback().onMemoryOverflow();
        }
    }

    /*
   * OCR模式结束回调
   */
    static void classEndCallback() {
        if(QuanoZoViewer.getBookViewerCallback() != null ) {
            // Forwards to onClassModeEnd; no mode state is changed on this side.
            QuanoZoViewer.getBookViewerCallback().onClassModeEnd();
        }
    }

    //====================================================================
    //
    //评测接口
    //
    //====================================================================

    //====================================================================
    // 融合评测
    // info:应用标识；  userid：当前用户；  paramMap：特征参数；
    static native void setEvaluatingParameter(long info, long userid, long taskid, String paramMap, boolean rtt, int per_offset, int evaType);

    //融合评测请求超时时间
    static native void setEvaluationTimeout(double timeout);

    //计算得分回调
    static void setVoiceEvaluationCallSuccess(String info){
        // Voice-scoring relays use their own listener, separate from the book listener, so
        // registering one does not enable the other.
        if(QuanoZoViewer.getXSVoiceEvaluationCallback() != null) {
            QuanoZoViewer.getXSVoiceEvaluationCallback().success(info);
        }
    }
    //计算失败回调
    static void setVoiceEvaluationCallFailure(int errcode, String errdoc){
        // The error code and its text go through together, unchanged.
        if(QuanoZoViewer.getXSVoiceEvaluationCallback() != null) {
            QuanoZoViewer.getXSVoiceEvaluationCallback().failure(errcode, errdoc);
        }
    }
    //录音音量等级改变回调
    static void setVoiceEvaluationCallVolumeChange(int volume){
        if(QuanoZoViewer.getXSVoiceEvaluationCallback() != null) {
            QuanoZoViewer.getXSVoiceEvaluationCallback().volumeChange(volume);
        }
    }
    // 录音评测状态回调
    static void setVoiceEvaluationCallState(int endRecord){
        if(QuanoZoViewer.getXSVoiceEvaluationCallback() != null) {
            // The int is forwarded as is to voiceEvaluationState.
            QuanoZoViewer.getXSVoiceEvaluationCallback().voiceEvaluationState(endRecord);
        }
    }

    static native void startVoiceEvaluation(String keyWord, int category);

    //====================================================================
    // OCR模式结果回调
    static void classModeResultCallback(String[] result){
        if(QuanoZoViewer.getBookViewerCallback() != null ) {
            // The array reference itself is handed on, so the listener receives the same array
            // object.
            QuanoZoViewer.getBookViewerCallback().onClassModeResult(result);
        }

    }

    // 英文ocr图层事件 设置指定页指定句的文本——解析
    static void subtitleSplit(int pageIndex, int sentenceNumber, Object[] subtitle, String url){
        if(QuanoZoViewer.getBookViewerCallback() != null)
        {
            // The subtitle is an untyped Object[] and is passed on without inspecting its
            // elements.
            QuanoZoViewer.getBookViewerCallback().onSubtitleSplit(pageIndex, sentenceNumber, subtitle, url);
        }
    }
    
    // 英文ocr图层事件——选定单个单词回调
    static void subtitleSelect(Object[] subtitle){
        if (QuanoZoViewer.getBookViewerCallback() != null) {
            // As with onSubtitleSplit, the Object[] reaches onSubtitleSelect untouched.
            QuanoZoViewer.getBookViewerCallback().onSubtitleSelect(subtitle);
        }
    }

    //ocr模式解析后在此刷新 显示控点及主播音色
    static void subtitleDeacon(String voiceurl){
        if(QuanoZoViewer.getBookViewerCallback() != null)
        {
            // Forwards the voice URL string to onSubtitleDeacon without checking it.
            QuanoZoViewer.getBookViewerCallback().onSubtitleDeacon(voiceurl);
        }
    }
    
    //控点渲染切入点
    static void controllDeaconPlay(){
        if(QuanoZoViewer.getBookViewerCallback() != null)
        {
            // Takes no arguments and forwards to onControllDeaconPlay.
            QuanoZoViewer.getBookViewerCallback().onControllDeaconPlay();
        }
    }

	/* getQuestionQuantity
      @return : 返回当前绘本所有题目总数
     */
    static native Object getQuestionQuantity();


    /* getExercisePages
      @return : 所有练习模式题页页码
     */
    static native Object getExercisePages();

    /* getPageTypeMap
      @return : 返回各页对应的类型
     */
    static native Object getPageTypeMap();


    /* getVoiceQuesionPages
  @return : 返回口语评测涉及到的页码
 */
    static native Object getVoiceQuesionPages();

    /* 播放背景音乐 */
    static native void playBackgroundMusic(String path);

	/* 设置音量 */
    static native void setVolume( int volume );


	/* 設定點讀開機logo */
    static native void setLaunchLogoPath(String path, float red, float green, float blue, float alpha);

	/* 設定點讀中心logo */
    static native void setLogoPath(String path);

	/* 設定畫筆路徑 */
    static native void setDrawFilePath(String path);


    /* 设置下载地址 */
    static native void setDownloadDomainUrl(String url);

    static native boolean isGLViewExist();

}
