/*
 * Drives AudioBlow and AudioRecorder against a simulated microphone and checks what reaches the
 * native blow shadow and what lands on disk. Each test installs an AudioRecordSource on
 * ShadowAudioRecord, starts capture, and polls with TestHost.await until the background reader has
 * had an effect. setUp resets the native shadow, and tearDown ends both capture paths and removes
 * the source, so no reader thread or volume leaks into the next test. The recording tests convert
 * the captured PCM with PcmToWav and check the 44-byte WAV header field by field against the raw
 * samples.
 */
package cn.quanozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.quanozo.saassdk.TestHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Blow detection and recording for the engine, from the microphone (ShadowAudioRecord). */
@RunWith(RobolectricTestRunner.class)
public class AudioInputTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The microphone: a square wave of the given amplitude, about as fast as real time. */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Peak of every sample: the tests expect 20000 to read as a full blow (volume 1.0) and 100
         * to give 0.
         */
        final int amplitude;
        /**
         * Counts read calls, so a test can wait until the microphone has really been polled before
         * asserting that nothing happened.
         */
        final AtomicInteger reads = new AtomicInteger();

        Tone(int amplitude) {
            this.amplitude = amplitude;
        }

        @Override
        public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
            // Fills size/2 little-endian 16-bit samples that alternate between +amplitude and
            // -amplitude; the i + 1 < size bound leaves a trailing odd byte untouched.
            for (int i = 0; i + 1 < size; i += 2) {
                short v = (short) ((i / 2) % 2 == 0 ? amplitude : -amplitude);
                b[off + i] = (byte) v;
                b[off + i + 1] = (byte) (v >> 8);
            }
            return pause(size);
        }

        @Override
        public int readInShortArray(short[] s, int off, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                s[off + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
            }
            return pause(size);
        }

        /**
         * Sleeps size/32 ms, capped at 20: a 320-byte read takes 10 ms, and anything from 640
         * bytes up takes 20 ms.
         */
        private int pause(int size) {
            reads.incrementAndGet();
            sleep(Math.min(20, size / 32));
            return size;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        TestHost.setUp();
        ShadowAudioBlowNative.reset();
    }

    @After
    public void tearDown() {
        // Ends both capture paths even after a failed test, so no reader keeps feeding the next
        // one.
        AudioBlow.end();
        AudioRecrodEngine.end();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void loudBlowReachesEngineUntilEnd() {
        ShadowAudioRecord.setSource(new Tone(20000));
        AudioBlow.blow();
        TestHost.await(() -> ShadowAudioBlowNative.getBlowVolume() > 0);
        assertEquals(1.0f, ShadowAudioBlowNative.getBlowVolume(), 0.001f);

        AudioBlow.end();
        // The first sleep lets reads already in flight land, and the reset clears them. The second
        // sleep gives any reader still running time to write again, so a final 0 shows nothing
        // arrives after end.
        sleep(200);
        ShadowAudioBlowNative.reset();
        sleep(300);
        assertEquals(0f, ShadowAudioBlowNative.getBlowVolume(), 0f);
    }

    @Test
    public void endWhileAnalysingStopsAndReleasesTheMicrophone() {
        AtomicReference<AudioRecord> mic = new AtomicReference<>();
        ShadowAudioRecord.setSourceProvider(record -> {
            mic.set(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] s, int off, int size, boolean blocking) {
                    // Ending from inside the read is the case of end arriving while a buffer is
                    // being analysed.
                    AudioBlow.end();
                    return size;
                }
            };
        });
        AudioBlow.blow();
        // release() leaves an AudioRecord in STATE_UNINITIALIZED, so the wait ends only once the
        // microphone was released; after that it must also be stopped.
        TestHost.await(() -> mic.get() != null && mic.get().getState() == AudioRecord.STATE_UNINITIALIZED);
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.get().getRecordingState());
    }

    @Test
    public void quietMicrophoneIsNoBlow() {
        Tone quiet = new Tone(100);
        ShadowAudioRecord.setSource(quiet);
        AudioBlow.blow();
        // Three reads give the quiet signal time to be judged before checking that the volume
        // stayed 0.
        TestHost.await(() -> quiet.reads.get() >= 3);
        assertEquals(0f, ShadowAudioBlowNative.getBlowVolume(), 0f);
    }

    @Test
    public void recordingMakesWavWhoseHeaderMatchesPcm() throws Exception {
        ShadowAudioRecord.setSource(new Tone(3000));
        AudioRecorder recorder = AudioRecorder.getInstance();
        recorder.setAudioSampleRate(16000);
        recorder.setAudioChannel(1);
        recorder.setAudioFormat(16);
        File wav = new File(tmp.getRoot(), "answer.wav");
        recorder.createDefaultAudio(wav.getPath());
        recorder.startRecord();
        assertEquals(AudioRecorder.Status.STATUS_START, recorder.getStatus());
        File pcm = new File(tmp.getRoot(), "answer.pcm");
        // 16000 bytes is half a second of 16 kHz mono 16-bit audio, which is 32000 bytes per
        // second.
        TestHost.await(() -> pcm.length() >= 16000);
        recorder.stopRecord();
        long length;
        // Polls until the PCM size holds steady across 100 ms, so the writer has flushed its last
        // buffer before the bytes are read.
        do {
            length = pcm.length();
            sleep(100);
        } while (pcm.length() != length);
        byte[] samples = Files.readAllBytes(pcm.toPath());

        assertTrue(PcmToWav.makePCMFileToWAVFile(pcm.getPath(), wav.getPath(), true, 16000, 1, 16));
        assertTrue(!pcm.exists());
        byte[] out = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(out, 0, 4, "US-ASCII"));
        // The RIFF size is the data size plus the 36 header bytes that follow this field.
        assertEquals(samples.length + 36, h.getInt(4));
        assertEquals("WAVEfmt ", new String(out, 8, 8, "US-ASCII"));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(16000, h.getInt(24));
        // Byte rate is 16000 × 1 channel × 16 bits / 8 = 32000, and block align is 1 × 16 / 8 = 2.
        assertEquals(32000, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(out, 36, 4, "US-ASCII"));
        assertEquals(samples.length, h.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(out, 44, out.length));
    }

    @Test
    public void recorderGuardsItsStates() {
        ShadowAudioRecord.setSource(new Tone(3000));
        AudioRecorder recorder = AudioRecorder.getInstance();
        // Before createDefaultAudio both calls are refused. After it, stop is refused until
        // recording starts, and a second start is refused while recording runs.
        assertThrows(IllegalStateException.class, recorder::startRecord);
        assertThrows(IllegalStateException.class, recorder::stopRecord);

        recorder.setAudioSampleRate(16000);
        recorder.setAudioChannel(1);
        recorder.setAudioFormat(16);
        recorder.createDefaultAudio(new File(tmp.getRoot(), "a.wav").getPath());
        assertThrows(IllegalStateException.class, recorder::stopRecord);
        recorder.startRecord();
        assertThrows(IllegalStateException.class, recorder::startRecord);
        recorder.stopRecord();
        sleep(100);
    }

    @Test
    public void missingPcmMakesNoWav() {
        File wav = new File(tmp.getRoot(), "none.wav");
        assertTrue(!PcmToWav.makePCMFileToWAVFile(new File(tmp.getRoot(), "none.pcm").getPath(),
                wav.getPath(), false, 16000, 1, 16));
        // A failed conversion must leave no output file behind.
        assertTrue(!wav.exists());
    }
}
