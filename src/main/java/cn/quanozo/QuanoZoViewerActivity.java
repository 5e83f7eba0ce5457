/*
 * Hosts the book viewer screen on top of Cocos2dxActivity and reports its lifecycle to the
 * registered BookViewerCallback. Pause, resume and state-saving events become NOTICE_PAUSE,
 * NOTICE_RESUME and NOTICE_SAVE_INSTANCE. The end of the activity produces a single
 * NOTICE_END_SUCCESS through destroyData, after which the callback is unregistered. onCreate asks
 * the callback for an optional HUD view, and onResume re-enables native page callbacks.
 */
package cn.quanozo;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import org.quanozo.lib.Cocos2dxActivity;

public class QuanoZoViewerActivity extends Cocos2dxActivity{

    private View mHudView = null;
    /**
     * Guards destroyData so that it runs once, even though onPause (when finishing) and onDestroy
     * both call it.
     */
    private boolean isDestroy = false;

    private void destroyData(){
        if(isDestroy){
            return;
        }
        Log.i("QuanoZoViewerActivity","destroyData() ");
         isDestroy = true;
        mHudView = null;
        if (QuanoZoViewer.getBookViewerCallback() != null) {
            QuanoZoViewer.getBookViewerCallback().onViewerNotice(BookViewerCallback.NOTICE_END_SUCCESS);
            // Once the callback is unregistered, later lifecycle methods find no callback and send
            // no further notices.
            QuanoZoViewer.setBookViewerCallback(null);
        }
    }

    public View getHudView() {
        return mHudView;
    }

    @Override
    public void init() {
        super.init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Hardware acceleration is requested only on API 21 and later.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setKeepScreenOn(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 允许内容延伸到刘海区域
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isDestroy = false;
        super.onCreate(savedInstanceState);
        Log.i("QuanoZoViewerActivity","onCreate: ");
        if (QuanoZoViewer.getBookViewerCallback() != null) {
            // The callback builds the HUD view from the frame layout that the base class provides;
            // with no callback registered, mHudView stays null.
            mHudView = QuanoZoViewer.getBookViewerCallback().getHudView(mFrameLayout);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("QuanoZoViewerActivity","onNewIntent: ");
    }



    @Override
    protected void onStart() {
        super.onStart();
        Log.i("QuanoZoViewerActivity","onStart: ");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("QuanoZoViewerActivity","onStop: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("QuanoZoViewerActivity","onPause: ");
        if (QuanoZoViewer.getBookViewerCallback() != null) {
            QuanoZoViewer.getBookViewerCallback().onViewerNotice(BookViewerCallback.NOTICE_PAUSE);
        }
        // When the activity is finishing, cleanup runs here rather than waiting for onDestroy, so
        // the end notice arrives right after the pause notice.
        if(isFinishing()){
            Log.i("QuanoZoViewerActivity","onPause: destroyData");
            destroyData();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("QuanoZoViewerActivity","onResume: ");
        if (QuanoZoViewer.getBookViewerCallback() != null) {
            QuanoZoViewer.getBookViewerCallback().onViewerNotice(BookViewerCallback.NOTICE_RESUME);
        }
        // Runs on every resume, not only the first.
        NativeCpp.enablePageCallback();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("QuanoZoViewerActivity","onSaveInstanceState: ");
        if (QuanoZoViewer.getBookViewerCallback() != null) {
            QuanoZoViewer.getBookViewerCallback().onViewerNotice(BookViewerCallback.NOTICE_SAVE_INSTANCE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("QuanoZoViewerActivity","onDestroy: ");
        destroyData();
    }
}
