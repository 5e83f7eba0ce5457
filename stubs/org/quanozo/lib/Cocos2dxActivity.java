// Stand-in for org.quanozo.lib.Cocos2dxActivity, the Activity of the Cocos2d-x engine's Java side
// (shipped with the viewer engine's native library, which can't be had here). It keeps only what
// QuanoZoViewerActivity and QuanoZoViewer use: the frame layout made the content view, init(),
// setKeepScreenOn, getWebView, and it becomes Cocos2dxHelper.sActivity when created.
package org.quanozo.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    protected FrameLayout mFrameLayout = null;
    private Cocos2dxWebView mWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sActivity = this;
        init();
    }

    /**
     * 建立引擎的界面: 以 mFrameLayout 为内容视图
     */
    public void init() {
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }

    public void setKeepScreenOn(boolean value) {
        if (value) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 引擎的网页视图, 首次取用时加到 mFrameLayout 上
     */
    public Cocos2dxWebView getWebView() {
        if (mWebView == null && mFrameLayout != null) {
            mWebView = new Cocos2dxWebView(this);
            mFrameLayout.addView(mWebView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return mWebView;
    }
}
