/*
 * Plays a recording file through a streaming AudioTrack, on a new thread for each playback. The
 * singleton holds the current Playing task. play refuses to start while that task is unfinished.
 * playWithInterrupt flags the current task and starts a new one at once, while stopPlay only flags
 * it. Each task reads the format from a .wav header or assumes 16 kHz mono 16-bit, and feeds the
 * file in buffers paced to real time. Whatever the outcome, it releases the track, marks itself
 * finished and calls its listener.
 */
package com.mivezo.record;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.mivezo.utils.LocalLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用 AudioTrack 播放录音 (wav 按文件头, 其他按 16000Hz 单声道 16位 pcm; mp3 不能播放),
 * 播放完或被打断时回调 done
 */
public class StreamAudioPlayer {

    private static final String TAG = "StreamAudioPlayer";
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int WAV_HEADER_SIZE = 44;

    private static StreamAudioPlayer sInstance;

    /**
     * 播放结束 (播放完或被打断)
     */
    public interface OnPlayEndListener {
        void onPlayEnd();
    }

    /**
     * Holds the last started task; play reads it to decide whether playback is in progress, and
     * stopPlay flags it. The synchronized methods guard this field.
     */
    private Playing mPlaying;

    public static synchronized StreamAudioPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new StreamAudioPlayer();
        }
        return sInstance;
    }

    private StreamAudioPlayer() {
    }

    /**
     * 播放录音, 正在播放时不播放
     */
    public synchronized void play(String path, OnPlayEndListener done) {
        LocalLog.w(TAG, "play: " + path);
        // A null or finished task lets play start. finished is set only in the task's finally
        // block, so until then any new play call is ignored.
        if (mPlaying != null && !mPlaying.finished) {
            LocalLog.w(TAG, "is playing, ignore: " + path);
            return;
        }
        startPlaying(path, done);
    }

    /**
     * 打断正在播放的录音, 播放新的录音
     */
    public synchronized void playWithInterrupt(String path, OnPlayEndListener done) {
        LocalLog.w(TAG, "playWithInterrupt: " + path);
        // The old thread may still be writing its current buffer when the new one starts, because
        // stopPlay only sets a flag that the old loop checks before each read.
        stopPlay();
        startPlaying(path, done);
    }

    /**
     * 停止播放
     */
    public synchronized void stopPlay() {
        LocalLog.w(TAG, "stopPlay");
        if (mPlaying != null) {
            mPlaying.interrupted = true;
        }
    }

    private void startPlaying(String path, OnPlayEndListener done) {
        Playing playing = new Playing(path, done);
        mPlaying = playing;
        // mPlaying is set before the thread starts, so a following play call sees the new task.
        new Thread(playing, "StreamAudioPlayer").start();
    }

    private static final class Playing implements Runnable {
        final String path;
        final OnPlayEndListener done;
        /**
         * Volatile because callers set interrupted from their own thread while the play thread
         * reads it, and play reads finished after the play thread has written it.
         */
        volatile boolean interrupted = false;
        volatile boolean finished = false;

        Playing(String path, OnPlayEndListener done) {
            this.path = path;
            this.done = done;
        }

        @Override
        public void run() {
            AudioTrack track = null;
            try (InputStream in = new FileInputStream(path)) {
                // The mp3 check runs after the file is opened, so a missing mp3 file fails on the
                // open instead. Either way it ends in the catch, and done is still called.
                if (path.endsWith(".mp3")) {
                    throw new IOException("mp3 can not be played");
                }
                int sampleRate = DEFAULT_SAMPLE_RATE;
                int channels = 1;
                int bits = 16;
                if (path.endsWith(".wav")) {
                    // Offsets follow the 44-byte WAV layout: channels at 22, sample rate at 24,
                    // bits per sample at 34. Reading then continues from byte 44. A first read
                    // returning fewer than 44 bytes counts as a bad header.
                    byte[] header = new byte[WAV_HEADER_SIZE];
                    if (in.read(header) != WAV_HEADER_SIZE) {
                        throw new IOException("bad wav header");
                    }
                    channels = readShort(header, 22);
                    sampleRate = readInt(header, 24);
                    bits = readShort(header, 34);
                }
                // Only a value of 2 selects stereo, and only 8 selects 8-bit. Any other channel
                // count or bit depth plays as mono 16-bit.
                int channelMask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
                int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
                // Example: 16000 Hz mono 16-bit gives 32000 bytes per second. The buffer is then
                // 3200 bytes (a tenth of that), or the platform minimum if that is larger.
                int bytesPerSecond = sampleRate * channels * bits / 8;
                int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding), bytesPerSecond / 10);
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                        .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate)
                                .setChannelMask(channelMask).setEncoding(encoding).build())
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                track.play();
                byte[] buffer = new byte[bufferSize];
                long written = 0;
                long startTime = System.currentTimeMillis();
                int len;
                // The loop stops on interrupt or end of file; a read of 0 bytes also ends it.
                while (!interrupted && (len = in.read(buffer)) > 0) {
                    track.write(buffer, 0, len);
                    written += len;
                    // 按音频时长播放 (write没有阻塞时不超前)
                    long wait = startTime + written * 1000 / bytesPerSecond - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
                track.stop();
            } catch (IOException | RuntimeException | InterruptedException e) {
                LocalLog.e(TAG, "play failed: " + path + " " + e);
            } finally {
                // The track is released whether playback ended, was interrupted or failed.
                // finished is set before done runs, so a play call made from inside done is
                // accepted.
                if (track != null) {
                    track.release();
                }
                finished = true;
                LocalLog.w(TAG, "play end: " + path + " interrupted: " + interrupted);
                if (done != null) {
                    done.onPlayEnd();
                }
            }
        }
    }

    private static int readShort(byte[] b, int off) {
        // Little-endian 16-bit read: bytes 01 00 give 1.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] b, int off) {
        // Little-endian 32-bit read: bytes 80 3E 00 00 give 16000.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
