/*
 * Static front end of the book viewer: most methods forward directly to NativeCpp, and the class
 * keeps no state of its own except two static callback references. The book and voice-evaluation
 * callbacks are stored here so that QuanoZoViewerActivity and other code can fetch them;
 * startVoiceEvaluation stores its callback before starting the native evaluation. Access to the
 * activity goes through Cocos2dxHelper: initJNI fills in the helper's static activity when it is
 * empty, and releaseReadPermissions clears it.
 */
package cn.quanozo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.util.HashMap;
import java.util.Map;

import org.quanozo.lib.Cocos2dxHelper;
import org.quanozo.lib.Cocos2dxWebView;

public final class QuanoZoViewer {

    //分辨率比率
    public static final String RESOLUTION_POLICY_WIDTH = "FIXED_WIDTH";
    public static final String RESOLUTION_POLICY_HEIGHT = "FIXED_HEIGHT";

    //播放模式
    public final static byte PLAY_MODE_READ = 0x00;
    public final static byte PLAY_MODE_AUTO_PLAY = 0x01;
    public final static byte PLAY_MODE_LISTEN = 0x02;
    public final static byte PLAY_MODE_EDUCATION = 0x03;
    public final static byte PLAY_MODE_LEARN = 0x04;
    public final static byte PLAY_MODE_CLASS = 0x05;

    //阅读类型
    public final static byte SUB_ZIP = 0x00;
    public final static byte ALL_ZIP = 0x01;


    //播放器的event 接口
    private static BookViewerCallback mBookViewerCallback;
    /**
     * Set by startVoiceEvaluation or by the setter, and replaced by each new evaluation.
     */
    private static XSVoiceEvaluationCallback mXSVoiceEvaluationCallback;
    //跟界面相关
    public static QuanoZoViewerActivity getActivity() {
        // Returns null both when there is no current activity and when the current activity is not
        // a QuanoZoViewerActivity.
        if (Cocos2dxHelper.getActivity() == null) {
            return null;
        }
        if (Cocos2dxHelper.getActivity() instanceof QuanoZoViewerActivity) {
            return (QuanoZoViewerActivity) Cocos2dxHelper.getActivity();
        } else {
            return null;
        }

    }

    public static BookViewerCallback getBookViewerCallback() {
        return mBookViewerCallback;
    }

    /**
     * Null is accepted; QuanoZoViewerActivity clears the callback this way when it ends, and each
     * of its uses checks for null first.
     */
    public static void setBookViewerCallback(BookViewerCallback mBookViewerCallback) {
        QuanoZoViewer.mBookViewerCallback = mBookViewerCallback;
    }

    public static void setXSVoiceEvaluationCallback(XSVoiceEvaluationCallback xsVoiceEvaluationCallback)
    {
        mXSVoiceEvaluationCallback = xsVoiceEvaluationCallback;
    }

    public static XSVoiceEvaluationCallback getXSVoiceEvaluationCallback()
    {
        return mXSVoiceEvaluationCallback;
    }

    //按 meta-data 中配置的库名加载 native 库
    public static void initLib(Context context) {
        try {
            // If the meta-data bundle or the key is missing, the resulting NullPointerException is
            // caught below and no library is loaded.
            String libName = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("android.app.quanozo.lib_name");
            System.loadLibrary(libName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //返回的回调
    public static void finishLib() {

        Cocos2dxHelper.terminateProcess();


    }

    //获取版本号
    public static String getVersion() {
        return NativeCpp.getVersion();
    }

    //获取json格式的版本号
    public static String getBookJsonVersion() {
        return NativeCpp.getBookJsonVersion();
    }

    //设置签名
    public static void setSign(String sign) {
        NativeCpp.setSign(sign);
    }

    //设置初始化资源
    public static void initResource(int width, int height, float aspectRatio) {
        NativeCpp.initResource(width, height, aspectRatio);
    }

    //设置测试模式和正式模式
    public static void setServerMode(int mode) {
        NativeCpp.setServerMode(mode);
    }

    //设置图片展示效果 宽 或者 高
    public static void setResolutionPolicy(String resolutionPolicy) {
        NativeCpp.setResolutionPolicy(resolutionPolicy);
    }

    //设置播放模式
    public static void setBookPlayMode(byte playMode) {
        NativeCpp.setBookPlayMode(playMode);
    }

    //获取播放模式
    public static byte getBookPlayMode() {
        // Narrows the native value to a byte, matching the PLAY_MODE_* codes 0 to 5.
        return (byte) (NativeCpp.getBookPlayMode());
    }

    //设置设备内存大小

    public static void setDeviceMemorySize(float appMemory) {
        NativeCpp.setDeviceMemorySize(appMemory);
    }




    //initJNI
    public static void initJNI(Context activity, AssetManager assetManager) {
        // Only the first activity is kept; if a non-Activity Context is passed while the helper's
        // activity is still unset, the cast throws ClassCastException.
        if (Cocos2dxHelper.sActivity == null) {
            Cocos2dxHelper.sActivity = (Activity) activity;
        }
        NativeCpp.initJNI(activity, assetManager);
    }

    //开始播放
    public static void start(String deviceCode) {
        NativeCpp.start(deviceCode);
    }

    public static void setBookPath(String bookPath, int startPage) {
        NativeCpp.initBook(bookPath, startPage);
    }

    public static void endBookViewer() {
        NativeCpp.bookQuit();
    }
    //释放相关书本数据
    public static void releaseBookData() {
        NativeCpp.releaseBookData();
    }

    // 暂停
    public static void pause(boolean touchEvent) {
        NativeCpp.pausePlay(touchEvent);
    }

    //默认的暂停
    public static void pause() {
        // Both no-argument forms, pause() and resume(), pass touchEvent as true.
        NativeCpp.pausePlay(true);
    }

    //设置当前页
    public static void gotoPage(int gotoPage) {
        NativeCpp.gotoPage(gotoPage);
    }


    //恢复播放
    public static void resume(boolean touchEvent) {
        NativeCpp.resumePlay(touchEvent);
    }

    //默认的恢复状态
    public static void resume() {
        NativeCpp.resumePlay(true);
    }

    //重新播放当前页
    public static void restartCurrentPage() {
        NativeCpp.restartCurrentPage();
    }
    //翻到下一页
    public static void pageDown() {
        NativeCpp.pageDown();
    }

    //翻到上一页的方法
    public static void pageUp() {
        NativeCpp.pageUp();
    }

    //返回当前页数
    public static int getCurrentPage() {
        return NativeCpp.getCurrentPage();
    }

    //返回总页码
    public static int getBookPages() {
        return NativeCpp.getBookPages();
    }

    //返回是否是最后一页
    public static boolean isLastPage() {
        return NativeCpp.isLastPage();
    }

    //返回是否菜单有效的
    public static boolean isMenuEnable() {
        // Menu availability is reported as native page readiness.
        return NativeCpp.isPageReady();
    }


    public static void popWebView() {
        NativeCpp.popWebView();
    }

    public static Cocos2dxWebView getWebView() {
        // getActivity is evaluated again for the second call, so both the check and the call read
        // the current Cocos2dx activity.
        if (getActivity() == null) {
            return null;
        } else {
            return getActivity().getWebView();
        }

    }

    public static void setWebViewVisible(boolean isVisible) {
        NativeCpp.setWebViewVisible(isVisible);
    }

    //Https POST请求
    public static String onPostHttpsRequest(String postUrl, String postJson, String paramAttrs) {
        return NativeCpp.onPostHttpsRequest(postUrl, postJson, paramAttrs);
    }

    //设置用户信息
    public static void setUserDataInfomation(String userData) {
        NativeCpp.setUserDataInfomation(userData);
    }

    //设置读书压缩包类型(SUB_ZIP/ALL_ZIP)
    public static void setReadBookZipType(byte zipType) {
        NativeCpp.setReadBookZipType(zipType);
    }

    //更新读书权限
    public static void updateReadPermission() {
        NativeCpp.updateReadPermission();
    }

    public enum XSOralType {
        /**
         * startVoiceEvaluation passes these codes, 1 to 16, to native code through getValue.
         */
        TypeWord(1), 						//单词评测
        TypeSentence(2),             //句子评测
        TypeParagraph(3),            //段落评测
        TypeChoose(4),               //选择题评测
        TypeEssayQuestion(5),        //问答题评测
        TypePicture(6),              //看图评测
        TypeChineseWord(7),            //word_cn
        TypeChineseSentence(8),        //sentence_cn
        TypeChinesePcha(9),            //pcha_cn
        TypeChinesePred(10),            //pred_cn
        TypeEnglishPcha(11),            //pcha_en
        TypeAlpha(12),                //alpha
        TypeRec(13),                //rec_cn,持续输出识别过程
        TypePcha(14),
        TypeRetell(15),                //转述型
        TypePche(16);                //pche_en


        private XSOralType(int value) {
            setValue(value);
        }

        private int value;

        public int getValue() {
            return value;
        }

        /**
         * Enum constants are shared, so a value set here changes the code sent by every later
         * evaluation that uses that type.
         */
        public void setValue(int value) {
            this.value = value;
        }
    }

    public static void startVoiceEvaluation(String keyWord, XSOralType category, XSVoiceEvaluationCallback xsEvaluationCallback) {
        // The callback is stored first so it is in place before native evaluation starts.
        setXSVoiceEvaluationCallback(xsEvaluationCallback);
        NativeCpp.startVoiceEvaluation(keyWord, category.getValue());
    }

    public static void setEvaluatingParameter(long sampleRate, long sampleBytes, long channel, String audioType, boolean openFeed, int precision, int typeThres) {
        NativeCpp.setEvaluatingParameter(sampleRate, sampleBytes, channel, audioType, openFeed, precision, typeThres);
    }

    public static void setEvaluationTimeout(double speechTimeOut) {
        NativeCpp.setEvaluationTimeout(speechTimeOut);
    }

    //返回每页的题目数量
    public static Map<Integer, Integer> getQuestionQuantity() {
        // The cast requires the native side to return a HashMap; any other map type throws
        // ClassCastException, and null passes through as null.
        return (HashMap<Integer, Integer>) NativeCpp.getQuestionQuantity();
    }

    //返回 {pageId:是否不是VQ }
    public static Map<Integer, Boolean> getExercisePages() {
        return (HashMap<Integer, Boolean>) NativeCpp.getExercisePages();
    }

    //返回 {pageId:是否是VQ}
    public static Map<Integer, Boolean> getVoiceQuestionPage() {
        return (HashMap<Integer, Boolean>) NativeCpp.getVoiceQuesionPages();
    }

    //返回{pageIndex:pageType}
    public static Map<Integer, String> getPageTypes() {
        return (HashMap<Integer, String>) NativeCpp.getPageTypeMap();
    }

    //播放背景音乐
    public static void playBackgroundMusic(String musicPath) {
        NativeCpp.playBackgroundMusic(musicPath);
    }

    //设置音量
    public static void setVolume(int volumeSize) {
        NativeCpp.setVolume(volumeSize);
    }

    //设置绘本的code码
    public static void setBookCode(String bookCode)
    {
        NativeCpp.setBookCode(bookCode);
    }

    //通过给定的路径 设置欢迎界面的图片
    public static void setLaunchLogoPath(String logoPath,float red, float green, float blue, float alpha)
    {
        NativeCpp.setLaunchLogoPath(logoPath,red,green,blue,alpha);
    }

    //设置出版社logo的路径
    public static void setLogoPath(String logoPath)
    {
        NativeCpp.setLogoPath(logoPath);
    }

//开始下载
    public static void startDownload()
    {
        NativeCpp.startDownload();
    }

//暂停下载
    public static void pauseDownload()
    {
        NativeCpp.pauseDownload();
    }
//恢复下载的方法
    public static void resumeDownload()
    {
        NativeCpp.resumeDownload();
    }
//停止下载
    public static void stopDownload()
    {
        NativeCpp.stopDownload();
    }

    //释放读书权限的类
    public static void releaseReadPermissions()
    {
        // Clearing the helper's activity lets the next initJNI store a new one.
        Cocos2dxHelper.sActivity = null;
        NativeCpp.releaseReadPermissions();
    }

    //解压文件
    public static int decompressFile(String filePath, String bookCode)
    {
        return NativeCpp.decompressFile(filePath, bookCode);
    }

    public static boolean isGLViewExist() {
        return NativeCpp.isGLViewExist();
    }

//设置绘制文件路径
    public static void setDrawFilePath(String filePath) {
        NativeCpp.setDrawFilePath(filePath);
    }

//设置下载域名
    public static void setDownloadDomainUrl(String url)
    {
        NativeCpp.setDownloadDomainUrl(url);
    }
}
