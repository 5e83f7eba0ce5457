/*
 * Runs SingEngine through its public calls against a simulated microphone, audio track and
 * evaluation backend. Every report comes back through one Events object, which logs each callback
 * as a string such as "end:0" or "volume:75". Engines are made by create or readyEngine, and tests
 * then set a start JSON and feed audio from the microphone, from chunks passed to
 * ssoundFeedWithCustomAudio, or from a PCM file. Events.await polls that log, so the checks rest
 * on the order and count of events. tearDown cancels the recorder singleton so no recording
 * outlives a test.
 */
package com.mivezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.alleza.entity.BasicUrlsEntity;
import com.alleza.entity.ServiceConfigEntity;

import com.mivezo.impl.AudioCreateCallback;
import com.mivezo.impl.OnRealTimeResultListener;
import com.mivezo.record.XSAudioRecorder;
import com.mivezo.utils.JsonUtils;
import com.xsconstraint.CoreProvideTypeEnum;
import com.xsconstraint.ResultBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The speech engine through BaseSingEngine's public calls on a SingEngine, with the SSound stand-in:
 * a trial account (placeholder key) whose test server is a loopback value, or NATIVE with a resource zip.
 */
@RunWith(RobolectricTestRunner.class)
public class SingEngineTest {
    /**
     * Trial key given to buildInitJson for every engine.
     */
    private static final String TRIAL_KEY = "t-placeholder";
    /**
     * Test server that is accepted for the trial key; the same address without the /trial path is
     * rejected with 70016.
     */
    private static final String LOOPBACK = "ws://127.0.0.1:8090/trial";

    private Application app;
    private final Events events = new Events();
    /** amplitude of the microphone's sine wave */
    private volatile int micLevel = 8000;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A start is refused with 70006 unless RECORD_AUDIO is granted, so each test begins with
        // the permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // size/2 samples make size bytes for an even size; for example, 640 bytes gives
                // 320 samples. Each read restarts the sine at phase 0 and uses micLevel as it is
                // at that moment.
                byte[] pcm = pcm(size / 2, micLevel);
                System.arraycopy(pcm, 0, data, offset, pcm.length);
                return pcm.length;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Cancels the recorder, then waits up to 5 s for it to stop, so a recording left by a
        // failed test does not run into the next one.
        XSAudioRecorder.getInstance().cancel();
        long end = System.currentTimeMillis() + 5000;
        while (XSAudioRecorder.getInstance().isRecording() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void createTrialEngine_readyOr70016WhenServerIsNoTrial() throws Exception {
        List<String> servers = new CopyOnWriteArrayList<>();
        SingEngine engine = new SingEngine(app);
        // Collects each server the engine reports; only the successful LOOPBACK creation is
        // expected to add one.
        engine.setSEIpCallback(servers::add);
        create(engine, CoreProvideTypeEnum.CLOUD, LOOPBACK);
        events.await("ready");
        assertEquals(List.of(LOOPBACK), servers);

        Events other = new Events();
        SingEngine wrong = new SingEngine(app);
        wrong.setListener(other);
        // Same host and port without the trial path: creation ends with 70016, and a later start
        // on the engine that never initialised ends with 60002.
        wrong.setTestServerAPI("ws://127.0.0.1:8090/");
        wrong.setNewCfg(wrong.buildInitJson(TRIAL_KEY, "placeholder"));
        wrong.createEngine("user-1");
        other.await("end:70016");
        wrong.start();
        other.await("end:60002");
        assertFalse(other.has("ready"));

        SingEngine noUser = new SingEngine(app);
        noUser.setListener(other);
        noUser.setSEIpCallback(servers::add);
        noUser.setTestServerAPI(LOOPBACK);
        noUser.setNewCfg(noUser.buildInitJson(TRIAL_KEY, "placeholder"));
        // An empty user id ends creation with 70020 before any server is reported, so servers
        // still holds only the one LOOPBACK entry.
        noUser.createEngine("");
        other.await("end:70020");
        assertEquals(List.of(LOOPBACK), servers);
    }

    @Test
    public void routeAnswer_keepsEndpointsAndServiceConfigThroughParcel() {
        String json = "{\"basic\":{\"ginger.static\":{\"wss\":[\"wss://127.0.0.1:8443\"]}},\"service_config\":{"
                + "\"ginger_dynamic_route\":{\"force_renew\":1},\"ginger_app_sdk\":{\"log_level\":2},"
                + "\"ginger_sdk\":{\"is_auto_upload_crash_log\":1}}}";
        // Each entity is written to a Parcel and read back through its CREATOR. The asserts then
        // check that parsing and parceling together keep the endpoint list and the three
        // service_config values.
        BasicUrlsEntity basic = throughParcel(JsonUtils.parseBasicJson(json, true), BasicUrlsEntity.CREATOR);
        assertEquals(List.of("wss://127.0.0.1:8443"), basic.getStaticGingerEndpoints().getWss());
        ServiceConfigEntity config = throughParcel(JsonUtils.parseServiceConfigJson(json), ServiceConfigEntity.CREATOR);
        assertEquals(1, config.getGinger_dynamic_route().getForce_renew());
        assertEquals(2, config.getGinger_app_sdk().getLog_level());
        assertEquals(1, config.getGinger_sdk().getIs_auto_upload_crash_log());
    }

    @Test
    public void microphone_startVolumeStopEndWithResultAndRecording() throws Exception {
        SingEngine engine = readyEngine(LOOPBACK);
        engine.setAudioCreateCallback(events);
        engine.setStartCfg(engine.buildStartJson("user-1", request("en.sent.score", "good morning teacher")));
        engine.start();
        events.await("begin");
        // A second start while recording is refused with 70012 and must not stop the running
        // recording, as the five volume events after it show.
        engine.start();
        events.await("end:70012");
        events.await("volume:", 5);
        engine.stop();
        events.await("end:0");
        events.await("recordStop");
        // substring(6) drops the "audio:" prefix and leaves the path.
        String path = events.await("audio:").substring(6);

        JSONObject result = events.results.get(0);
        assertEquals("good morning teacher", result.getString("refText"));
        assertEquals("en.sent.score", result.getString("coreType"));
        JSONObject score = result.getJSONObject("result");
        // 75 is the loudness expected for the microphone at amplitude 8000.
        assertEquals(75, score.getInt("loudness"));
        assertTrue(score.getDouble("duration") >= 0.3);
        // ends.get(0) is the 70012 end, so the final body is the second entry.
        assertEquals(result.toString(), events.ends.get(1).getJson());

        assertEquals(path, engine.getWavPath());
        assertTrue(path.startsWith(BaseSingEngine.getWavDefaultPath(app)) && path.endsWith(".wav"));
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(wav.length - 44, le32(wav, 40));
        // At 16 kHz, 16-bit mono, the data holds duration × 32000 bytes. The 640-byte tolerance is
        // 20 ms; for example, 0.40 s gives 12800 ± 640.
        assertEquals(Math.round(score.getDouble("duration") * 32000), wav.length - 44, 32 * 20);

        // Returns true when it deletes recordings, and false once the default folder has nothing
        // left.
        assertTrue(BaseSingEngine.clearWavWithDefaultPath(app));
        assertFalse(new File(path).exists());
        assertFalse(BaseSingEngine.clearWavWithDefaultPath(app));
    }

    @Test
    public void microphone_recordsAt8000HzWhenTheEngineIsSetSo() throws Exception {
        SingEngine engine = readyEngine(LOOPBACK);
        engine.setSampleRate(8000);
        engine.setAudioCreateCallback(events);
        engine.setStartCfg(engine.buildStartJson("user-1", request("en.sent.score", "good night")));
        engine.start();
        events.await("volume:", 5);
        engine.stop();
        events.await("end:0");
        byte[] wav = Files.readAllBytes(new File(events.await("audio:").substring(6)).toPath());
        // Offset 24 of the header holds the sample rate.
        assertEquals(8000, le32(wav, 24));
        double duration = events.results.get(0).getJSONObject("result").getDouble("duration");
        // 8000 samples/s × 2 bytes is 16000 bytes per second, and 320 bytes is again 20 ms.
        assertEquals(Math.round(duration * 16000), wav.length - 44, 16 * 20);
    }

    @Test
    public void microphone_refusedWithoutPermissionOrWithExpiredWarrant() throws Exception {
        SingEngine engine = readyEngine(LOOPBACK);
        engine.setStartCfg(engine.buildStartJson("user-1", request("en.word.score", "apple")));
        AtomicInteger updates = new AtomicInteger();
        engine.setWarrantIdNeedUpdateCallback(updates::incrementAndGet);

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        engine.start();
        events.await("end:70006");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        long now = System.currentTimeMillis() / 1000;
        // A warrant expiring in 5 s is refused with 70017 before recording begins. One expiring in
        // 600 s is accepted but calls the update callback once.
        engine.setAuthInfo("warrant-placeholder", now + 5);
        engine.start();
        events.await("end:70017");
        assertFalse(events.has("begin"));

        // about to expire: asks for a new warrant and still records
        engine.setAuthInfo("warrant-placeholder", now + 600);
        engine.start();
        events.await("begin");
        assertEquals(1, updates.get());
        engine.stop();
        events.await("end:0");
    }

    @Test
    public void microphone_networkErrorEndsAndStopsRecording() throws Exception {
        // The .invalid top-level domain is reserved and never resolves. Creation still reports
        // ready, but the start ends with 16385 and recording stops without a result.
        SingEngine engine = readyEngine("wss://trial.invalid");
        engine.setStartCfg(engine.buildStartJson("user-1", request("en.word.score", "apple")));
        engine.start();
        events.await("end:16385");
        events.await("recordStop");
        assertTrue(events.results.isEmpty());
    }

    @Test
    public void microphone_cancelDeleteSafeAndDelete() throws Exception {
        SingEngine engine = readyEngine(LOOPBACK);
        engine.setAudioCreateCallback(events);
        engine.setStartCfg(engine.buildStartJson("user-1", request("en.word.score", "apple")));
        engine.start();
        events.await("begin");
        // Cancel ends the recording with recordStop; no end:0 or audio: event may appear anywhere
        // in this test.
        engine.cancel();
        events.await("recordStop");

        engine.start();
        events.await("begin", 2);
        // deleteSafe runs during the second recording, and the test waits for the init flag to
        // clear before starting again.
        engine.deleteSafe();
        waitUntil(() -> !engine.mIsEngineInitSuccess);
        engine.setListener(events);
        // A start after deleteSafe finds no engine and ends with 60002.
        engine.start();
        events.await("end:60002");
        assertFalse(events.has("end:0") || events.has("audio:"));
        // No cancelled recording may leave a WAV in the default folder; the folder may also not
        // exist.
        String[] left = new File(BaseSingEngine.getWavDefaultPath(app)).list();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void customAudio_feedStopCancel() throws Exception {
        SingEngine engine = readyEngine(LOOPBACK);
        engine.setStartCfg(engine.buildStartJson("user-1", request("en.word.score", "apple")));
        engine.startWithCustomAudio();
        events.await("begin");
        for (int i = 0; i < 5; i++) {
            // 1600 samples are 3200 bytes, 0.1 s at 16 kHz, so five chunks give a duration of
            // "0.50" and five volume updates of 75.
            byte[] chunk = pcm(1600, 8000);
            engine.ssoundFeedWithCustomAudio(chunk, chunk.length);
        }
        engine.stopWithCustomAudio();
        events.await("end:0");
        JSONObject score = events.results.get(0).getJSONObject("result");
        assertEquals("0.50", score.getString("duration"));
        assertEquals(100, score.getInt("total"));
        assertEquals(5, events.count("volume:75"));

        engine.startWithCustomAudio();
        engine.ssoundFeedWithCustomAudio(pcm(1600, 8000), 3200);
        // Cancelling after a feed gives a second recordStop but no new result.
        engine.cancelWithCustomAudio();
        events.await("recordStop", 2);
        assertEquals(1, events.results.size());
        // With nothing running, cancel answers 70003 and stop answers 70002.
        engine.cancelWithCustomAudio();
        events.await("end:70003");
        engine.stopWithCustomAudio();
        events.await("end:70002");
    }

    @Test
    public void realTimeMode_interimResultsUntilToggledOff() throws Exception {
        SingEngine engine = readyEngine(LOOPBACK);
        // With volume disabled, no "volume:" event may appear even though a tone is fed.
        engine.disableVolume();
        engine.setStartCfg(engine.buildStartJson("user-1", request("en.sent.score", "one two three four")));
        engine.enableRealTimeMode();
        engine.startWithCustomAudio();
        // Half a second of tone, then half a second of silence: two interim results are expected,
        // the first with a total of 36, and a final total of 36.
        engine.ssoundFeedWithCustomAudio(pcm(8000, 8000), 16000);
        engine.ssoundFeedWithCustomAudio(pcm(8000, 0), 16000);
        engine.stopWithCustomAudio();
        events.await("end:0");
        assertEquals(2, events.realTime.size());
        assertEquals(36, events.realTime.get(0).getJSONObject("result").getInt("total"));
        assertEquals(36, events.results.get(0).getJSONObject("result").getInt("total"));
        assertFalse(events.has("volume:"));

        // A second enableRealTimeMode call is expected to turn the mode off, so this round adds no
        // interim result and realTime stays at 2.
        engine.enableRealTimeMode();
        engine.startWithCustomAudio();
        engine.ssoundFeedWithCustomAudio(pcm(8000, 8000), 16000);
        engine.stopWithCustomAudio();
        events.await("end:0", 2);
        assertEquals(2, events.realTime.size());
    }

    @Test
    public void vad_frontAndBackTimeOut() throws Exception {
        SingEngine engine = new SingEngine(app);
        engine.setOpenVad(true, "vad.bin");
        // The fed lengths line up with these limits: 4800 silent samples at 16 kHz are exactly 300
        // ms.
        engine.setFrontVadTime(300);
        engine.setBackVadTime(500);
        create(engine, CoreProvideTypeEnum.CLOUD, LOOPBACK);
        events.await("ready");
        engine.setStartCfg(engine.buildStartJson("user-1", request("en.word.score", "apple")));
        engine.startWithCustomAudio();
        engine.ssoundFeedWithCustomAudio(pcm(4800, 0), 9600);
        events.await("frontVad");
        engine.stopWithCustomAudio();

        engine.startWithCustomAudio();
        // Tone comes first here, so the front timeout cannot fire. Then 6400 silent samples (400
        // ms) stay under the 500 back limit, and 1600 more reach it.
        engine.ssoundFeedWithCustomAudio(pcm(1600, 8000), 3200);
        engine.ssoundFeedWithCustomAudio(pcm(6400, 0), 12800);
        assertFalse(events.has("backVad"));
        engine.ssoundFeedWithCustomAudio(pcm(1600, 0), 3200);
        events.await("backVad");
        engine.stopWithCustomAudio();
        // Only the first, all-silent round may fire the front timeout.
        assertEquals(1, events.count("frontVad"));
    }

    @Test
    public void pcmFile_evaluatedWithMuteOrMissing() throws Exception {
        SingEngine engine = readyEngine(LOOPBACK);
        File pcm = new File(app.getFilesDir(), "speech.pcm");
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            // 8000 samples are 0.5 s, reported as "0.50".
            out.write(pcm(8000, 8000));
        }
        engine.setStartCfg(engine.buildStartJson("user-1", request("en.word.score", "apple")));
        engine.startWithPCM(pcm.getPath());
        events.await("end:0");
        assertEquals("0.50", events.results.get(0).getJSONObject("result").getString("duration"));

        // With eval stability on, the same file is expected to report three times the duration,
        // "1.50".
        engine.setOpenEvalStability(true);
        engine.startWithPCM(pcm.getPath());
        events.await("end:0", 2);
        assertEquals("1.50", events.results.get(1).getJSONObject("result").getString("duration"));

        engine.startWithPCM(new File(app.getFilesDir(), "missing.pcm").getPath());
        // A path with no file behind it ends with 70011.
        events.await("end:70011");
    }

    @Test
    public void native_evaluatesWithUnpackedResourceZip() throws Exception {
        File zip = new File(app.getFilesDir(), "res.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry's content is its own name; the test checks only that the entries are
            // unpacked under resource_en in external files.
            for (String name : new String[]{"eval/bin/eng.wrd.bin", "eval/bin/eng.snt.bin"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        SingEngine engine = new SingEngine(app);
        engine.setUserNativeZipPath(zip.getPath());
        create(engine, CoreProvideTypeEnum.NATIVE, LOOPBACK);
        events.await("ready");
        assertTrue(new File(app.getExternalFilesDir(null), "resource_en/eval/bin/eng.wrd.bin").isFile());

        engine.setStartCfg(engine.buildStartJson("user-1", request("en.word.score", "apple")));
        engine.startWithCustomAudio();
        engine.ssoundFeedWithCustomAudio(pcm(3200, 8000), 6400);
        engine.stopWithCustomAudio();
        events.await("end:0");
        assertEquals("native", events.results.get(0).getString("coreProvideType"));

        engine.setStartCfg(engine.buildStartJson("user-1", request("cn.word.score", "你好")));
        engine.startWithCustomAudio();
        // The zip holds only English resources, and a Chinese core type is expected to end with
        // 40003 at start.
        events.await("end:40003");

        // an unzip folder that can't be made: unpacked to the default folder instead
        SingEngine second = new SingEngine(app);
        second.setUserNativeZipPath(zip.getPath());
        // No folder can be made under a regular file, yet creation must still reach ready with no
        // 70014.
        second.setUserNativeUnZipPath(new File(zip, "sub").getPath());
        create(second, CoreProvideTypeEnum.NATIVE, LOOPBACK);
        events.await("ready", 2);
        assertFalse(events.has("end:70014"));
    }

    @Test
    public void native_withoutResourceZipFails() throws Exception {
        SingEngine engine = new SingEngine(app);
        engine.setUserNativeZipPath(new File(app.getFilesDir(), "none.zip").getPath());
        create(engine, CoreProvideTypeEnum.NATIVE, LOOPBACK);
        // A missing zip reports 70014 and then 60001, and never ready.
        events.await("end:70014");
        events.await("end:60001");
        assertFalse(events.has("ready"));

        File zip = new File(app.getFilesDir(), "slip.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry whose name climbs out of the target folder must fail with 70014 and must
            // not be written outside it.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
        }
        SingEngine slip = new SingEngine(app);
        slip.setUserNativeZipPath(zip.getPath());
        create(slip, CoreProvideTypeEnum.NATIVE, LOOPBACK);
        events.await("end:70014", 2);
        assertFalse(new File(app.getExternalFilesDir(null), "outside.txt").exists());
    }

    @Test
    public void playback_playsRecordingUntilDoneOrStopped() throws Exception {
        SingEngine engine = readyEngine(LOOPBACK);
        File wav = new File(app.getFilesDir(), "play.wav");
        writeWav(wav, pcm(4800, 8000));
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        engine.playback(wav.getPath());
        events.await("played");
        // 4800 samples × 2 bytes = 9600 bytes, the whole data part of the file.
        assertEquals(9600, played.get());

        writeWav(wav, pcm(48000, 8000));
        played.set(0);
        // 48000 samples are 96000 bytes. Stopping once some have played must end playback early,
        // still with a played event.
        engine.playWithInterrupt(wav.getPath());
        waitUntil(() -> played.get() > 0);
        engine.stopPlayBack();
        events.await("played", 2);
        assertTrue(played.get() < 96000);
    }

    @Test
    public void uploadLog_answersWithoutNetworkOrFile() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the answer is 5.
        BaseSingEngine.uploadLog(app, TRIAL_KEY, "user-1", (code, msg) -> answers.add(code + ""));
        new File(app.getExternalFilesDir(null), "crash.txt").delete();
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored but no crash file, the answer is 2.
        BaseSingEngine.uploadLog(app, TRIAL_KEY, "user-1", (code, msg) -> answers.add(code + ""));
        new SingEngine(app); // makes the empty crash file
        // An empty crash file answers 3.
        BaseSingEngine.uploadLog(app, TRIAL_KEY, "user-1", (code, msg) -> answers.add(code + ""));
        // Asserted right after the calls, so each answer is expected before uploadLog returns.
        assertEquals(List.of("5", "2", "3"), answers);
    }

    // ----------------------------------------------------------------------------------------

    private void create(SingEngine engine, CoreProvideTypeEnum type, String server) throws Exception {
        // Events receives all callbacks, and the init JSON is built from TRIAL_KEY before
        // createEngine starts creation.
        engine.setListener(events);
        engine.setServerType(type);
        engine.setTestServerAPI(server);
        engine.setNewCfg(engine.buildInitJson(TRIAL_KEY, "placeholder"));
        engine.createEngine("user-1");
    }

    private SingEngine readyEngine(String server) throws Exception {
        SingEngine engine = new SingEngine(app);
        // Counts earlier ready events, so the wait is for this engine's own ready when several
        // engines share events.
        int ready = events.count("ready");
        create(engine, CoreProvideTypeEnum.CLOUD, server);
        events.await("ready", ready + 1);
        return engine;
    }

    private static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static JSONObject request(String coreType, String refText) throws Exception {
        return new JSONObject().put("coreType", coreType).put("refText", refText);
    }

    /** 16 kHz 16-bit sine of 500 Hz, little-endian */
    private static byte[] pcm(int samples, int amplitude) {
        // At 16 kHz, a 500 Hz sine takes 32 samples per period; each sample is stored low byte
        // first.
        byte[] out = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int v = (int) Math.round(amplitude * Math.sin(2 * Math.PI * 500 * i / 16000.0));
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return out;
    }

    private static int le32(byte[] b, int off) {
        // Masking each byte with 0xff stops sign extension; otherwise a byte of 0x80 would set all
        // the high bits.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    private static void writeWav(File file, byte[] data) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Drops any earlier contents when the file is reused.
            out.setLength(0);
            byte[] h = new byte[44];
            System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
            System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
            // Each row is {offset, value, byte width}; the values describe 16 kHz mono 16-bit
            // audio, with a byte rate of 32000 and a block align of 2.
            int[][] fields = {{4, 36 + data.length, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 16000, 4},
                    {28, 32000, 4}, {32, 2, 2}, {34, 16, 2}, {40, data.length, 4}};
            for (int[] f : fields) {
                for (int i = 0; i < f[2]; i++) {
                    // Writes the value little-endian, lowest byte at the offset.
                    h[f[0] + i] = (byte) (f[1] >> (8 * i));
                }
            }
            System.arraycopy("data".getBytes(), 0, h, 36, 4);
            out.write(h);
            out.write(data);
        }
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 s and fails the test on timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** What the engine reported, in order. */
    private static final class Events implements OnRealTimeResultListener, AudioCreateCallback {
        /**
         * One entry per callback, as prefix plus value, in arrival order; results, realTime and
         * ends keep the full payloads.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<JSONObject> results = new CopyOnWriteArrayList<>();
        final List<JSONObject> realTime = new CopyOnWriteArrayList<>();
        final List<ResultBody> ends = new CopyOnWriteArrayList<>();

        boolean has(String prefix) {
            return count(prefix) > 0;
        }

        int count(String prefix) {
            return (int) log.stream().filter(e -> e.startsWith(prefix)).count();
        }

        String await(String prefix) throws InterruptedException {
            return await(prefix, 1);
        }

        /** waits for the n-th event starting with prefix, returns it */
        String await(String prefix, int n) throws InterruptedException {
            // Returns the n-th matching entry in log order; for example, await("end:0", 2) waits
            // for the second finished evaluation.
            waitUntil(() -> count(prefix) >= n);
            List<String> found = new ArrayList<>();
            log.stream().filter(e -> e.startsWith(prefix)).forEach(found::add);
            return found.get(n - 1);
        }

        @Override public void onBegin() { log.add("begin"); }
        @Override public void onResult(JSONObject result) { results.add(result); }
        @Override public void onEnd(ResultBody body) { ends.add(body); log.add("end:" + body.getCode()); }
        @Override public void onUpdateVolume(int volume) { log.add("volume:" + volume); }
        @Override public void onFrontVadTimeOut() { log.add("frontVad"); }
        @Override public void onBackVadTimeOut() { log.add("backVad"); }
        /**
         * Buffers are ignored; only discrete events are logged.
         */
        @Override public void onRecordingBuffer(byte[] buffer, int size) { }
        @Override public void onRecordLengthOut() { log.add("lengthOut"); }
        @Override public void onReady() { log.add("ready"); }
        @Override public void onPlayCompeleted() { log.add("played"); }
        @Override public void onRecordStop() { log.add("recordStop"); }
        @Override public void onRealTimeEval(JSONObject result) { realTime.add(result); }
        @Override public void onAudioCreate(String path) { log.add("audio:" + path); }
    }
}
