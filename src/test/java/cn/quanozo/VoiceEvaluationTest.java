/*
 * Exercises voice evaluation from QuanoZoViewer and AudioRecrodEngine down to the native
 * evaluation shadow, with a simulated tone of amplitude 8000 as the microphone. One callback
 * records successes, failures, volume updates and state changes into lists. These arrive on
 * background threads while the test thread polls them with TestHost.await. Each evaluating test
 * stores a speech account and waits for the native engine to be ready. It then starts, stops,
 * times out or cancels an evaluation and checks the reported JSON, the state sequence 0 then 1,
 * and the saved audio file.
 */
package cn.quanozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.quanozo.saassdk.TestHost;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanozo.lib.Cocos2dxHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Voice evaluation the engine asks for: QuanoZoViewer -> engine stand-in -> AudioRecrodEngine ->
 * XSVoiceEvaluation -> speech engine (trial placeholder account, loopback trial server) and back.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceEvaluationTest {
    /**
     * Written from engine threads and read by the test thread, hence copy-on-write lists.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<String> failures = new CopyOnWriteArrayList<>();
    /**
     * Values passed to voiceEvaluationState: a finished evaluation is expected to report 0 at its
     * start and 1 at its end.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<Integer> volumes = new CopyOnWriteArrayList<>();
    private final XSVoiceEvaluationCallback callback = new XSVoiceEvaluationCallback() {
        @Override
        public void success(String info) {
            results.add(info);
        }

        @Override
        public void failure(int errcode, String errdoc) {
            failures.add(errcode + " " + errdoc);
        }

        @Override
        public void volumeChange(int volume) {
            volumes.add(volume);
        }

        @Override
        public void voiceEvaluationState(int endRecord) {
            states.add(endRecord);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.setUp();
        ShadowXSNativeVoiceEvaluation.reset();
        ShadowAudioRecord.setSource(new AudioInputTest.Tone(8000));
        // Evaluation reaches the host through this static activity, so it is set before each test
        // and cleared after.
        Cocos2dxHelper.sActivity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void tearDown() {
        // Waits while exactly one state has arrived, meaning an evaluation has started but not
        // ended, so clear does not race an evaluation that is ending.
        TestHost.await(() -> states.size() != 1);
        AudioRecrodEngine.clear();
        Cocos2dxHelper.sActivity = null;
        ShadowAudioRecord.clearSource();
    }

    private void initEngine() {
        // Stores key, secret and server for the app before init reads them.
        TestHost.putSpeechAccount(app, "t-placeholder", "placeholder", "ws://trial.localhost:8090");
        AudioRecrodEngine.xsVoiceEvaluationInit();
        TestHost.await(ShadowXSNativeVoiceEvaluation::isEngineReady);
    }

    @Test
    public void evaluationFromViewerReturnsScoreOfRecording() throws Exception {
        initEngine();
        QuanoZoViewer.startVoiceEvaluation("hello world", QuanoZoViewer.XSOralType.TypeSentence, callback);
        // Ten volume updates show the microphone has been feeding audio before the stop.
        TestHost.await(() -> volumes.size() >= 10);
        AudioRecrodEngine.stopXSVoiceEvaluation();
        TestHost.await(() -> states.size() == 2 && !results.isEmpty());

        JSONObject answer = new JSONObject(results.get(0));
        assertEquals("en.sent.score", answer.getString("coreType"));
        assertEquals("hello world", answer.getString("refText"));
        assertTrue(answer.getJSONObject("result").getDouble("voiced") > 0);
        assertTrue(answer.getJSONObject("result").getInt("total") > 0);
        assertEquals(List.of(0, 1), states);
        assertTrue(volumes.get(0) > 0);
        assertTrue(failures.isEmpty());
        File audio = new File(AudioRecrodEngine.getAudioPath());
        assertTrue(audio.getName().endsWith(".wav"));
        // That is 44 header bytes plus at least 16000 bytes of samples.
        assertTrue(audio.length() > 44 + 16000);
    }

    @Test
    public void timeoutStopsRecordingInAudioTypeAsked() {
        initEngine();
        QuanoZoViewer.setEvaluatingParameter(16000, 2, 1, "pcm", true, 1, 1);
        // No stop call follows, so the evaluation must end through this timeout alone.
        QuanoZoViewer.setEvaluationTimeout(0.5);
        QuanoZoViewer.startVoiceEvaluation("你好", QuanoZoViewer.XSOralType.TypeChineseWord, callback);
        TestHost.await(() -> states.size() == 2 && !results.isEmpty());
        assertTrue(results.get(0).contains("\"coreType\":\"cn.word.score\""));
        assertEquals(List.of(0, 1), states);
        assertTrue(AudioRecrodEngine.getAudioPath().endsWith(".pcm"));
    }

    @Test
    public void cancelEndsRecordingWithoutResult() {
        initEngine();
        QuanoZoViewer.startVoiceEvaluation("cat", QuanoZoViewer.XSOralType.TypeWord, callback);
        TestHost.await(() -> !volumes.isEmpty());
        AudioRecrodEngine.cancleXSVoiceEvaluation();
        TestHost.await(() -> states.size() == 2);
        // Leaves time for a late result or failure to arrive before asserting that none did.
        AudioInputTest.sleep(200);
        assertTrue(results.isEmpty());
        assertTrue(failures.isEmpty());
        assertFalse(new File(AudioRecrodEngine.getAudioPath()).exists());
    }

    @Test
    public void engineErrorReachesHostAsFailure() {
        initEngine();
        QuanoZoViewer.setXSVoiceEvaluationCallback(callback);
        // 99 is passed as the type code; the engine is expected to fail with 40002 without ever
        // reporting a state.
        AudioRecrodEngine.xsVoiceEvaluation("cat", 99);
        TestHost.await(() -> !failures.isEmpty());
        assertTrue(failures.get(0).startsWith("40002 "));
        assertTrue(states.isEmpty());
    }

    @Test
    public void hostWithoutSpeechAccountGetsFailureAndNoEngine() {
        QuanoZoViewer.setXSVoiceEvaluationCallback(callback);
        AudioRecrodEngine.xsVoiceEvaluationInit();
        QuanoZoViewer.startVoiceEvaluation("cat", QuanoZoViewer.XSOralType.TypeWord, callback);
        // Without an account, init and start each report one failure: 60000 and then 60002.
        TestHost.await(() -> failures.size() == 2);
        assertTrue(failures.get(0).startsWith("60000 "));
        assertTrue(failures.get(1).startsWith("60002 "));
        assertFalse(ShadowXSNativeVoiceEvaluation.isEngineReady());
    }
}
