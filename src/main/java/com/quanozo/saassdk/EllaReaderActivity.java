/*
 * Hosts the viewer screen and passes each lifecycle step, key and motion event to the shared
 * ReaderControl. While an instance is being saved, it copies the reader user, bundle, book code,
 * sign and play mode into the static SaveInstance holder and marks the bundle. When the system
 * recreates the screen and ReaderControl has no reader user, onCreate re-initialises the library
 * and restores from that holder if the GL view still exists. EllaReaderApi is told the reader is
 * open from onCreate until onDestroy.
 */
package com.quanozo.saassdk;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.quanozo.QuanoZoViewer;
import cn.quanozo.QuanoZoViewerActivity;

public class EllaReaderActivity extends QuanoZoViewerActivity {
    private ReaderControl control;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // True only when the bundle carries the flag written by onSaveInstanceState, that is, when
        // the system rebuilt this screen; a fresh launch has a null bundle.
        boolean isSystemCreate = false;
        if (savedInstanceState != null) {
            isSystemCreate = savedInstanceState.getBoolean("isSystemDestroy");
        }
        ReaderUtils.logInfo("EllaReaderActivity", "isSystemCreate->" + isSystemCreate);
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onCreate");

        // 获取当前的阅读使用者
        IEllaReaderUse iEllaReaderUse = ReaderControl.getInstance().getReaderUse();
        ReaderUtils.logInfo("EllaReaderActivity", "EllaReaderUser->" + (iEllaReaderUse == null ? "null" : iEllaReaderUse.toString()));
        if (isSystemCreate) {
            // While ReaderControl still holds a reader user, the saved copy is not used and is
            // just cleared.
            if (iEllaReaderUse == null) {
                QuanoZoViewer.initLib(this);

                ReaderUtils.logInfo("EllaReaderActivity", "-------reCreate------");
                ReaderUtils.logInfo("EllaReaderActivity", "isGLViewExist->" + QuanoZoViewer.isGLViewExist());
                ReaderUtils.logInfo("EllaReaderActivity", "iEllaReaderUse->" + SaveInstance.reader);
                ReaderUtils.logInfo("EllaReaderActivity", "param->" + SaveInstance.bundle);


                // Restoring only happens when the viewer's GL view still exists; the callback is
                // set again before restoreFromSaveInstance so that the restored reader reports to
                // ReaderControl.
                if (QuanoZoViewer.isGLViewExist()) {
                    ReaderUtils.setBookViewerCallback(ReaderControl.getInstance());
                    ReaderControl.getInstance().restoreFromSaveInstance();
                }
            }
            // Cleared on every system recreate, whether used or not, so stale data cannot be
            // restored on a later one.
            SaveInstance.clear();
        }
        control = ReaderControl.getInstance();
        // The activity is handed to the control before super.onCreate, so it is already set while
        // the base class's onCreate runs.
        control.setActivity(this);
        EllaReaderApi.getInstance().setInReader(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onStart");
        if (control != null) {
            control.startReader();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onResume");
        if (control != null) {
            control.resumeReader();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onPause");
        if (control != null) {
            control.pauseReader();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onStop");
        if (control != null) {
            control.stopReader();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so the flag is already off while the base class tears
        // down.
        EllaReaderApi.getInstance().setInReader(false);
        super.onDestroy();
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onDestroy");
        if (control != null) {
            control.destroyReader();
            // Dropping the reference makes the later event handlers fall back to returning false.
            control = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ReaderUtils.logInfo("EllaReaderActivity", "---EllaReaderActivity onSaveInstanceState");
        // SaveInstance fields are static, so they outlive this activity object but not the
        // process.
        if (outState != null) {
            outState.putBoolean("isSystemDestroy", true);
            SaveInstance.reader = ReaderControl.getInstance().getReaderUse();
            SaveInstance.bundle = ReaderControl.getInstance().getBundle();
            SaveInstance.bookCode = ReaderControl.getInstance().getBookCode();
            SaveInstance.sign = ReaderControl.getInstance().getSign();
            SaveInstance.bookPlayMode = ReaderControl.getInstance().getBookPlayMode();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            // Sticky immersive mode needs API 19, so older devices get the same flags without it,
            // and there the bars stay hidden only until the user touches the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        ReaderUtils.logInfo("EllaReaderActivity", "dispatchGenericMotionEvent: event=" + event.toString());
        if (control != null) {
            return control.dispatchGenericMotion(event);
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ReaderUtils.logInfo("EllaReaderActivity", "onKeyDown: keyCode=" + keyCode + ",event=" + event.toString());
        if (control != null) {
            return control.dispatchKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ReaderUtils.logInfo("EllaReaderActivity", "onKeyUp: keyCode=" + keyCode + ",event=" + event.toString());
        // Back is handled on key up. When the control is ready and the reader user allows it, the
        // book is ended and the key consumed; otherwise the key goes to dispatchKeyUp like any
        // other.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (control != null && control.isReady()
                    && control.getReaderUse() != null && control.getReaderUse().canExitWithKEYBACK()) {
                ReaderUtils.logInfo("EllaReaderActivity", "KEYCODE_BACK to exitReader");
                control.endBook();
                return true;
            }
        }
        if (control != null) {
            return control.dispatchKeyUp(keyCode, event);
        }
        return false;
    }

    /**
     * Static holder that carries state from a saved instance to its recreation; onCreate clears it
     * after each system recreate.
     */
    static class SaveInstance {
        static IEllaReaderUse reader;
        static Bundle bundle;
        static String bookCode;
        static String sign;
        static int bookPlayMode;

        static void clear() {
            reader = null;
            bundle = null;
            bookCode = null;
            sign = null;
            bookPlayMode = 0;
        }
    }
}
