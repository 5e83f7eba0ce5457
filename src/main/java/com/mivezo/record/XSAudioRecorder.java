/*
 * Records 16-bit PCM from the microphone on a worker thread, writing each chunk to a WAV or raw
 * PCM file and passing it to a callback; one shared instance serves the process. start validates
 * the format, opens AudioRecord and the output file, then spawns record, which loops until one of
 * the end methods changes mEndMode. record then stops the recorder, fills in the WAV header,
 * deletes the file on cancel, clears mRecording and fires the callbacks chosen by the end mode. A
 * new start is refused until that cleanup has cleared mRecording.
 */
package com.mivezo.record;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.mivezo.utils.LocalLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 麦克风录音: 每 interval 毫秒读一次 AudioRecord (引擎所设的采样率与声道数 setAudioFormat, 默认16000Hz 单声道; 16位),
 * 写入录音文件 (audioType 0 wav, 2 pcm; 1 mp3 本机没有编码器, 不能录) 并交给 onAudioData
 */
public class XSAudioRecorder {

    private static final String TAG = "XSAudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLE_BYTES = 2;
    private static final int CHANNELS = 1;
    /**
     * Space reserved at the start of the file for a WAV header, filled in once the data length is
     * known.
     */
    private static final int WAV_HEADER_SIZE = 44;

    private static final int AUDIO_TYPE_WAV = 0;
    private static final int AUDIO_TYPE_MP3 = 1;

    /** 录音结束的方式 */
    private static final int RUNNING = 0;
    private static final int STOP = 1;          // 正常结束, 回调 onRecordStop
    private static final int STOP_RECORD = 2;   // 只停录音, 不回调引擎
    private static final int CANCEL = 3;        // 取消, 删除录音文件, 回调 onCancel
    private static final int CANCEL_QUIET = 4;  // 安全释放, 删除录音文件, 回调 onCancelQuiet

    private static XSAudioRecorder sInstance;

    /**
     * Set by start on the caller thread and cleared by the worker only after the file is closed,
     * so it covers the whole cleanup.
     */
    private volatile boolean mRecording = false;
    /**
     * Written by end under the lock and read by the worker loop on every pass; the first
     * non-RUNNING value wins and decides which callbacks run.
     */
    private volatile int mEndMode = RUNNING;
    /**
     * Used both to open AudioRecord and to write the WAV header at the end, so it must not change
     * mid-recording; setAudioFormat enforces that.
     */
    private int mSampleRate = SAMPLE_RATE;
    private int mChannels = CHANNELS;

    public interface OnAudioDataCallback {
        void onBeginRecorder();

        void onRecordStop();

        void onCancel();

        void onCancelQuiet();

        void onAudioCreate(String path);

        void onAudioData(byte[] buffer, int size);

        void onError(int errorCode, String errorMsg);
    }

    /**
     * Synchronized lazy creation, so all callers share one recorder and its recording flag.
     */
    public static synchronized XSAudioRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new XSAudioRecorder();
        }
        return sInstance;
    }

    private XSAudioRecorder() {
    }

    /**
     * 设置下次录音的格式 (引擎的 sampleRate 8000或16000, channel 1或2); 录音中不变
     */
    public synchronized void setAudioFormat(long sampleRate, int channels) {
        if (!mRecording) {
            // Calls made while recording are ignored, not queued; the long rate is narrowed to
            // int, and values such as 8000 or 16000 fit.
            mSampleRate = (int) sampleRate;
            mChannels = channels;
        }
    }

    /**
     * 开始录音
     *
     * @param interval      每次读取录音的间隔 (毫秒)
     * @param evalStability 录音不足1秒时补充静音 mute
     * @param mute          静音数据
     * @param path          录音文件路径 (没有后缀时按 audioType 加上)
     * @param audioSource   录音源
     * @param audioType     0 wav, 1 mp3, 2 pcm
     * @return 是否开始录音
     */
    public synchronized boolean start(long interval, boolean evalStability, byte[] mute, String path, int audioSource,
                                      int audioType, OnAudioDataCallback callback) {
        LocalLog.w(TAG, "start: " + path + " audioType: " + audioType);
        // Only one recording at a time; the refusal returns false and fires no callback.
        if (mRecording) {
            LocalLog.e(TAG, "already recording");
            return false;
        }
        if (audioType == AUDIO_TYPE_MP3) {
            LocalLog.e(TAG, "no mp3 encoder");
            return false;
        }
        File file = new File(getFilePath(path, audioType));
        // Bytes per read are rate × 2 bytes × channels × interval / 1000, e.g. 16000 Hz mono at
        // 100 ms gives 3200 bytes; an interval of 0 or less gives 0 and is rejected below.
        int chunkSize = (int) (mSampleRate * SAMPLE_BYTES * mChannels * interval / 1000);
        int channelMask = mChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // getMinBufferSize returns a negative error code for unsupported parameters, which the
        // check below catches.
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        if (chunkSize <= 0 || minBufferSize <= 0) {
            LocalLog.e(TAG, "bad buffer size, interval: " + interval + " minBufferSize: " + minBufferSize);
            return false;
        }
        AudioRecord audioRecord;
        try {
            // The internal buffer is the larger of the device minimum and two chunks, e.g. 6400
            // bytes for a 3200-byte chunk unless the minimum is larger.
            audioRecord = new AudioRecord(audioSource, mSampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, chunkSize * 2));
        } catch (RuntimeException e) {
            LocalLog.e(TAG, "new AudioRecord failed: " + e);
            return false;
        }
        // Construction can return an uninitialized recorder instead of throwing; it must still be
        // released.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            LocalLog.e(TAG, "AudioRecord not initialized");
            audioRecord.release();
            return false;
        }
        RandomAccessFile out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            out = new RandomAccessFile(file, "rw");
            // Truncates any earlier file at this path.
            out.setLength(0);
            if (audioType == AUDIO_TYPE_WAV) {
                // Zero placeholder header that record overwrites with the real sizes at the end.
                out.write(new byte[WAV_HEADER_SIZE]);
            }
            audioRecord.startRecording();
        } catch (IOException | RuntimeException e) {
            LocalLog.e(TAG, "start failed: " + e);
            audioRecord.release();
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            return false;
        }
        // The flags are set only after everything has opened, so a failed start leaves the
        // recorder idle; from here on the thread owns the AudioRecord and the file.
        mRecording = true;
        mEndMode = RUNNING;
        RandomAccessFile output = out;
        Thread thread = new Thread(() -> record(audioRecord, output, file, audioType, chunkSize, evalStability, mute, callback),
                "XSAudioRecorder");
        thread.start();
        return true;
    }

    private void record(AudioRecord audioRecord, RandomAccessFile out, File file, int audioType, int chunkSize,
                        boolean evalStability, byte[] mute, OnAudioDataCallback callback) {
        callback.onBeginRecorder();
        byte[] buffer = new byte[chunkSize];
        long total = 0;
        long startTime = System.currentTimeMillis();
        while (mEndMode == RUNNING) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // A negative read is an AudioRecord error code, passed on as errorCode; it ends like
            // stop, so onRecordStop and onAudioCreate still follow.
            if (read < 0) {
                callback.onError(read, "AudioRecord read error: " + read);
                mEndMode = STOP;
                break;
            }
            try {
                out.write(buffer, 0, read);
            } catch (IOException e) {
                callback.onError(AudioRecord.ERROR, "write record file failed: " + e.getMessage());
                mEndMode = STOP;
                break;
            }
            total += read;
            // The same buffer is reused for the next read, so the callback must copy any bytes it
            // keeps.
            callback.onAudioData(buffer, read);
            // 按录音时长读取 (AudioRecord没有阻塞时不超前)
            long due = startTime + total * 1000 / (mSampleRate * SAMPLE_BYTES * mChannels);
            // due is the wall-clock time at which the audio read so far ends; e.g. after 9600
            // bytes at 32000 bytes per second it is startTime + 300, and the loop sleeps until
            // then.
            long wait = due - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // The interrupt status is restored and the loop exits with mEndMode still
                    // RUNNING, which falls into the default branch and reports a normal stop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // The mode is read once, so file deletion and the callback choice agree.
        int endMode = mEndMode;
        try {
            // stop may throw IllegalStateException; release and the file cleanup run regardless.
            audioRecord.stop();
        } catch (IllegalStateException e) {
            LocalLog.e(TAG, "AudioRecord stop failed: " + e);
        }
        audioRecord.release();
        try {
            if (audioType == AUDIO_TYPE_WAV) {
                out.seek(0);
                // The header now carries the real data length held in total.
                out.write(wavHeader(total));
            }
            out.close();
        } catch (IOException e) {
            LocalLog.e(TAG, "close record file failed: " + e);
        }
        // Both cancel modes delete the file before any callback runs.
        if (endMode == CANCEL || endMode == CANCEL_QUIET) {
            file.delete();
        }
        // Cleared before the callbacks, so a callback may start a new recording.
        mRecording = false;
        LocalLog.w(TAG, "record end, mode: " + endMode + " bytes: " + total);

        switch (endMode) {
            case CANCEL:
                callback.onCancel();
                break;
            case CANCEL_QUIET:
                callback.onCancelQuiet();
                break;
            case STOP_RECORD:
                callback.onAudioCreate(file.getPath());
                break;
            default:
                // A recording shorter than mute.length bytes gets the whole mute buffer sent once
                // to onAudioData but not written to the file; mute must be non-null whenever
                // evalStability is true.
                if (evalStability && total < mute.length) {
                    callback.onAudioData(mute, mute.length);
                }
                callback.onRecordStop();
                callback.onAudioCreate(file.getPath());
                break;
        }
    }

    /**
     * Returns false when idle or when another end call already won, so only the first end per
     * recording takes effect; the loop sees it after its current read and sleep, so the callbacks
     * arrive later on the worker thread.
     */
    private synchronized boolean end(int mode) {
        if (!mRecording || mEndMode != RUNNING) {
            return false;
        }
        mEndMode = mode;
        return true;
    }

    /**
     * 结束录音, 回调 onRecordStop 与 onAudioCreate
     */
    public void stop() {
        LocalLog.w(TAG, "stop");
        end(STOP);
    }

    /**
     * 只停止录音 (引擎已释放), 回调 onAudioCreate
     */
    public void stopRecord() {
        LocalLog.w(TAG, "stopRecord");
        end(STOP_RECORD);
    }

    /**
     * 取消录音, 删除录音文件, 回调 onCancel
     *
     * @return 是否正在录音并已取消
     */
    public boolean cancel() {
        LocalLog.w(TAG, "cancel");
        return end(CANCEL);
    }

    /**
     * 停止录音后安全释放引擎, 删除录音文件, 回调 onCancelQuiet
     */
    public void deleteSafe() {
        LocalLog.w(TAG, "deleteSafe");
        end(CANCEL_QUIET);
    }

    public boolean isRecording() {
        return mRecording;
    }

    private static String getFilePath(String path, int audioType) {
        // A path with a known extension, .m included, is kept even if the extension differs from
        // audioType; otherwise type 0 gets .wav and any other type .pcm, e.g. rec/a with type 2
        // becomes rec/a.pcm.
        if (path.endsWith(".wav") || path.endsWith(".mp3") || path.endsWith(".pcm") || path.endsWith(".m")) {
            return path;
        }
        return path + (audioType == AUDIO_TYPE_WAV ? ".wav" : ".pcm");
    }

    /**
     * 44字节的 RIFF/WAVE 文件头 (小端)
     */
    private byte[] wavHeader(long dataLength) {
        int byteRate = mSampleRate * SAMPLE_BYTES * mChannels;
        byte[] header = new byte[WAV_HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF size counts everything after these 8 bytes, the 36 header bytes plus the data,
        // e.g. 32000 data bytes give 32036.
        putInt(header, 4, (int) (dataLength + 36));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        // A fmt chunk length of 16 and format tag 1 mark plain PCM.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, mChannels);
        putInt(header, 24, mSampleRate);
        putInt(header, 28, byteRate);
        // Block align is bytes per frame, 4 for 16-bit stereo; offset 34 holds bits per sample,
        // 16.
        putShort(header, 32, SAMPLE_BYTES * mChannels);
        putShort(header, 34, SAMPLE_BYTES * 8);
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataLength);
        return header;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian, lowest byte first, e.g. 16000 (0x3E80) is stored as 80 3E 00 00.
     */
    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }
}
