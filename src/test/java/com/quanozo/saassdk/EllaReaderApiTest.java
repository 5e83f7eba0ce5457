/*
 * Tests EllaReaderApi under Robolectric from a host's side: init and root path, the stored device
 * id, versions, debug logging, screen-shape detection, the downloaded-book check, downloads,
 * decompression, ordering, translation and reopening the reader. Before every test, setUp gets the
 * api from TestHost.initReader over the test's temporary folder and builds a started Activity to
 * serve as context. Listener callbacks become strings in the shared events list. Tests wait for
 * the string they expect, then assert on the order and content of the list. Paid state in the
 * cloud is set with BookCloud.markPaid before any call that needs it.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import bookcloud.BookCloud;

import com.sun.net.httpserver.HttpServer;

import com.quanozo.saassdk.data.BookInfo;
import com.quanozo.saassdk.data.WordDetails;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EllaReaderApiTest {
    /**
     * Sign JSON passed to the download, order, translate and reader calls; its bookCode matches
     * B1, the book most tests use.
     */
    private static final String SIGN = "{\"appKey\":\"t-placeholder\",\"bookCode\":\"B1\"}";

    /**
     * JUnit makes a new folder for every test and deletes it afterwards; it is the cloud root
     * given to TestHost.initReader and the place for packages kept outside the SDK root.
     */
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    /**
     * A copy-on-write list, because listener callbacks can be added from threads other than the
     * test thread while the test is reading the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private EllaReaderApi api;
    private Activity activity;

    /** The host's download listener: every call becomes an event. */
    private final IDownloadListener download = new IDownloadListener() {
        @Override
        public void onStart(String book) {
            events.add("start " + book);
        }

        @Override
        public void onFinish(String book) {
            events.add("finish " + book);
        }

        @Override
        public void onProgress(String book, float progress) {
            events.add("progress " + progress);
        }

        @Override
        public void onError(String book, int code, String msg) {
            events.add("error " + book + " " + code + " " + msg);
        }
    };

    @Before
    public void setUp() {
        api = TestHost.initReader(cloud.getRoot());
        // setup() takes the Activity through create, start and resume, so it can act as the
        // context for calls that need an Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Folder named by the book code under the api's root path, where the SDK puts a downloaded
     * book.
     */
    private File book(String code) {
        return new File(api.getRootPath(), code);
    }

    /**
     * Matches on prefix, so a test can wait for "error" or "finish" without knowing the whole
     * message.
     */
    private void awaitEvent(String prefix) {
        TestHost.await(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    @Test
    public void initKeepsTheApplicationAndMakesTheRootPath() {
        // A null context is refused before any root path is made.
        assertThrows(IllegalArgumentException.class, () -> api.init(null));
        File root = new File(cloud.getRoot(), "books/root");
        // setRootPath returns the api, so init can be chained; neither books nor root exists yet,
        // so the assertion shows that init creates missing parent folders.
        api.setRootPath(root.getPath()).init(activity);
        assertTrue(root.isDirectory());
        // The api keeps the Activity's Application, not the Activity it was given.
        assertSame(activity.getApplication(), api.getApplicationContext());
    }

    @Test
    public void deviceIdIsStableAndStoredEncrypted() {
        Application app = RuntimeEnvironment.getApplication();
        String id = api.getDeviceId(app);
        assertFalse(id.isEmpty());
        // The same id comes back whether it is asked for through the Application or through the
        // Activity.
        assertEquals(id, api.getDeviceId(activity));
        SharedPreferences sp = app.getSharedPreferences("ellaSdkSP", 0);
        // getString falls back to the id itself, so this fails if the entry is missing and also
        // fails if the id is stored as plain text.
        assertNotEquals(id, sp.getString("ellaDeviceId", id));

        // a stored value that no longer decrypts gives a new id, kept from then on
        sp.edit().putString("ellaDeviceId", "not encrypted").commit();
        // A stored value that cannot be read does not make getDeviceId throw.
        String next = api.getDeviceId(app);
        assertFalse(next.isEmpty());
        assertEquals(next, api.getDeviceId(app));
    }

    @Test
    public void versions() {
        assertEquals("2.2.3", api.getSdkVersion());
        // Two or more dot-separated numbers, e.g. "1.2" and "3.0.1" match, "1" does not.
        assertTrue(api.getReaderVersion().matches("\\d+(\\.\\d+)+"));
    }

    @Test
    public void debugLogsOnlyWhenEnabled() {
        // isDebug is static, so it stays on for later calls until this test turns it off again.
        EllaReaderApi.isDebug(true);
        api.startDownload(activity, "", SIGN, download);
        TestHost.await(() -> !events.isEmpty());
        // The book code is empty, which leaves two spaces before code 1023; the listener message
        // and the logged message are worded differently.
        assertEquals("error  1023 bookCode and sign should not be null", events.get(0));
        assertTrue(ShadowLog.getLogsForTag("EllaReaderApi").stream()
                .anyMatch(l -> l.msg.equals("bookCode, sign should not be null")));

        EllaReaderApi.isDebug(false);
        ShadowLog.clear();
        // Fails the same way on the empty sign, so the test waits for a second event; with debug
        // off nothing is logged under the tag.
        api.startDownload(activity, "B1", "", download);
        TestHost.await(() -> events.size() == 2);
        assertTrue(ShadowLog.getLogsForTag("EllaReaderApi").isEmpty());
    }

    @Test
    public void fullScreenPhoneIsALongerThan16to9Screen() throws Exception {
        // ReaderUtils caches the device type in a static field; setting it to null forces a
        // recomputation after the qualifiers change, and the finally block clears it so later
        // tests do not inherit this screen.
        Field deviceType = ReaderUtils.class.getDeclaredField("deviceType");
        deviceType.setAccessible(true);
        try {
            // 900 by 400 dp is a ratio of 2.25, above 16:9 (about 1.78), so it counts as full
            // screen; 640 by 400 is 1.6, so it does not.
            RuntimeEnvironment.setQualifiers("w900dp-h400dp");
            deviceType.set(null, null);
            assertTrue(EllaReaderApi.isFullScreenPhone());
            RuntimeEnvironment.setQualifiers("w640dp-h400dp");
            deviceType.set(null, null);
            assertFalse(EllaReaderApi.isFullScreenPhone());
        } finally {
            deviceType.set(null, null);
        }
    }

    @Test
    public void checkIsDownloadedInBothZipModes() throws IOException {
        // In zip mode 0, the Iphone1334 layout with index.json and a page folder is not enough;
        // md5.json completes it. The same files do not satisfy mode 1.
        File layout = new File(book("B1"), "Iphone1334");
        assertTrue(new File(layout, "page/page1").mkdirs());
        Files.write(new File(layout, "index.json").toPath(), new byte[]{'{', '}'});
        assertFalse(api.checkIsDownloaded("B1", 0));
        Files.write(new File(layout, "md5.json").toPath(), new byte[]{'{', '}'});
        assertTrue(api.checkIsDownloaded("B1", 0));
        assertFalse(api.checkIsDownloaded("B1", 1));

        // zip mode 1: the book's json.txt (tall layout too) or its zip in the root
        File tall = new File(book("B2"), "Iphone2208");
        assertTrue(tall.mkdirs());
        // In mode 1, json.txt in the Iphone2208 layout is enough.
        Files.write(new File(tall, "json.txt").toPath(), new byte[]{'{', '}'});
        assertTrue(api.checkIsDownloaded("B2", 1));
        // A one-byte B3.zip in the root counts as downloaded, so this check does not look at the
        // zip's contents.
        Files.write(new File(api.getRootPath(), "B3.zip").toPath(), new byte[1]);
        assertTrue(api.checkIsDownloaded("B3", 1));
    }

    @Test
    public void downloadAPaidBook() throws IOException {
        TestHost.writeBook(cloud.getRoot(), "B1", null, null, null);
        // With the package in the cloud and B1 paid, the download gets past the paid check that
        // otherwise answers 1021.
        BookCloud.markPaid("B1");
        api.startDownload(activity, "B1", SIGN, download);
        awaitEvent("finish");
        assertEquals("start B1", events.get(0));
        // The number of progress events varies, so only the first event and the last two are
        // fixed; the last progress is 100.0.
        assertEquals("progress 100.0", events.get(events.size() - 2));
        assertEquals("finish B1", events.get(events.size() - 1));
        assertTrue(api.checkIsDownloaded("B1", 1));
        assertTrue(api.checkIsDownloaded("B1", 0));
        // After a full download both zip modes pass, and page3 shows that all the pages were
        // unpacked.
        assertTrue(new File(book("B1"), "Iphone1334/page/page3").isDirectory());

        // downloaded already: onFinish at once
        events.clear();
        // A book that is already downloaded gets finish alone, with no start or progress.
        api.startDownload(activity, "B1", SIGN, download);
        awaitEvent("finish");
        assertEquals(List.of("finish B1"), events);
    }

    @Test
    public void downloadOfAnUnpaidBookAndASecondDownloadFail() throws IOException {
        TestHost.writeBook(cloud.getRoot(), "B1", (String) null);
        api.startDownload(activity, "B1", SIGN, download);
        // B1 is not paid. The B2 call comes while B1 is still in progress, so it is refused at
        // once with 1026; that is why B2's error comes before B1's.
        api.startDownload(activity, "B2", SIGN, download);
        awaitEvent("error B1");
        assertEquals("error B2 1026 book is being downloaded", events.get(0));
        assertEquals("error B1 1021 book [B1] is not paid", events.get(1));
        assertFalse(api.checkIsDownloaded("B1", 1));
    }

    @Test
    public void downloadOfABookMissingInTheCloudFails() {
        // B9 is paid but has no package in the cloud, so start arrives before error 1020.
        BookCloud.markPaid("B9");
        api.startDownload(activity, "B9", SIGN, download);
        awaitEvent("error");
        assertEquals("start B9", events.get(0));
        assertEquals("error B9 1020 书籍下载失败", events.get(1));
    }

    @Test
    public void stopDownloadAnswers1022() throws IOException {
        // the cloud on loopback sends half the book, the rest only once the download is stopped
        byte[] zip = Files.readAllBytes(TestHost.writeBook(cloud.getRoot(), "B1", null, null).toPath());
        // The latch holds back the second half until the test has called stopDownload, so the stop
        // always lands mid-transfer.
        CountDownLatch stopped = new CountDownLatch(1);
        // Port 0 on loopback makes the server pick a free port, which is read back when the custom
        // domain is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The full length is declared, so the client keeps waiting for the bytes that are held
            // back.
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip, 0, zip.length / 2);
                out.flush();
                // The wait is capped at 20 seconds so the handler cannot hang if the test fails
                // first.
                stopped.await(20, TimeUnit.SECONDS);
                out.write(zip, zip.length / 2, zip.length - zip.length / 2);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        try {
            api.setCustomDomainUrl("http://127.0.0.1:" + server.getAddress().getPort());
            BookCloud.markPaid("B1");
            api.startDownload(activity, "B1", SIGN, download);
            // A progress event proves the first half was read before the stop.
            awaitEvent("progress");
            api.stopDownload();
            stopped.countDown();
            awaitEvent("error");
            // Waiting for the requesting flag to clear lets the download end before the server is
            // stopped.
            TestHost.await(() -> !api.isRequesting());
        } finally {
            server.stop(0);
        }
        // The last event is 1022, and the half-written book does not count as downloaded.
        assertEquals("error B1 1022 下载已暂停", events.get(events.size() - 1));
        assertFalse(api.checkIsDownloaded("B1", 1));
    }

    /**
     * Records ok with key, source and output folder, or fail with the code, and returns once the
     * events list has grown past its size before the call.
     */
    private void decompress(String src, String key, Activity context) {
        int n = events.size();
        api.decompressionQuanoZo(context, src, key, new IDecompressionListener() {
            @Override
            public void onSuccess(String compressKey, String srcFile, File outputDir) {
                events.add("ok " + compressKey + " " + srcFile + " " + outputDir);
            }

            @Override
            public void onFail(String compressKey, String errMsg, int errCode) {
                events.add("fail " + errCode);
            }
        });
        TestHost.await(() -> events.size() > n);
    }

    @Test
    public void decompressAPackage() throws IOException {
        File zip = TestHost.writeBook(cloud.getRoot(), "B1", null, null);
        decompress(zip.getPath(), "B1", activity);
        // The package unpacks into a folder named by the key under the cloud folder.
        File dest = new File(cloud.getRoot(), "B1");
        assertEquals(List.of("ok B1 " + zip.getPath() + " " + dest), events);
        assertTrue(new File(dest, "Iphone1334/page/page2").isDirectory());
    }

    @Test
    public void decompressErrors() throws IOException {
        File zip = TestHost.writeBook(cloud.getRoot(), "B1");
        // A null context gives 1030, a missing source file 1031 and a file that is not a zip 1032;
        // the helper waits on every call, so the order is fixed.
        decompress(zip.getPath(), "B1", null);
        decompress(new File(cloud.getRoot(), "none.zip").getPath(), "B1", activity);
        File broken = cloud.newFile("broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes());
        decompress(broken.getPath(), "B1", activity);
        assertEquals(List.of("fail 1030", "fail 1031", "fail 1032"), events);
    }

    private void order() {
        api.requestOrder(activity, "B1", SIGN, new IRequestListener() {
            @Override
            public void onSuccess(String bookCode) {
                events.add("ok " + bookCode);
            }

            @Override
            public void onError(String book, String code, String msg) {
                // Only the book and the string code are recorded; tests compare these.
                events.add("error " + book + " " + code);
            }
        });
        // Waits for exactly one new event after the request.
        int n = events.size();
        TestHost.await(() -> events.size() > n);
    }

    @Test
    public void rentAPaidBookAndAgain() {
        // B1 must be paid for the order to succeed.
        BookCloud.markPaid("B1");
        order();
        order(); // 40001005: ordered already, taken as success
        assertEquals(List.of("ok B1", "ok B1"), events);
    }

    @Test
    public void rentingAnUnpaidBookFails() {
        order();
        // Unpaid, the order answers code 40001004.
        assertEquals(List.of("error B1 40001004"), events);
    }

    private WordDetails translate(String word) {
        // A one-element array lets the anonymous listener hand the result back to this method.
        WordDetails[] found = new WordDetails[1];
        api.translate(activity, SIGN, word, 0, new ITranslateListener() {
            @Override
            public void onSuccess(WordDetails wordDetails) {
                found[0] = wordDetails;
                events.add("ok");
            }

            @Override
            public void onError(String code, String msg) {
                events.add("error " + code + " " + msg);
            }
        });
        // Returns on the first event, so it fits only tests whose events list is empty at the
        // call.
        TestHost.await(() -> !events.isEmpty());
        return found[0];
    }

    @Test
    public void translateAKnownWord() {
        // "Moon" is answered as "moon", so the lookup ignores case.
        WordDetails details = translate("Moon");
        assertEquals("moon", details.word);
        assertEquals("n. 月亮", details.explains);
        assertEquals("muːn", details.ukPhonetic);
        assertEquals("speech/us/moon.mp3", details.usSpeech);
        assertEquals("speech/ch/yueliang.mp3", details.chSpeech);
    }

    @Test
    public void aRequestThatThrowsLeavesLaterRequestsFree() {
        // the Application is no Activity: the network task throws, and the translate stays unanswered
        api.translate(activity.getApplicationContext(), SIGN, "bear", 0, null);
        // The listener is null as well; waiting for the requesting flag shows it is released even
        // though the task threw.
        TestHost.await(() -> !api.isRequesting());
        // A normal translate right afterwards still succeeds.
        assertEquals("moon", translate("Moon").word);
    }

    @Test
    public void translateAnUnknownWordReachesOnError() {
        translate("zebra");
        // An unknown word answers code 40002001 with the word in the message.
        assertEquals(List.of("error 40002001 word [zebra] not found"), events);
    }

    @Test
    public void refreshReaderOpensTheBookOnceItIsPaid() throws IOException {
        TestHost.writeBook(api.getRootPath(), "B1"); // its zip in the root: downloaded
        // Reuses ReaderControlTest.Host to record the reader callbacks.
        ReaderControlTest.Host use = new ReaderControlTest.Host();
        api.startReader(activity, new BookInfo().setBookCode("B1").setSign(SIGN).setEllaReaderUse(use));
        TestHost.await(() -> use.has("error"));
        // Unpaid, the host gets 1040 and no activity is started.
        assertEquals(List.of("error 1040 book [B1] is not paid"), use.events);
        assertNull(shadowOf(activity).getNextStartedActivity());

        BookCloud.markPaid("B1");
        // After the book is paid, refreshReader checks again with the sign; idling the main looper
        // runs the start, which targets EllaReaderActivity.
        api.refreshReader(SIGN);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EllaReaderActivity.class.getName(), started.getComponent().getClassName());
    }
}
