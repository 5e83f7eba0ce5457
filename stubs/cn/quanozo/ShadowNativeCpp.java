// Stand-in for the viewer engine's native library (libquanozo, which can't be had here): a
// Robolectric shadow of the `native` methods of cn.quanozo.NativeCpp. A plain engine: it keeps
// what it is told, takes page counts and page maps from the book's own files, asks the book cloud
// replacement (bookcloud.BookCloud) for the read permission and for onPostHttpsRequest, fetches
// books from the download domain, and calls NativeCpp's callbacks where the engine would.
// The book package layout and what a test must send are in BookCloud's top comment.
//
// Page indexes are 0-based: page i is the folder page/page(i+1) of the book's layout folder
// (<bookPath>/Iphone1334, else <bookPath>/Iphone2208).
// The engine's callbacks run on the thread of the call that causes them (start: the caller's
// background thread; the download: its own thread; pages: the caller's thread).
// Natives not shadowed here are the settings nothing reads back (sign, volume, logos, resolution,
// memory size, ...): Robolectric makes them no-ops in the instrumented package.
package cn.quanozo;

import android.text.TextUtils;

import bookcloud.BookCloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "cn.quanozo.NativeCpp", isInAndroidSdk = false)
public class ShadowNativeCpp {
    private static final String ENGINE_VERSION = "3.5.0";

    // 告知引擎的设置
    private static String bookPath;
    private static String bookCode;
    private static String downloadDomainUrl;
    private static int playMode;

    // 引擎状态
    private static int startPage;
    private static int currentPage;
    private static int pages;
    private static boolean pageReady;
    private static Boolean readPermission;
    private static boolean trialUpdateState;
    private static volatile boolean downloadStopped;

    /**
     * Forgets all the engine was told and the book cloud's paid marks and orders. Robolectric keeps
     * static state between the tests of one sandbox and calls no resetter of a shadow listed in
     * robolectric.properties: tests call this before each test (TestHost.setUp).
     */
    public static void reset() {
        bookPath = bookCode = downloadDomainUrl = null;
        playMode = startPage = currentPage = pages = 0;
        pageReady = trialUpdateState = false;
        readPermission = null;
        downloadStopped = true;
        BookCloud.reset();
    }

    @Implementation
    protected static String getVersion() {
        return ENGINE_VERSION;
    }

    @Implementation
    protected static void setBookPlayMode(int mode) {
        playMode = mode;
    }

    @Implementation
    protected static int getBookPlayMode() {
        return playMode;
    }

    /**
     * 引擎启动: 向书云询问 initBook 所定绘本的阅读权限, 11 可读, 12 不可读
     */
    @Implementation
    protected static void start(String deviceCode) {
        String answer = BookCloud.readPermission(bookCode);
        boolean granted = permissionOf(answer);
        readPermission = granted;
        NativeCpp.onReadPermissionNotice(granted ? 11 : 12, answer);
    }

    /**
     * 更新阅读权限: 重新询问书云, 结果有变时通知
     */
    @Implementation
    protected static void updateReadPermission() {
        if (readPermission == null) {
            return;
        }
        String answer = BookCloud.readPermission(bookCode);
        boolean granted = permissionOf(answer);
        if (granted != readPermission) {
            readPermission = granted;
            NativeCpp.onReadPermissionNotice(granted ? 11 : 12, answer);
        }
    }

    private static boolean permissionOf(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            JSONObject data = json.optJSONObject("data");
            trialUpdateState = data != null && data.optBoolean("trial");
            return "1".equals(json.optString("status"));
        } catch (JSONException e) {
            trialUpdateState = false;
            return false;
        }
    }

    @Implementation
    protected static boolean getTrialUpdateState() {
        return trialUpdateState;
    }

    @Implementation
    protected static void releaseReadPermissions() {
        readPermission = null;
        trialUpdateState = false;
    }

    //==================== 绘本与翻页 ====================

    /**
     * 初始化绘本: 书码取绘本目录名, 当前页为起始页
     */
    @Implementation
    protected static void initBook(String path, int nRendType) {
        bookPath = path;
        bookCode = path == null ? null : new File(path).getName();
        startPage = nRendType;
        currentPage = nRendType;
        pages = 0;
        pageReady = false;
    }

    /**
     * 界面恢复时调用: 有阅读权限 (11) 且绘本未加载时加载 (数页), 通知 isViewerReady 与当前页;
     * 已加载、被拒绝或未询问 (已释放) 则不通知
     */
    @Implementation
    protected static void enablePageCallback() {
        if (pageReady || bookPath == null || !Boolean.TRUE.equals(readPermission)) {
            return;
        }
        pages = countPages();
        if (pages == 0) {
            NativeCpp.isViewerReady(false);
            return;
        }
        currentPage = Math.max(0, Math.min(startPage, pages - 1));
        pageReady = true;
        NativeCpp.isViewerReady(true);
        NativeCpp.onPageStateNotice(currentPage, BookViewerCallback.PAGE_INIT);
    }

    @Implementation
    protected static void pageDown() {
        if (!pageReady) {
            return;
        }
        if (currentPage < pages - 1) {
            NativeCpp.onPageStateNotice(++currentPage, BookViewerCallback.PAGE_INIT);
        } else {
            NativeCpp.bookEndCallback();
        }
    }

    @Implementation
    protected static void pageUp() {
        if (pageReady && currentPage > 0) {
            NativeCpp.onPageStateNotice(--currentPage, BookViewerCallback.PAGE_INIT);
        }
    }

    @Implementation
    protected static void restartCurrentPage() {
        if (pageReady) {
            NativeCpp.onPageStateNotice(currentPage, BookViewerCallback.PAGE_INIT);
        }
    }

    @Implementation
    protected static void gotoPage(int index) {
        if (pageReady && index >= 0 && index < pages) {
            currentPage = index;
            NativeCpp.onPageStateNotice(currentPage, BookViewerCallback.PAGE_INIT);
        }
    }

    @Implementation
    protected static int getCurrentPage() {
        return currentPage;
    }

    @Implementation
    protected static boolean isLastPage() {
        return pageReady && currentPage == pages - 1;
    }

    /**
     * 绘本总页数: 已加载绘本的版式目录下 page/pageN 文件夹的个数; 未加载时 0
     */
    @Implementation
    protected static int getBookPages() {
        return pageReady ? pages : 0;
    }

    @Implementation
    protected static boolean isPageReady() {
        return pageReady;
    }

    @Implementation
    protected static boolean isGLViewExist() {
        return pageReady;
    }

    /**
     * 退出绘本: 结束阅读界面
     */
    @Implementation
    protected static void bookQuit() {
        pageReady = false;
        QuanoZoViewerActivity activity = QuanoZoViewer.getActivity();
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }

    @Implementation
    protected static void releaseBookData() {
        pageReady = false;
        pages = 0;
        currentPage = 0;
    }

    //==================== 页面类型 (取自各页的 page.json) ====================

    @Implementation
    protected static Object getQuestionQuantity() {
        HashMap<Integer, Integer> map = new HashMap<>();
        for (int i = 0, n = countPages(); i < n; i++) {
            int questions = pageInfo(i).optInt("questions");
            if (questions > 0) {
                map.put(i, questions);
            }
        }
        return map;
    }

    @Implementation
    protected static Object getExercisePages() {
        HashMap<Integer, Boolean> map = new HashMap<>();
        for (int i = 0, n = countPages(); i < n; i++) {
            JSONObject info = pageInfo(i);
            if (info.optInt("questions") > 0) {
                map.put(i, !info.optBoolean("voice"));
            }
        }
        return map;
    }

    @Implementation
    protected static Object getVoiceQuesionPages() {
        HashMap<Integer, Boolean> map = new HashMap<>();
        for (int i = 0, n = countPages(); i < n; i++) {
            if (pageInfo(i).optBoolean("voice")) {
                map.put(i, true);
            }
        }
        return map;
    }

    @Implementation
    protected static Object getPageTypeMap() {
        HashMap<Integer, String> map = new HashMap<>();
        for (int i = 0, n = countPages(); i < n; i++) {
            map.put(i, pageInfo(i).optString("type", "read"));
        }
        return map;
    }

    private static File layoutDir() {
        if (bookPath == null) {
            return null;
        }
        File dir = new File(bookPath, "Iphone1334");
        return dir.exists() ? dir : new File(bookPath, "Iphone2208");
    }

    private static int countPages() {
        File dir = layoutDir();
        int n = 0;
        while (dir != null && new File(dir, "page" + File.separator + "page" + (n + 1)).isDirectory()) {
            n++;
        }
        return n;
    }

    private static JSONObject pageInfo(int index) {
        File file = new File(layoutDir(), "page" + File.separator + "page" + (index + 1) + File.separator + "page.json");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    //==================== 网络 ====================

    @Implementation
    protected static void setDownloadDomainUrl(String url) {
        downloadDomainUrl = url;
    }

    @Implementation
    protected static String onPostHttpsRequest(String urlPath, String postedData, String useCert) {
        return BookCloud.post(urlPath, postedData, useCert);
    }

    /**
     * 下载 <downloadDomainUrl>/<bookCode>.zip 到绘本目录并解压; 没有地址或文件时 onStateCodeNotice(8)
     */
    @Implementation
    protected static void startDownload() {
        final String code = bookCode;
        final String path = bookPath;
        final String domain = downloadDomainUrl;
        downloadStopped = false;
        new Thread(() -> download(domain, code, path), "book-download-" + code).start();
    }

    @Implementation
    protected static void stopDownload() {
        downloadStopped = true;
    }

    private static void download(String domain, String code, String path) {
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(code) || path == null) {
            NativeCpp.onStateCodeNotice(8);
            return;
        }
        File bookDir = new File(path);
        File zip = new File(bookDir, code + ".zip");
        try {
            URL url = bookUrl(domain, code);
            URLConnection connection = url.openConnection();
            long total = connection.getContentLengthLong();
            bookDir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1 && !downloadStopped) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        NativeCpp.onBookDownloadProgress(done * 100f / total);
                    }
                }
            }
            if (downloadStopped) {
                return;
            }
            if (unzip(zip, bookDir) == 0) {
                NativeCpp.onBookDownloadFinish();
            } else {
                NativeCpp.onStateCodeNotice(8);
            }
        } catch (IOException e) {
            NativeCpp.onStateCodeNotice(8);
        } finally {
            zip.delete();
        }
    }

    // 域名为 URL (file:, http://127.0.0.1...) 或本机目录
    private static URL bookUrl(String domain, String code) throws IOException {
        String base = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
        if (!base.contains(":")) {
            return new File(base, code + ".zip").toURI().toURL();
        }
        return new URL(base + "/" + code + ".zip");
    }

    //==================== 解压 ====================

    /**
     * 解压到压缩包去掉扩展名的路径; 0 成功, 1 失败 (key 为书包的名称, 普通 zip 不用它)
     */
    @Implementation
    protected static int decompressFile(String zipPath, String targetPath) {
        int dot = zipPath == null ? -1 : zipPath.lastIndexOf('.');
        if (dot < 0) {
            return 1;
        }
        return unzip(new File(zipPath), new File(zipPath.substring(0, dot)));
    }

    private static int unzip(File zip, File dest) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    os.write(in.readAllBytes());
                }
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    //==================== 评测 ====================

    // 融合评测: 引擎把参数交给 AudioRecrodEngine
    @Implementation
    protected static void setEvaluatingParameter(long info, long userid, long taskid, String paramMap, boolean rtt, int per_offset, int evaType) {
        AudioRecrodEngine.setEvaluatingParameter(info, userid, taskid, paramMap, rtt, per_offset, evaType);
    }

    @Implementation
    protected static void setEvaluationTimeout(double timeout) {
        AudioRecrodEngine.setEvaluationTimeout(timeout);
    }

    // 开始评测: 参考文本与评测类型 (QuanoZoViewer.XSOralType 的值) 交给 AudioRecrodEngine;
    // 结果经 XSNativeVoiceEvaluation 回到 NativeCpp 的 setVoiceEvaluationCall* 回调
    @Implementation
    protected static void startVoiceEvaluation(String keyWord, int category) {
        AudioRecrodEngine.xsVoiceEvaluation(keyWord, category);
    }
}
