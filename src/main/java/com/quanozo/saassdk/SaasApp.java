/*
 * Holds the Application the SDK works with and resolves it lazily. The lookup tries the stored
 * value, then reflection on ActivityThread, then the EllaReaderApi instance, and throws when all
 * of them fail. It also finds the current process name from /proc cmdline, then ActivityManager,
 * then LoadedApk reflection. The last two of those call getApplication, so a name lookup can
 * trigger application resolution.
 */
package com.quanozo.saassdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class SaasApp {
    /**
     * Process-wide reference, set through setApplication or filled lazily by getApplication.
     */
    private static Application application;

    /**
     * Sets the application used by the SDK.
     *
     * @param app application
     */
    public static void setApplication(Application app) {
        // A null argument is ignored and only logged when debug logging is on, so any earlier
        // value is kept.
        if (app == null) {
            ReaderUtils.logError("Utils", "app is null.");
            return;
        }
        // Both branches store app, so any non-null argument replaces the stored value.
        if (application == null) {
            application = app;
        } else if (!application.equals(app)) {
            application = app;
        }
    }


    /**
     * Return the context of Application object.
     *
     * @return the context of Application object
     */
    public static Application getApplication() {
        if (application != null) return application;
        // The reflected value passes through setApplication, so a null result leaves the field
        // unset.
        setApplication(getApplicationViaReflection());
        if (application != null) {
            // By this point application is set, so the getProcessName call, which may call
            // getApplication, returns at once rather than recursing.
            ReaderUtils.logInfo("Utils", getProcessName() + " reflect app success.");
            return application;
        }

        try {
            // Catching Throwable also covers a context that is not an Application and a failure to
            // get the API instance.
            application = (Application) EllaReaderApi.getInstance().getApplicationContext();
        } catch (Throwable e) {
            ReaderUtils.logError("Utils", getProcessName() + "EllaReaderApi not init");
        }

        if (application != null) return application;
        // Reached only when the stored value, reflection and the API instance all fail.
        throw new NullPointerException("init Application app fail");
    }

    private static Application getApplicationViaReflection() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = getActivityThread();
            Object app = activityThread.getMethod("getApplication").invoke(thread);
            if (app == null) return null;
            return (Application) app;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The static field is tried first, and the static currentActivityThread method is tried only
     * if that yields null.
     */
    private static Object getActivityThread() {
        Object activityThread = getActivityThreadFromField();
        return activityThread != null ? activityThread : getActivityThreadFromMethod();
    }

    private static Object getActivityThreadFromField() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Field sCurrentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            sCurrentActivityThreadField.setAccessible(true);
            // sCurrentActivityThread is static, so it is read with a null receiver.
            return sCurrentActivityThreadField.get(null);
        } catch (Exception e) {
            ReaderUtils.logError("UtilsActivityLifecycle", "getActivityThreadInActivityThreadStaticField: " + e.getMessage());
        }
        return null;
    }

    private static Object getActivityThreadFromMethod() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            return activityThreadClass.getMethod("currentActivityThread").invoke(null);
        } catch (Exception e) {
            ReaderUtils.logError("UtilsActivityLifecycle", "getActivityThreadInActivityThreadStaticMethod: " + e.getMessage());
        }
        return null;
    }

    /**
     * Each source returns "" on failure, so an empty result falls through to the next source. The
     * last one returns "" if it also fails.
     */
    public static String getProcessName() {
        String processName = getProcessNameFromCmdline();
        if (!TextUtils.isEmpty(processName))
            return processName;
        processName = getProcessNameFromActivityManager();
        if (!TextUtils.isEmpty(processName))
            return processName;
        return getProcessNameFromLoadedApk();
    }

    private static String getProcessNameFromCmdline() {
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            // /proc cmdline pads the name with NUL bytes; trim strips them because it removes all
            // characters up to U+0020.
            String processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String getProcessNameFromActivityManager() {
        try {
            // Any failure here, including getApplication throwing, is caught and turned into "".
            ActivityManager am = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return "";

            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
            if (processInfoList != null && processInfoList.size() != 0) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo aProcessInfoList : processInfoList) {
                    // Picks the running-process entry whose pid equals this process and whose name
                    // is non-null.
                    if (aProcessInfoList.pid == pid && aProcessInfoList.processName != null) {
                        return aProcessInfoList.processName;
                    }
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String getProcessNameFromLoadedApk() {
        String processName = "";
        try {
            Application app = getApplication();
            // Follows Application.mLoadedApk, then its mActivityThread, then calls getProcessName
            // on it. Any failure along the chain leaves the result "".
            Field loadedApkField = app.getClass().getField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(app);
            Field activityThreadField = loadedApk.getClass().getDeclaredField("mActivityThread");
            activityThreadField.setAccessible(true);
            Object activityThread = activityThreadField.get(loadedApk);
            processName = (String) activityThread.getClass().getDeclaredMethod("getProcessName")
                    .invoke(activityThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }
}
