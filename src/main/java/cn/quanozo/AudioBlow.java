/*
 * Detects loud sound on the microphone and forwards its normalized strength to native code. A
 * static singleton holds a volatile recording flag; blow() sets it and starts an AudioThread,
 * which reads 44100 Hz mono 16-bit PCM, turns each buffer into a value from 0 to 1, and calls
 * AudioBlowNative.blowAction when that value passes the thread's threshold. end() clears the flag,
 * which makes the thread leave its loop and release the recorder, and it also drops the singleton
 * and its lock, so the next blow() runs on a fresh instance.
 */
package cn.quanozo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioBlow {
    /**
     * Rates are tried in order, and the loop in analyze stops at the first one whose AudioRecord
     * initializes.
     */
    private static int [] samplingRates={44100};
    /**
     * The worker thread reads this flag on every pass of its loop, so it is volatile; the thread
     * reads its own instance's flag even after the singleton field is cleared.
     */
    private volatile boolean recording;
    private static AudioBlow audioBlow;
    Object mLock = new Object();
    
    public static AudioBlow getInstance() {
        if (audioBlow == null) {
            audioBlow = new AudioBlow();
        }
        return audioBlow;
    }
    
    private AudioBlow() {
        
    }
    
    public static void blow() {
        getInstance().startBlow();
    }
    
    public static void end() {
        getInstance().stop();
    }
    
    public void destory() {
        if (audioBlow != null) {
            audioBlow = null;
            mLock = null;
        }
    }
    
    public void startBlow()
    {
        // Only level 0 is used here, which gives a threshold of 0.7.
        AudioThread ah = new AudioThread(0);
        // The flag is set before start so that the new thread's first loop check sees true.
        recording = true;
        ah.start();
    }
    
    
    /**
     * The flag is cleared first so the running thread ends its loop after its current pass; the
     * singleton is dropped afterwards.
     */
    public void stop()
    {
        recording = false;
        destory();
    }
    
    private class AudioThread extends Thread
    {
        private float minVolume;
        //end() 会清空 mLock, 线程用自己持有的锁
        private final Object lock = mLock;
        
        /*
         * 构造函数
         * 0.7, 0.8, 0.9
         *
         */
        public AudioThread(int level)
        {
            // Any level other than 0, 1 or 2 leaves minVolume at its default of 0.0f, so every
            // value above zero would be forwarded.
            switch (level) {
            case 0:
                minVolume = 0.7f;
                break;
            case 1:
                minVolume = 0.8f;
                break;
            case 2:
                minVolume = 0.9f;
                break;
            }
        }
        
        private void analyze()
        {
            for (int n = 0; n < samplingRates.length; n++) {
                int bufferSize = AudioRecord.getMinBufferSize(samplingRates[n],AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,samplingRates[n],AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,bufferSize);
                // If the recorder fails to initialize, nothing is read and the next rate is tried;
                // the recorder is still released below.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    
                    short [] buffer = new short[bufferSize];
                    audioRecord.startRecording();
                    while (recording) {
                        //r是实际读取的数据长度
                        int r = audioRecord.read(buffer, 0, bufferSize);
                        long v = 0;
                        //将buffer内容取出，进行平方和运算
                        for (int i = 0; i < r; i++) {
                            // Each product fits in an int, because a 16-bit sample squared is at
                            // most 2^30; the running sum is kept in a long.
                            v += buffer[i] * buffer[i];
                        }
                        // 平方和除以实际读出来的长度再求平均，即mean square
                        //再用对数转化为分贝
                        double mean = v / (double) r;
                        // When r is 0, mean is 0/0 = NaN, every comparison below fails, result
                        // ends as NaN, and nothing is forwarded.
                        double volume = 10 * Math.log10(mean);
                        //计算最低的分贝值
                        double minValue = -80;
                        double maxValue = 0.0;
                        double result;
                        //将分贝值平移到 -80~0 的区间
                        double level = volume + minValue;
                        
                        // 10^(-80*0.05) = 10^-4 is the amplitude ratio of the -80 floor;
                        // subtracting it and rescaling maps the floor to 0 and 0 dB to 1.
                        double baseValue = Math.pow(10,minValue * 0.05f);
                        // Example: a volume of 74 gives level -6, 10^(-0.3) ≈ 0.501, about 0.501
                        // after rescaling, and a square root of about 0.708, which passes 0.7; a
                        // volume of 60 gives about 0.316; 80 or more gives 1.0; below 0 gives 0.
                        if (level < minValue) {
                            result = 0.0;
                        } else if (level >= maxValue) {
                            result = 1.0;
                        } else {
                            level = Math.pow(10,level * 0.05f);
                            result = (level - baseValue) * (1.0 / (1.0 - baseValue));
                            result = Math.pow(result,0.5);
                        }
                        
                        Log.d("AudioBlow","\u5e73\u5747\u5206\u8d1d\u503c:" + volume + "\u6700\u4f4e\u7ed3\u679c:" + result);
                        
                        // Only values strictly above the thread's threshold reach native code;
                        // quieter buffers are only logged.
                        if (result > minVolume) {
                            AudioBlowNative.blowAction((float)result);
                        }
                        //每次计算后等待100毫秒
                        synchronized (lock) {
                            try {
                                // A timed wait on the thread's own lock acts as a 100 ms pause
                                // between reads; an interrupt is printed and the loop continues.
                                lock.wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    audioRecord.stop();
                    // The index is pushed past the end so that no further rate is tried once a
                    // recording session has run.
                    n = samplingRates.length;
                }
                //释放录音
                audioRecord.release();
            }
        }
        
        @Override
        public void run()
        {
            analyze();
        }
    }
}
