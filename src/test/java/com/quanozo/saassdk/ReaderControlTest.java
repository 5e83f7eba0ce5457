/*
 * Drives the reader from the host's side: a package is unpacked into the SDK root, startReader
 * checks it, and the EllaReaderActivity intent it starts is built into an activity by Robolectric.
 * The host then uses the IEllaReaderControl it received to page, change modes, pause and exit.
 * Host records callbacks as strings in order, so tests assert exact event sequences. Engine events
 * are fired through QuanoZoViewer.getBookViewerCallback(). startReader refuses starts less than a
 * second apart, so start() spaces its calls through lastStart, and idle() flushes main-looper work
 * before asserting.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import bookcloud.BookCloud;
import cn.quanozo.QuanoZoViewer;

import com.quanozo.saassdk.data.BookInfo;
import com.quanozo.saassdk.data.QuestResult;
import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.tts.TTSConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The reader's controller (ReaderControl) as a host meets it: from EllaReaderApi.startReader
 * through the engine stand-in to the EllaReaderActivity Android would create.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderControlTest {
    private static final String BOOK = "B1";
    /**
     * Sign handed to startReader and returned by Host.getSign; it carries no bookCode.
     */
    private static final String SIGN = "{\"appKey\":\"t-placeholder\"}";
    /**
     * Page description for a read page, used in the book packages.
     */
    private static final String READ = "{\"type\":\"read\"}";
    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();
    /** startReader refuses a start within a second of the last one. */
    private long lastStart;

    private EllaReaderApi api;
    private Activity host;
    private Host use;
    /**
     * Set by open() or by a test and used by close(); holds the activity whose lifecycle tests
     * drive.
     */
    private ActivityController<EllaReaderActivity> reader;

    @Before
    public void setUp() throws Exception {
        api = TestHost.initReader(cloud.getRoot());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        use = new Host();
        // Three pages: read, an exercise with 3 questions, read. So getTotalPage is 3, page index
        // 1 is the exercise, and progress reads "read 0/3".
        unpackBook(BOOK, READ, "{\"type\":\"exercise\",\"questions\":3}", READ);
    }

    /** Puts a book package into the SDK's root and unpacks it there, as a host does before reading. */
    private void unpackBook(String code, String... pages) throws Exception {
        // The package goes into the api's root, not the cloud, and is unpacked there so
        // startReader finds the book downloaded.
        File zip = TestHost.writeBook(api.getRootPath(), code, pages);
        List<String> done = new ArrayList<>();
        api.decompressionQuanoZo(host, zip.getPath(), code, new IDecompressionListener() {
            @Override public void onSuccess(String key, String path, File dest) { done.add("ok"); }
            @Override public void onFail(String key, String msg, int code) { done.add(msg); }
        });
        TestHost.await(() -> !done.isEmpty());
        // On failure the listener's message shows in the assertion.
        assertEquals(Collections.singletonList("ok"), done);
    }

    private BookInfo book() {
        // Host answers as both IEllaReaderUse and IEllaSign.
        return new BookInfo().setBookCode(BOOK).setSign(SIGN).setEllaReaderUse(use).setEllaSign(use);
    }

    /** Calls startReader at least a second after the last start that passed the interval check. */
    private void start(BookInfo info) throws InterruptedException {
        // 1100 ms leaves 100 ms slack over the one-second interval: with lastStart at 10000 and
        // now at 10400 it sleeps 700 ms; on the first call lastStart is 0, so wait is negative and
        // there is no sleep.
        long wait = lastStart + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        lastStart = System.currentTimeMillis();
        api.startReader(host, info);
    }

    /** Waits for the host's error or for the reader activity the SDK started; returns the intent. */
    private Intent awaitStart() {
        // Peek leaves the intent in the queue for the get below; on the error path the get returns
        // null.
        TestHost.await(() -> shadowOf(host).peekNextStartedActivity() != null || use.has("error"));
        return shadowOf(host).getNextStartedActivity();
    }

    /** Opens the paid book the way Android would: the intent the SDK started becomes the activity. */
    private IEllaReaderControl open() throws InterruptedException {
        BookCloud.markPaid(BOOK);
        start(book());
        Intent intent = awaitStart();
        // If no intent was started, the failure message shows the host's events.
        assertNotNull(use.events.toString(), intent);
        assertEquals(EllaReaderActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume on the SDK's own intent; idle() then runs the
        // posted work, and use.control is set by onControllerReady.
        reader = Robolectric.buildActivity(EllaReaderActivity.class, intent).setup();
        idle();
        return use.control;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void close() {
        // Full teardown; the idle delivers any exit posted by destroy.
        reader.pause().stop().destroy();
        idle();
    }

    @Test
    public void opensPaidBook() throws Exception {
        IEllaReaderControl control = open();
        // Full open sequence, up to the first progress on page 0 of 3.
        assertEquals(Arrays.asList("loadingBook", "loadComplete", "controllerReady", "start", "resume",
                "viewerReady true", "loadingSuccess", "success", "readerSuccess", "progress read 0/3"), use.events);
        assertSame(reader.get(), control.getReaderActivity());
        assertEquals(3, control.getTotalPage());
        assertTrue(control.isRenderFinish());
        assertFalse(api.isRequesting());
        // After a second on the main looper the host's loading view is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, use.loading.getVisibility());
    }

    @Test
    public void startReaderGuards() throws Exception {
        BookCloud.markPaid(BOOK);
        // Six calls but only four errors: a null BookInfo and a null IEllaReaderUse leave no host
        // to tell. The rest answer, in order, null context, empty code, null sign and B2 not
        // downloaded; the empty code is reported as "should not be null".
        api.startReader(host, null);
        api.startReader(host, book().setEllaReaderUse(null));
        api.startReader(null, book());
        api.startReader(host, book().setBookCode(""));
        api.startReader(host, book().setSign(null));
        api.startReader(host, book().setBookCode("B2"));
        TestHost.await(() -> use.count("error") == 4);
        assertEquals(Arrays.asList("error 1042 context should not be null", "error 1042 bookCode should not be null",
                "error 1042 sign should not be null", "error 1043 the book:[B2] is not download, please download first"),
                use.events);

        // With requesting set, start answers 1012. That start still counts for the interval, so
        // the direct call right after it answers 1047.
        api.setRequesting(true);
        start(book());
        api.startReader(host, book());
        TestHost.await(() -> use.count("error") == 6);
        assertTrue(use.events.get(4).startsWith("error 1012 "));
        assertEquals("error 1047 EllaReaderActivity start interval time too short", use.events.get(5));

        api.setRequesting(false);
        // With the in-reader flag set, even a spaced start is refused with 1042, and no activity
        // is started anywhere in the test.
        api.setInReader(true);
        start(book());
        TestHost.await(() -> use.count("error") == 7);
        assertEquals("error 1042 EllaReaderActivity is active, should exit first...", use.events.get(6));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void startReaderBeforeInitThrows() throws Exception {
        // The error is thrown off the calling thread, so only the default uncaught-exception
        // handler sees it; the finally block restores both the flag and the old handler for later
        // tests.
        Field initialized = EllaReaderApi.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        initialized.setBoolean(api, false);
        try {
            api.startReader(host, book());
            TestHost.await(() -> !thrown.isEmpty());
        } finally {
            initialized.setBoolean(api, true);
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals("please init sdk first!", thrown.get(0).getMessage());
        // The host gets no callback before the throw.
        assertTrue(use.events.isEmpty());
    }

    @Test
    public void unpaidBookAnswersNoPermissionThenSdkIsFree() throws Exception {
        // Unpaid: error 1040 and no intent. The requesting flag is cleared, so paying and opening
        // again works.
        start(book());
        assertNull(awaitStart());
        assertEquals(Collections.singletonList("error 1040 book [B1] is not paid"), use.events);
        assertFalse(api.isRequesting());

        use.events.clear();
        open();
        assertTrue(use.has("readerSuccess"));
    }

    @Test
    public void hostOpeningReaderItselfGetsNoPageOfUnpaidBook() throws Exception {
        start(book());
        assertNull(awaitStart());
        // A plain intent the host builds itself, not the SDK's; the controller comes up, but with
        // 0 pages, and nextPage sends no progress.
        reader = Robolectric.buildActivity(EllaReaderActivity.class, new Intent(host, EllaReaderActivity.class)).setup();
        idle();
        assertEquals(0, use.control.getTotalPage());
        use.control.nextPage();
        idle();
        assertEquals(Arrays.asList("error 1040 book [B1] is not paid", "loadingBook", "loadComplete",
                "controllerReady", "start", "resume"), use.events);
    }

    @Test
    public void pagesToTheEndGiveBookEnd() throws Exception {
        IEllaReaderControl control = open();
        // lastPage on page 0 has nowhere to go. Two nextPage calls reach page 2; a third returns
        // false and sends bookEnd, then lastPage goes back to the exercise on page 1.
        assertFalse(control.lastPage());
        assertTrue(control.nextPage());
        assertTrue(control.nextPage());
        assertTrue(control.isInLastPage());
        assertFalse(control.nextPage());
        assertTrue(control.lastPage());
        idle();
        assertEquals(Arrays.asList("progress exercise 1/3", "progress read 2/3", "bookEnd", "progress exercise 1/3"),
                use.after("progress read 0/3"));
        assertEquals(1, control.getCurrentPage());
    }

    @Test
    public void gotoModesPauseAndResume() throws Exception {
        IEllaReaderControl control = open();
        use.events.clear();
        // gotoPage(2) and the restart each send "progress read 2/3".
        control.gotoPage(2);
        control.restartCurrentPage();
        assertEquals(2, control.getCurrentPage());
        // Question counts are keyed by page index: page 1 has 3.
        assertEquals(Collections.singletonMap(1, 3), control.getQuestionQuantity());
        Map<Integer, String> types = control.getPageTypes();
        assertEquals("exercise", types.get(1));
        assertEquals(5, control.getSupportedReadMode().length);
        // Class mode is reported to the host as mode 5. Mode 2 is refused with 10411 and the mode
        // stays unchanged.
        assertTrue(control.setReadMode(IEllaReaderUse.ELLA_READ_MODE_CLASS));
        assertEquals(IEllaReaderUse.ELLA_READ_MODE_CLASS, control.getReadMode());
        assertFalse(control.setReadMode(2));
        assertEquals(IEllaReaderUse.ELLA_READ_MODE_CLASS, control.getReadMode());
        // The control's pause/resume and the activity's pause/resume together send a single pause
        // and a single resume.
        assertTrue(control.pause());
        assertTrue(control.resume());
        idle();
        reader.pause();
        reader.resume();
        idle();
        assertEquals(Arrays.asList("progress read 2/3", "progress read 2/3", "modeChanged 5",
                "error 10411 read mode 2 is not supported", "pause", "resume"), use.events);
    }

    @Test
    public void bookWithoutQuestionsHasNoClassMode() throws Exception {
        // B3 has one read page, so it is already on its last page and offers no class mode; the
        // modes are sorted because their order is not fixed.
        unpackBook("B3", READ);
        BookCloud.markPaid("B3");
        start(book().setBookCode("B3"));
        reader = Robolectric.buildActivity(EllaReaderActivity.class, awaitStart()).setup();
        idle();
        int[] modes = use.control.getSupportedReadMode();
        Arrays.sort(modes);
        assertEquals("[0, 1, 3]", Arrays.toString(modes));
        assertTrue(use.control.isInLastPage());
    }

    @Test
    public void exitClosesOnceAndOpensAgain() throws Exception {
        IEllaReaderControl control = open();
        // exit finishes the activity; after destroy the host gets exactly one exit and the control
        // no longer holds the activity.
        control.exit();
        assertTrue(reader.get().isFinishing());
        close();
        assertEquals(1, use.count("exit"));
        assertNull(control.getReaderActivity());

        use.events.clear();
        open();
        assertTrue(use.has("readerSuccess"));
        // Reopening does not send another exit.
        assertEquals(0, use.count("exit"));
    }

    @Test
    public void exitAfterStopWithSavedStateGivesExitAndOpensAgain() throws Exception {
        IEllaReaderControl control = open();
        // Here exit comes after stop with saved state, yet it still yields one exit and the book
        // reopens.
        reader.pause().saveInstanceState(new Bundle()).stop();
        control.exit();
        reader.destroy();
        idle();
        assertEquals(1, use.count("exit"));

        use.events.clear();
        open();
        assertTrue(use.has("readerSuccess"));
    }

    @Test
    public void backKeyExitsOnlyWhereHostAllows() throws Exception {
        open();
        EllaReaderActivity activity = reader.get();
        // With canExit false, back down and up return false and are passed to the host as key code
        // 4 (KEYCODE_BACK).
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        long now = SystemClock.uptimeMillis();
        // obtain takes down time, event time, action, x, y and meta state; ACTION_SCROLL is
        // reported to the host as 8, and the host consumes it.
        MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, 1, 0);
        assertTrue(activity.dispatchGenericMotionEvent(motion));
        assertEquals(Arrays.asList("keyDown 4", "keyUp 4", "motion 8"), use.after("progress read 0/3"));

        use.canExit = true;
        // Once the host allows it, back up returns true and finishes the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        close();
        assertEquals(1, use.count("exit"));
    }

    @Test
    public void subtitlesBecomeSentencesAndAreReadAloud() throws Exception {
        open();
        use.events.clear();
        // Robolectric's TextToSpeech shadow treats Locale.US as available only once it is
        // registered here.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // The split goes through Host.getSign with the frame name as its path, then reaches the
        // host as word lists with punctuation removed.
        QuanoZoViewer.getBookViewerCallback().onSubtitleSplit(0, 1, new Object[]{"The cat sat. ", "It ran away."}, "frame1");
        TestHost.await(() -> use.has("sentences"));
        assertEquals(Arrays.asList("subtitleStart", "sign frame1", "sentences [[The, cat, sat], [It, ran, away]]"),
                use.events);

        // Reading aloud speaks the whole subtitle text; a selection is spoken as its words joined
        // by spaces.
        QuanoZoViewer.getBookViewerCallback().onSubtitleDeacon("anchor");
        QuanoZoViewer.getBookViewerCallback().onSubtitleSelect(new Object[]{"cat", "sat"});
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList("The cat sat. It ran away.", "cat sat"), shadowOf(tts).getSpokenTextList());
        // A later split replaces the sentences, and the comma is dropped.
        QuanoZoViewer.getBookViewerCallback().onSubtitleSplit(0, 2, new Object[]{"Run, cat"}, "frame2");
        TestHost.await(() -> use.count("sentences") == 2);
        assertEquals("sentences [[Run, cat]]", use.events.get(use.events.size() - 1));
        close();
        // Closing the reader shuts its TextToSpeech down.
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void subtitleErrors() throws Exception {
        open();
        use.events.clear();
        // getSign answers through onErr, which the host sees as a subtitle error that carries the
        // message.
        use.signError = "no key";
        QuanoZoViewer.getBookViewerCallback().onSubtitleSplit(0, 1, new Object[]{"Hello."}, "f");
        TestHost.await(() -> use.has("subtitleErr"));
        use.signError = null;
        // With the sign working, blank text fails as an empty query.
        QuanoZoViewer.getBookViewerCallback().onSubtitleSplit(0, 2, new Object[]{" "}, "f");
        TestHost.await(() -> use.count("subtitleErr") == 2);
        assertEquals(Arrays.asList("subtitleStart", "sign f", "subtitleErr get sign err msg=no key",
                "subtitleStart", "sign f", "subtitleErr response err,msg=queryText is empty"), use.events);
    }

    @Test
    public void engineEventsReachTheHost() throws Exception {
        IEllaReaderControl control = open();
        use.events.clear();
        cn.quanozo.BookViewerCallback engine = QuanoZoViewer.getBookViewerCallback();
        // onTipsEnable, onTipsShow and onPageEnd go straight through; onControllDeaconPlay becomes
        // mediaPlay true.
        engine.onTipsEnable(true);
        engine.onTipsShow(false);
        engine.onPageEnd(0);
        engine.onAutoPageDown(0);
        // "q1:right" style strings become QuestResult entries; the host records their result
        // fields.
        engine.onClassModeResult(new String[]{"q1:right", "q2:wrong"});
        engine.onClassModeEnd();
        engine.onControllDeaconPlay();
        // Memory overflow and state codes become error 1042, a parse failure becomes 1046.
        engine.onMemoryOverflow();
        engine.onStateCodeNotice(9);
        engine.onViewerNotice(cn.quanozo.BookViewerCallback.NOTICE_START_PARSER_FAIL);
        // onAutoPageDown(0) moves to page 1, and its progress event arrives last, after the idle.
        idle();
        assertEquals(Arrays.asList("tipsEnable true", "tipsShow false", "pageEnd 0",
                "classResult [q1:right, q2:wrong]", "classEnd", "mediaPlay true", "error 1042 memory overflow",
                "error 1042 state code=9", "error 1046 book parse fail", "progress exercise 1/3"), use.events);
        assertEquals(1, control.getCurrentPage());
    }

    @Test
    public void restoreAfterRecreation() throws Exception {
        IEllaReaderControl control = open();
        // The page is set before recreate to check it survives.
        control.gotoPage(1);
        idle();
        use.events.clear();
        EllaReaderActivity first = reader.get();
        reader.recreate();
        idle();
        assertNotSame(first, reader.get());
        // The control follows the new activity.
        assertSame(reader.get(), control.getReaderActivity());
        // Recreation sends pause and stop and then the new activity's open steps, with no loading,
        // success or exit events.
        assertEquals(Arrays.asList("pause", "stop", "loadComplete", "controllerReady", "start", "resume"), use.events);
        assertEquals(1, control.getCurrentPage());
        assertTrue(control.nextPage());

        use.canExit = true;
        assertTrue(reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        close();
        assertEquals(1, use.count("exit"));
    }

    /** The host's side: records what reaches it. */
    static class Host implements IEllaReaderUse, IEllaSign {
        /**
         * Synchronized because callbacks can come from other threads; count and after lock the
         * list itself, since streaming or copying a synchronized list needs that lock.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set by onControllerReady and used by tests after open().
         */
        IEllaReaderControl control;
        /**
         * Kept from genLoadingView so opensPaidBook can check its visibility.
         */
        View loading;
        /**
         * Returned by canExitWithKEYBACK; false until a test sets it.
         */
        boolean canExit;
        /**
         * When set, getSign fails with this message instead of returning SIGN.
         */
        String signError;

        boolean has(String prefix) {
            return count(prefix) > 0;
        }

        int count(String prefix) {
            synchronized (events) {
                return (int) events.stream().filter(e -> e.startsWith(prefix)).count();
            }
        }

        List<String> after(String event) {
            synchronized (events) {
                // Events after the first exact match, copied so later events do not change the
                // result; if the event is absent, indexOf gives -1 and the whole list comes back.
                return new ArrayList<>(events.subList(events.indexOf(event) + 1, events.size()));
            }
        }

        /**
         * Records the path, then answers at once on the calling thread.
         */
        @Override public void getSign(String filePath, SignCallBack callBack) {
            events.add("sign " + filePath);
            if (signError != null) {
                callBack.onErr(signError);
            } else {
                callBack.onGetSign(SIGN);
            }
        }

        @Override public void loadingBook() { events.add("loadingBook"); }
        @Override public void loadingSuccess() { events.add("loadingSuccess"); }
        @Override public void loadingErr(int state) { events.add("loadingErr " + state); }
        @Override public View genLoadingView(Context context) { return loading = new View(context); }
        @Override public int logoRightMargin() { return 0; }
        @Override public int logoTopMargin() { return 0; }
        @Override public View genControlView(Context context) { return new View(context); }
        @Override public void onControllerReady(IEllaReaderControl controller) {
            control = controller;
            events.add("controllerReady");
        }
        @Override public void onLoadComplete(View contentView) { events.add("loadComplete"); }
        @Override public void onBookEnd() { events.add("bookEnd"); }
        @Override public void onProgressChanged(String subtitlePage, int page, int maxPage) {
            events.add("progress " + subtitlePage + " " + page + "/" + maxPage);
        }
        @Override public void onReaderModeChanged(int readerMode) { events.add("modeChanged " + readerMode); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onResume() { events.add("resume"); }
        @Override public void onError(int errCode, String msg) { events.add("error " + errCode + " " + msg); }
        @Override public void onExit() { events.add("exit"); }
        @Override public void onSuccess() { events.add("success"); }
        @Override public void onReaderSuccess() { events.add("readerSuccess"); }
        @Override public void onTryEnd() { events.add("tryEnd"); }
        @Override public void onViewerReady(boolean success) { events.add("viewerReady " + success); }
        @Override public void onSubtitleStart() { events.add("subtitleStart"); }
        @Override public void onSubtitleSentence(List<Sentence> sentences) {
            // Flattens every sentence to its word list so tests can compare plain strings.
            List<List<String>> words = new ArrayList<>();
            for (Sentence sentence : sentences) {
                words.add(sentence.wordList);
            }
            events.add("sentences " + words);
        }
        @Override public TTSConfig getSubtitleDeaconConfig() { return new TTSConfig(); }
        @Override public void onMediaPlay(boolean playing) { events.add("mediaPlay " + playing); }
        @Override public void onSubtitleErr(String err) { events.add("subtitleErr " + err); }
        @Override public void onClassModeResult(QuestResult[] results) {
            List<String> list = new ArrayList<>();
            // Keeps only the result string of each QuestResult.
            for (QuestResult result : results) {
                list.add(result.result);
            }
            events.add("classResult " + list);
        }
        @Override public void onClassModeEnd() { events.add("classEnd"); }
        @Override public void onTipsEnable(boolean enable) { events.add("tipsEnable " + enable); }
        @Override public void onTipsShow(boolean appear) { events.add("tipsShow " + appear); }
        @Override public void onStart() { events.add("start"); }
        @Override public void onStop() { events.add("stop"); }
        @Override public boolean canExitWithKEYBACK() { return canExit; }
        @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
            events.add("motion " + event.getAction());
            return true;
        }
        /**
         * Returning false leaves handling of the key to the SDK.
         */
        @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
            events.add("keyUp " + keyCode);
            return false;
        }
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            events.add("keyDown " + keyCode);
            return false;
        }
        @Override public void onPageEnd(int pageId) { events.add("pageEnd " + pageId); }
    }
}
