// Stand-in for org.quanozo.lib.Cocos2dxHelper of the Cocos2d-x engine's Java side (shipped with the
// viewer engine's native library, which can't be had here): the engine's current Activity and
// the end of the engine's process.
package org.quanozo.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    /**
     * Public in this stub and set directly. Cocos2d-x keeps it private and sets it in
     * init(activity).
     */
    public static Activity sActivity = null;

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * 结束引擎所在的进程
     */
    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
