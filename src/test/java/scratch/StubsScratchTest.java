package scratch;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Looper;

import bookcloud.BookCloud;
import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;
import cn.quanozo.ShadowAudioBlowNative;

import com.quanozo.saassdk.EllaReaderApi;
import com.quanozo.saassdk.IDecompressionListener;
import com.quanozo.saassdk.IDownloadListener;
import com.quanozo.saassdk.IRequestListener;
import com.quanozo.saassdk.ITranslateListener;
import com.quanozo.saassdk.TestHost;
import com.quanozo.saassdk.data.WordDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StubsScratchTest {

    static File cloud() throws Exception {
        return Files.createTempDirectory("cloud").toFile();
    }

    static void writeBook(File cloud, String code, int pages) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cloud, code + ".zip")))) {
            for (String f : new String[]{"json.txt", "index.json", "md5.json"}) {
                zip.putNextEntry(new ZipEntry("Iphone1334/" + f));
                zip.write("{}".getBytes());
            }
            for (int i = 1; i <= pages; i++) {
                zip.putNextEntry(new ZipEntry("Iphone1334/page/page" + i + "/page.json"));
                zip.write(("{\"type\":\"" + (i == 2 ? "exercise" : "read") + "\",\"questions\":" + (i == 2 ? 3 : 0) + ",\"voice\":" + (i == 2) + "}").getBytes());
                zip.putNextEntry(new ZipEntry("Iphone1334/page/page" + i + "/bg.png"));
                zip.write(new byte[20000]);
            }
        }
    }

    static Object nat(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName("cn.quanozo.NativeCpp").getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void downloadPaidThenPages() throws Exception {
        File cloud = cloud();
        writeBook(cloud, "B1", 3);
        EllaReaderApi api = TestHost.initReader(cloud);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        BookCloud.markPaid("B1");
        List<String> events = new ArrayList<>();
        api.startDownload(act, "B1", "{\"appKey\":\"t1\"}", new IDownloadListener() {
            public void onStart(String b) { events.add("start"); }
            public void onFinish(String b) { events.add("finish"); }
            public void onProgress(String b, float p) { events.add("p" + (int) p); }
            public void onError(String b, int c, String m) { events.add("err" + c + m); }
        });
        TestHost.await(() -> events.contains("finish") || events.stream().anyMatch(e -> e.startsWith("err")));
        System.out.println(events);
        assertTrue(events.contains("finish"));
        assertTrue(api.checkIsDownloaded("B1", 0));
        assertTrue(api.checkIsDownloaded("B1", 1));
        // pages via natives
        List<String> pg = new ArrayList<>();
        QuanoZoViewer.setBookViewerCallback((BookViewerCallback) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BookViewerCallback.class}, (p, m, a) -> {
                    pg.add(m.getName() + (a == null ? "" : java.util.Arrays.toString(a)));
                    return null;
                }));
        QuanoZoViewer.setBookPath(new File(api.getRootPath(), "B1").getPath(), 0);
        nat("enablePageCallback", new Class<?>[0]);
        assertEquals(3, QuanoZoViewer.getBookPages());
        QuanoZoViewer.pageDown();
        QuanoZoViewer.pageDown();
        assertTrue(QuanoZoViewer.isLastPage());
        QuanoZoViewer.pageDown();
        QuanoZoViewer.gotoPage(0);
        System.out.println(pg);
        System.out.println(QuanoZoViewer.getPageTypes() + " " + QuanoZoViewer.getQuestionQuantity() + " "
                + QuanoZoViewer.getExercisePages() + " " + QuanoZoViewer.getVoiceQuestionPage());
        assertTrue(pg.contains("onBookEnd"));
        System.out.println(api.getReaderVersion());
    }

    @Test
    public void unpaidAndMissing() throws Exception {
        File cloud = cloud();
        EllaReaderApi api = TestHost.initReader(cloud);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        IDownloadListener l = new IDownloadListener() {
            public void onFinish(String b) { events.add("finish"); }
            public void onError(String b, int c, String m) { events.add("err" + c + " " + m); }
        };
        api.startDownload(act, "B2", "{}", l);
        TestHost.await(() -> !events.isEmpty());
        BookCloud.markPaid("B2");
        TestHost.setUp();
        api.startDownload(act, "B2", "{}", l);
        TestHost.await(() -> events.size() > 1);
        System.out.println(events);
        assertEquals(0, ShadowAudioBlowNative.getBlowVolume(), 0);
    }

    @Test
    public void cloudCalls() throws Exception {
        File cloud = cloud();
        writeBook(cloud, "B3", 1);
        EllaReaderApi api = TestHost.initReader(cloud);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> ev = new ArrayList<>();
        IRequestListener rl = new IRequestListener() {
            public void onSuccess(String b) { ev.add("ok " + b); }
            public void onError(String b, String c, String m) { ev.add("err " + c + " " + m); }
        };
        String sign = "{\"appKey\":\"t1\",\"bookCode\":\"B3\"}";
        api.requestOrder(act, "B3", sign, rl);
        TestHost.await(() -> ev.size() == 1);
        BookCloud.markPaid("B3");
        api.requestOrder(act, "B3", sign, rl);
        TestHost.await(() -> ev.size() == 2);
        api.requestOrder(act, "B3", sign, rl);
        TestHost.await(() -> ev.size() == 3);
        api.translate(act, sign, "Apple", 0, new ITranslateListener() {
            public void onSuccess(WordDetails w) { ev.add("word " + w.word + " " + w.explains); }
            public void onError(String c, String m) { ev.add("werr " + c + " " + m); }
        });
        TestHost.await(() -> ev.size() == 4);
        api.translate(act, sign, "zzz", 0, new ITranslateListener() {
            public void onSuccess(WordDetails w) { ev.add("word " + w.word); }
            public void onError(String c, String m) { ev.add("werr " + c + " " + m); }
        });
        TestHost.await(() -> ev.size() == 5);
        System.out.println(ev);
        System.out.println(bookcloud.BookCloud.post("/rest/api/service/clouduser/alinlp/v1/chineseSegmentation",
                "{\"queryText\":\"小熊看书。The bear reads a book! 月亮很大\"}", ""));
        List<String> dz = new ArrayList<>();
        IDecompressionListener dl = new IDecompressionListener() {
            public void onSuccess(String k, String s, File out) { dz.add("ok " + out + " " + new File(out, "Iphone1334/page/page1").exists()); }
            public void onFail(String k, String m, int c) { dz.add("fail " + c); }
        };
        File zip = new File(cloud, "B3.zip");
        api.decompressionQuanoZo(act, zip.getPath(), "B3", dl);
        TestHost.await(() -> dz.size() == 1);
        File bad = new File(cloud, "bad.zip");
        Files.write(bad.toPath(), "nope".getBytes());
        api.decompressionQuanoZo(act, bad.getPath(), "B3", dl);
        TestHost.await(() -> dz.size() == 2);
        System.out.println(dz);
    }
}
