/*
 * Static helpers for the reader SDK. They classify the screen as tall or normal and derive a
 * design resolution and scale from that, and they detect which layout a book on disk provides.
 * They also configure and start the QuanoZoViewer from a Bundle of launch parameters, compute the
 * signing-certificate MD5 fingerprint, and gate logging behind a debug flag. The device type is
 * computed once and cached in a static field, and the screen size and scale both read that cache.
 */
package com.quanozo.saassdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.quanozo.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

class ReaderUtils {
    /**
     * Null until getDeviceType first runs, then "Iphone2208" or "normal" for the rest of the
     * process.
     */
    private static String deviceType;
    /**
     * Design resolution with the long side first, derived once from the cached device type.
     */
    private static int[] screenSize;
    /**
     * Gates logDebug, logInfo and logError; it is off until setDebugEnabled(true).
     */
    private static boolean debugEnabled = false;

    private ReaderUtils() {
    }

    static String getDeviceType() {
        if (!TextUtils.isEmpty(deviceType)) {
            return deviceType;
        } else {
            Context app = SaasApp.getApplication();
            WindowManager wm = (WindowManager)app.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics on API 17+ reports the full physical display, including areas taken
            // by system bars, while getMetrics on older releases excludes them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealMetrics(metrics);
            } else {
                wm.getDefaultDisplay().getMetrics(metrics);
            }

            // screens longer than 16:9 are treated as the tall layout
            boolean isIphone2208 = Math.max(metrics.heightPixels, metrics.widthPixels) * 9 > Math.min(metrics.heightPixels, metrics.widthPixels) * 16;
            // Example: 2340x1080 gives 2340*9 = 21060 > 1080*16 = 17280, so the screen is tall. An
            // exact 1920x1080 gives 17280 on both sides, which is not greater, so it is normal.
            // The assignment fills the cache and returns it.
            return deviceType = isIphone2208 ? "Iphone2208" : "normal";
        }
    }

    static boolean isIphone2208() {
        // Called only to make sure the deviceType cache is filled before it is compared.
        getDeviceType();
        return TextUtils.equals(deviceType, "Iphone2208");
    }

    static int[] getScreenSize() {
        if (screenSize != null) {
            return screenSize;
        } else {
            getDeviceType();
            // Tall screens map to 2208x1242 and all others to 1334x750.
            if (TextUtils.equals(deviceType, "Iphone2208")) {
                screenSize = new int[]{2208, 1242};
            } else {
                screenSize = new int[]{1334, 750};
            }

            return screenSize;
        }
    }

    static float getDeviceScale() {
        getDeviceType();
        // Tall screens use a scale of 2 and all others use 1.
        return TextUtils.equals(deviceType, "Iphone2208") ? 2.0F : 1.0F;
    }

    static String getResolutionPolicy(float aspectRatio) {
        // Example: 2.0 gives FIXED_WIDTH, while 16/9 (about 1.78) and anything up to 1.8 gives
        // FIXED_HEIGHT.
        return aspectRatio > 1.8F ? "FIXED_WIDTH" : "FIXED_HEIGHT";
    }

    static float getDeviceMemorySize() {
        long memSize = MemoryUtils.getAvailableMemory();
        // Converts bytes to megabytes and keeps 90%: 2147483648 available bytes is 2048 MB, giving
        // 1843.2.
        return memSize * 0.9F / 1024.0F / 1024.0F;
    }

    /**
     * Looks for bookRoot/bookCode/Iphone2208/json.txt first and returns 2.0 if it exists.
     * Otherwise it returns 16/9 for an Iphone1334/json.txt, or 0 when neither layout exists.
     */
    static float getBookAspectRatio(String bookCode, File bookRoot) {
        File book = new File(bookRoot, bookCode);
        File iphone2208Dir = new File(book, "Iphone2208");
        File iphone2208Pd = new File(iphone2208Dir, "json.txt");
        if (iphone2208Pd.exists()) {
            return 2.0F;
        } else {
            File iphone1334Dir = new File(book, "Iphone1334");
            File iphone1334Pd = new File(iphone1334Dir, "json.txt");
            return iphone1334Pd.exists() ? 16.0F / 9.0F : 0.0F;
        }
    }

    /**
     * Pushes every launch parameter from the Bundle into the viewer, then starts it. initLib runs
     * first and initJNI runs only after the callback and user data are set. The final start is
     * posted to the network executor together with the device code, so this method returns before
     * the viewer actually starts.
     */
    static void startBookViewer(final Activity activity, BookViewerCallback callback, Bundle params) {
        QuanoZoViewer.initLib(activity);
        QuanoZoViewer.initResource(params.getInt("width"), params.getInt("height"), params.getFloat("aspectRatio"));
        QuanoZoViewer.setResolutionPolicy(params.getString("resolutionPolicy"));
        QuanoZoViewer.setDeviceMemorySize(params.getFloat("memorySize"));
        QuanoZoViewer.setBookPath(params.getString("bookPath"), params.getInt("page"));
        QuanoZoViewer.setServerMode(params.getInt("linkMode"));
        QuanoZoViewer.setBookViewerCallback(callback);
        QuanoZoViewer.setUserDataInfomation(params.getString("userInfo"));
        QuanoZoViewer.initJNI(activity, activity.getAssets());
        // bookPlayMode defaults to 0 when absent and is narrowed to a byte.
        QuanoZoViewer.setBookPlayMode((byte) params.getInt("bookPlayMode", 0));
        QuanoZoViewer.setSign(params.getString("sign"));
        String launchLogoPath = params.getString("launchLogoPath");
        EllaReaderApi.LaunchBackGroundColor launchBackGroundColor = (EllaReaderApi.LaunchBackGroundColor)params.getSerializable("launchBackGroundColor");
        // Four cases: a logo with a colour uses both, and a logo alone uses opaque white (all
        // channels 255). A colour alone is passed with an empty path, and with neither no launch
        // logo call is made.
        if (!TextUtils.isEmpty(launchLogoPath)) {
            if (launchBackGroundColor != null) {
                QuanoZoViewer.setLaunchLogoPath(launchLogoPath, launchBackGroundColor.red, launchBackGroundColor.green, launchBackGroundColor.blue, launchBackGroundColor.alpha);
            } else {
                QuanoZoViewer.setLaunchLogoPath(launchLogoPath, 255.0F, 255.0F, 255.0F, 255.0F);
            }
        } else if (launchBackGroundColor != null) {
            QuanoZoViewer.setLaunchLogoPath("", launchBackGroundColor.red, launchBackGroundColor.green, launchBackGroundColor.blue, launchBackGroundColor.alpha);
        }

        // Bundle.getByte yields 0 when the key is absent.
        QuanoZoViewer.setReadBookZipType(params.getByte("downloadZipMode"));
        String downloadUrl = params.getString("downloadDomainUrl");
        // The download domain is only overridden when a non-empty URL is given.
        if (!TextUtils.isEmpty(downloadUrl)) {
            QuanoZoViewer.setDownloadDomainUrl(downloadUrl);
        }

        // Drawings are stored in a "draw" directory under the book path.
        QuanoZoViewer.setDrawFilePath(params.getString("bookPath") + File.separator + "draw");
        AppExecutors.executeNetwork(() -> {
            String deviceCode = AndroidDeviceCode.getDeviceCode(activity);
            QuanoZoViewer.start(deviceCode);
        });
    }

    static void updateSign(String newSign) {
        // The new sign is stored before the read permission is refreshed, so the refresh sees it.
        QuanoZoViewer.setSign(newSign);
        QuanoZoViewer.updateReadPermission();
    }

    static void setBookViewerCallback(BookViewerCallback bookViewerCallback) {
        QuanoZoViewer.setBookViewerCallback(bookViewerCallback);
    }

    static void resetActivity() {
        // Clears the Cocos2dx static activity reference unless it is the reader's own
        // EllaReaderActivity.
        if (!(Cocos2dxHelper.sActivity instanceof EllaReaderActivity)) {
            Cocos2dxHelper.sActivity = null;
        }

    }

    static String parseMessage(String ellaResult) {
        try {
            // Returns the "message" field of a JSON result, or null for empty or unparsable input.
            // optString yields "" when the field is missing.
            return TextUtils.isEmpty(ellaResult) ? null : (new JSONObject(ellaResult)).optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getSignatureMd5() {
        byte[] cert;
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES; only the first signature is hashed.
            PackageInfo packageInfo = SaasApp.getApplication().getPackageManager().getPackageInfo(SaasApp.getApplication().getPackageName(), 64);
            cert = packageInfo.signatures[0].toByteArray();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(cert);
            StringBuilder hexDigest = new StringBuilder();

            for(int i = 0; i < digest.length; ++i) {
                // Masking with 255 turns the signed byte into 0..255. For example -1 becomes "FF",
                // and 10 becomes "A", which is padded to "0A".
                String hexStr = Integer.toHexString(digest[i] & 255).toUpperCase(Locale.US);
                if (hexStr.length() == 1) {
                    hexDigest.append("0");
                }

                hexDigest.append(hexStr);
                // Colons go between pairs only, giving output like "0A:FF:...", with no trailing
                // colon.
                if (i != digest.length - 1) {
                    hexDigest.append(":");
                }
            }

            return hexDigest.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Null is returned when the package lookup or the MD5 digest is unavailable.
        return null;
    }

    static int dpToPx(float dpValue) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int)(dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5F);
    }

    static void logDebug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }

    }

    static void logInfo(String tag, String message) {
        if (debugEnabled) {
            Log.i(tag, message);
        }

    }

    static void logError(String tag, String message) {
        if (debugEnabled) {
            Log.e(tag, message);
        }

    }

    static void setDebugEnabled(boolean isDebugEnabled) {
        debugEnabled = isDebugEnabled;
    }

    static String getReaderVersion() {
        Application ctx = SaasApp.getApplication();
        // The library is initialised before its version is read.
        QuanoZoViewer.initLib(ctx);
        return QuanoZoViewer.getVersion();
    }

    /**
     * Animator listener that sets target to GONE when the animation ends; target must be assigned
     * before then.
     */
    static class HideOnAnimationEnd extends AnimatorListenerAdapter {
        View target;

        public void onAnimationEnd(Animator animation) {
            this.target.setVisibility(View.GONE);
        }
    }
}
