/*
 * Drives the reader SDK end to end inside a Robolectric test. It registers the application and
 * gives the package a signing certificate. It points the SDK's domain at a temp folder holding a
 * generated book zip, then calls download, unpack, open and translate in turn. Each step's
 * listener prints its answer through print, which raises the shared answered flag. await then runs
 * the main looper until it sees that flag or 20 seconds pass, so the steps run one after another.
 * Download, open and translate all receive the same SIGN string.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import com.quanozo.saassdk.EllaReaderApi;
import com.quanozo.saassdk.IDecompressionListener;
import com.quanozo.saassdk.IDownloadListener;
import com.quanozo.saassdk.IEllaReaderControl;
import com.quanozo.saassdk.IEllaReaderUse;
import com.quanozo.saassdk.ITranslateListener;
import com.quanozo.saassdk.SaasApp;
import com.quanozo.saassdk.data.BookInfo;
import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.data.WordDetails;
import com.quanozo.saassdk.tts.TTSConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A small host app of the reader SDK, run under Robolectric (the Android host here):
 * mvn -B -q test -Dtest=ReaderExample -Dsurefire.failIfNoSpecifiedTests=false
 * It downloads a book from a folder of this machine, unpacks a package, opens the book and looks up
 * a word, printing what the SDK answers. No book is paid for, so download and open answer unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    /**
     * BOOK is the book code inside SIGN and also names the cloud zip and its local copy (B1.zip),
     * so all of them carry one code.
     */
    private static final String BOOK = "B1";
    /**
     * Concatenation gives {"appKey":"t-example","bookCode":"B1"}.
     */
    private static final String SIGN = "{\"appKey\":\"t-example\",\"bookCode\":\"" + BOOK + "\"}";

    /**
     * Every listener sets this flag through print, and await clears it with getAndSet(false). It
     * is atomic so that a write from whatever thread runs a callback is seen by the waiting loop.
     */
    private final AtomicBoolean answered = new AtomicBoolean();

    @Test
    public void run() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK receives the Robolectric application here, before init and before any
        // listener-based call.
        SaasApp.setApplication(app);
        // the host's part: its signing certificate (placeholder bytes, no key)
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The signatures are replaced on the shadow's stored package info, so later
        // package-manager lookups for this package return these bytes.
        info.signatures = new Signature[]{new Signature("example host".getBytes(StandardCharsets.UTF_8))};
        // setup() takes the activity through create, start and resume, so the SDK calls get a live
        // Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The folder's file: URI, for example file:/tmp/book-cloud123/, is passed below as the
        // SDK's custom domain URL.
        File cloud = Files.createTempDirectory("book-cloud").toFile();
        File book = writeBook(cloud);
        // Root path and domain are set on the singleton before init. The root path also decides
        // where the local zip copy goes.
        EllaReaderApi api = EllaReaderApi.getInstance()
                .setRootPath(new File(app.getFilesDir(), "books").getPath())
                .setCustomDomainUrl(cloud.toURI().toString());
        api.init(app);
        System.out.println("device id: " + api.getDeviceId(app) + ", sdk " + api.getSdkVersion() + ", reader " + api.getReaderVersion());

        // Either callback prints and so ends the await that follows.
        api.startDownload(activity, BOOK, SIGN, new IDownloadListener() {
            @Override
            public void onFinish(String bookName) {
                print("download: finished " + bookName);
            }

            @Override
            public void onError(String bookName, int code, String msg) {
                print("download: error " + code + " " + msg);
            }
        });
        // Returns once the download listener has answered or 20 seconds have passed; the next step
        // runs either way.
        await();

        // The zip is copied into the SDK root path under the book code before unpacking.
        // Files.copy throws if a file of that name already exists there.
        File local = new File(api.getRootPath(), BOOK + ".zip");
        Files.copy(book.toPath(), local.toPath());
        // Unpacks the local copy with the key "example-key". On success, the listener lists the
        // entries of the output folder.
        api.decompressionQuanoZo(activity, local.getPath(), "example-key", new IDecompressionListener() {
            @Override
            public void onSuccess(String compressKey, String srcFile, File outputDir) {
                print("unpack: " + outputDir + " holds " + String.join(", ", outputDir.list()));
            }

            @Override
            public void onFail(String compressKey, String errMsg, int errCode) {
                print("unpack: error " + errCode + " " + errMsg);
            }
        });
        await();

        // Opens the book with a BookInfo carrying the same code and sign. Reader's onReaderSuccess
        // or onError reports the outcome and ends the await.
        api.startReader(activity, new BookInfo().setBookCode(BOOK).setSign(SIGN).setEllaReaderUse(new Reader()));
        await();

        // Looks up the word "apple" under the same sign. The word details or the error code are
        // printed.
        api.translate(activity, SIGN, "apple", 0, new ITranslateListener() {
            @Override
            public void onSuccess(WordDetails word) {
                print("translate: " + word.word + " [" + word.phonetic + "] " + word.explains);
            }

            @Override
            public void onError(String code, String msg) {
                print("translate: error " + code + " " + msg);
            }
        });
        await();
    }

    /** The book package on the cloud folder: its config files and two pages. */
    private static File writeBook(File dir) throws IOException {
        // Writes B1.zip into the cloud folder. All five entries sit under one Iphone1334/ folder,
        // and each holds the two bytes {}.
        File zip = new File(dir, BOOK + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : new String[]{"json.txt", "index.json", "md5.json", "page/page1/page.json", "page/page2/page.json"}) {
                out.putNextEntry(new ZipEntry("Iphone1334/" + entry));
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    private void print(String answer) {
        System.out.println(answer);
        // Raising the flag after printing lets the current await loop end.
        answered.set(true);
    }

    /** Lets the SDK's threads and the main looper run until the SDK answers. */
    private void await() {
        // Sets a 20 s deadline. If no answer arrives, await returns anyway and the flag stays
        // false.
        long end = System.currentTimeMillis() + 20_000;
        // getAndSet(false) checks and clears the flag in one step, so one answer ends one await
        // and the next step starts cleared. Each pass idles the main looper for 100 ms of
        // Robolectric clock, which runs work posted to the main thread.
        while (!answered.getAndSet(false) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The host's reading callbacks: prints what the reader reports. */
    private class Reader implements IEllaReaderUse {
        @Override
        public void onError(int errCode, String msg) {
            // Reports an open failure, which ends the await after startReader.
            print("open: error " + errCode + " " + msg);
        }

        @Override
        public void onReaderSuccess() {
            print("open: reading");
        }

        @Override
        public int logoRightMargin() {
            // Logo margins are zero on both sides.
            return 0;
        }

        @Override
        public int logoTopMargin() {
            return 0;
        }

        @Override
        public View genControlView(Context context) {
            return null;
        }

        /**
         * The remaining callbacks are left empty, so after startReader only onError and
         * onReaderSuccess end the await.
         */
        @Override
        public void onControllerReady(IEllaReaderControl controller) {
        }

        @Override
        public void onLoadComplete(View contentView) {
        }

        @Override
        public void onBookEnd() {
        }

        @Override
        public void onProgressChanged(String subtitlePage, int page, int maxPage) {
        }

        @Override
        public void onReaderModeChanged(int readerMode) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onExit() {
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onTryEnd() {
        }

        @Override
        public void onViewerReady(boolean success) {
        }

        @Override
        public void onSubtitleStart() {
        }

        @Override
        public void onSubtitleSentence(List<Sentence> sentences) {
        }

        @Override
        public TTSConfig getSubtitleDeaconConfig() {
            return null;
        }

        @Override
        public void onMediaPlay(boolean playing) {
        }

        @Override
        public void onSubtitleErr(String err) {
        }

        @Override
        public void onClassModeResult(QuestResult[] results) {
        }

        @Override
        public void onClassModeEnd() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }
    }
}
