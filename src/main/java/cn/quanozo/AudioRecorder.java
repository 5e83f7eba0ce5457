/*
 * Records raw PCM from the microphone into a file on a background thread. Sample rate, channel and
 * encoding are static, so they persist across instances, and the setters translate plain numbers
 * into AudioFormat constants. Callers must run createDefaultAudio, which builds the AudioRecord
 * and sets the status to READY, before calling startRecord. startRecord begins capture, sets the
 * status to START and spawns a writer that loops while the status stays START. stopRecord, canel
 * and release each return the status to NO_READY and release the recorder, which ends the writer
 * loop, so every new recording needs createDefaultAudio again.
 */
package cn.quanozo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class AudioRecorder {
    /**
     * This value is shared by every instance and survives when end() drops the singleton; it stays
     * 0 until setAudioSampleRate is called.
     */
    private static int AUDIO_SAMPLE_RATE = 0;
    private static int AUDIO_CHANNEL = 0;
    private static int AUDIO_ENCODING = 1;
    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;
    
    private static AudioRecorder audioRecorder;
    
    private int audioFormat;
    private int audioChannel;
    
    //缓冲区字节大小
    private int bufferSizeInBytes = 0;
    //AudioName裸音频数据文件
    private String fileName;
    private AudioRecord audioRecord;
    /**
     * Volatile because the writer thread polls it while other threads change it.
     */
    private volatile Status status = Status.STATUS_NO_READY;
    public static AudioRecorder getInstance() {
        if (audioRecorder == null) {
            audioRecorder = new AudioRecorder();
        }
        return audioRecorder;
    }
    
    private AudioRecorder()
    {
    
    }
    
    
    //将音频数据写入文件
    private void writeDataTOFile(String currentFileName, AudioRecord record)
    {
        // The buffer is one minimum-size AudioRecord buffer in bytes, written out as-is, so the
        // file holds PCM with no header.
        byte[] audioData = new byte[bufferSizeInBytes];
        FileOutputStream fos = null;// 建立一个可存取字节的文件
        
        try {
            File file = new File(currentFileName);
            if (file.exists()) { // 如果文件存在，删除它
                file.delete();
            }
            // If the file cannot be opened, the recorder is released, which sets NO_READY, so the
            // loop below does not run and fos stays null.
            fos = new FileOutputStream(file);
        } catch (IllegalStateException e) {
            error(e.getMessage());
            // This exception is rethrown on the writer thread, not on the thread that called
            // startRecord.
            throw new IllegalStateException(e.getMessage());
        } catch (FileNotFoundException e) {
            error(e.getMessage());
            release();// 文件建不了则不录音
        }
        
        // Runs until another thread moves the status off START; a failed write is logged and
        // reading continues.
        while (status == Status.STATUS_START) {
            int readsize = record.read(audioData, 0, bufferSizeInBytes);
            if (readsize > 0 && fos != null) {
                try {
                    fos.write(audioData, 0, readsize);// 将录音的内容写入到文件
                } catch (IOException e) {
                    error(e.getMessage());
                }
            }
        }
        
        try {
            if (fos != null) {
                fos.close();// 关闭写入流
            }
        } catch (IOException e) {
            error(e.getMessage());
        }
    }
    
    public void end()
    {
        // canel releases the recorder and resets state; clearing the static field makes the next
        // getInstance build a new object, while the static format settings stay.
        if (audioRecorder != null) {
            canel();
            audioRecorder = null;
        }
    }
    
    public void setAudioSampleRate(int audioSampleRate)
    {
        AUDIO_SAMPLE_RATE = audioSampleRate;
    }
    
    public void setAudioChannel(int audioChannel)
    {
        this.audioChannel = audioChannel;
        // Only 1 and 2 change the channel mask; any other value keeps the previous setting, which
        // starts at 0.
        if (audioChannel == 1) {
            AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
        } else if (audioChannel == 2) {
            AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_STEREO;
        }
    }
    
    public void setAudioFormat(int audioFormat)
    {
        this.audioFormat = audioFormat;
        // The recognized widths are 8, 16 and 32, and 32 maps to ENCODING_DEFAULT; any other value
        // leaves the encoding unchanged.
        if (audioFormat == 16) {
            AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        } else if (audioFormat == 32) {
            AUDIO_ENCODING = AudioFormat.ENCODING_DEFAULT;
        } else if (audioFormat == 8) {
            AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
        }
    }
    
    public void createDefaultAudio(String fileName)
    {
        
        // 获得缓冲区字节大小
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,AUDIO_CHANNEL,AUDIO_ENCODING);
        // Uses the static settings as they stand at this moment, so the setters must be called
        // before this method.
        audioRecord = new AudioRecord(AUDIO_INPUT,AUDIO_SAMPLE_RATE,AUDIO_CHANNEL,AUDIO_ENCODING,bufferSizeInBytes);
        this.fileName = fileName;
        status = Status.STATUS_READY;
    }
    
    /**
     * 【录音】开始录音
     *
     */
    public void startRecord()
    {
        // NO_READY holds after construction and after any stop, cancel or release; a null or empty
        // file name, as left by canel, also blocks starting.
        if (status == Status.STATUS_NO_READY || TextUtils.isEmpty(fileName)) {
            throw new IllegalStateException("\u5f55\u97f3\u5c1a\u672a\u521d\u59cb\u5316,\u8bf7\u68c0\u67e5\u662f\u5426\u7981\u6b62\u4e86\u5f55\u97f3\u6743\u9650~");
        }
        if (status == Status.STATUS_START) {
            throw new IllegalStateException("\u6b63\u5728\u5f55\u97f3");
        }
        Log.d("AudioRecorder","===startRecord===" + audioRecord.getState());
        audioRecord.startRecording();
        
        // Example: "rec/a.wav" becomes "rec/a.pcm"; every occurrence of .wav is replaced, and a
        // name without it is used unchanged.
        final String currentFileName=fileName.replace(".wav", ".pcm");
        final AudioRecord record = audioRecord;// 停止或取消会清空 audioRecord, 写入线程用自己持有的

        // Set before the thread starts so that the writer's first loop check sees START.
        status = Status.STATUS_START;
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeDataTOFile(currentFileName, record);//往文件中写入裸数据
            }
        }).start();
    }
    
    /**
     * 【录音】停止录音流
     */
    public void stopRecord() {
        Log.d("AudioRecorder","===stopRecord===");
        // A second call throws, because release below has already reset the status.
        if (status == Status.STATUS_NO_READY || status == Status.STATUS_READY) {
            throw new IllegalStateException("\u5f55\u97f3\u5c1a\u672a\u5f00\u59cb");
        } else {
            audioRecord.stop();
            // STOP lasts only until release below sets NO_READY, so getStatus afterwards reports
            // NO_READY.
            status = Status.STATUS_STOP;
            release();
        }
    }
    
    /**
     * 【录音】取消录音
     */
    public void canel()
    {
        // Clearing the name together with the NO_READY status makes startRecord throw until
        // createDefaultAudio runs again.
        fileName = null;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        status = Status.STATUS_NO_READY;
    }
    
    /**
     * 【录音】释放资源
     */
    public void release()
    {
        Log.d("AudioRecorder","===release===");
        
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        
        //恢复状态为初始状态
        status = Status.STATUS_NO_READY;
    }
    
    private void error(String msg)
    {
        Log.e("AudioRecorder", msg);
    }
    
    public Status getStatus()
    {
        return status;
    }
    
    /**
     * 【录音】录音的状态
     * 录音机录音状态 STATUS_NO_READY：AudioRecorder 未初始化
     * STATUS_READY：AudioRecorder 初始化就绪
     * STATUS_START：录音已开始
     * STATUS_PAUSE：暂停
     * STATUS_STOP：录音已暂停或停止
     *
     */
    public enum Status {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_PAUSE,
        STATUS_STOP,
        
    }
}
