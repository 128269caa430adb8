/*
 * Records 16-bit mono PCM at 8 kHz on a worker thread, writing each 640-byte frame to a .pcm file
 * and passing a copy to the listener. Calls go in order createDefaultAudio, startRecord,
 * stopRecord; the volatile status is the only signal between the caller and the worker, whose loop
 * runs while it equals STATUS_START. stopRecord waits for the worker, releases the recorder and
 * reports finishRecord, after which createDefaultAudio must run again.
 */
package com.galravio.bysk.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 对讲录音: 8kHz单声道16位PCM, 在子线程录音, 写入 IContants.FILE_PATH/record/文件名.pcm,
 * 并把每帧数据交给RecordStreamListener
 */
public class AudioRecorder {

    /**
     * A 640-byte frame holds 320 16-bit samples, which is 40 ms at this rate.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    //每帧40ms
    private static final int FRAME_LENGTH = 640;

    public enum Status {
        //未就绪
        STATUS_NO_READY,
        //已创建录音
        STATUS_READY,
        //录音中
        STATUS_START,
        //正在停止
        STATUS_STOP
    }

    private final RecordStreamListener listener;
    private volatile Status status = Status.STATUS_NO_READY;
    private AudioRecord audioRecord;
    private File pcmFile;
    private Thread recordThread;

    public AudioRecorder(RecordStreamListener listener) {
        this.listener = listener;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * 创建录音对象和录音文件
     *
     * @param fileName 文件名(不含扩展名)
     */
    public void createDefaultAudio(String fileName) {
        // The buffer holds at least four frames, 2560 bytes, even when the platform minimum is
        // smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), FRAME_LENGTH * 4);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        File dir = new File(IContants.FILE_PATH + "/record");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        pcmFile = new File(dir, fileName + ".pcm");
        status = Status.STATUS_READY;
    }

    //开始录音
    public void startRecord() {
        // Status is set before the thread starts so the loop sees STATUS_START on its first check.
        status = Status.STATUS_START;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        });
        recordThread.start();
    }

    private void record() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pcmFile);
        } catch (IOException e) {
            // Recording continues without a file; frames then reach only the listener.
            LogUtil.e("录音文件无法创建: " + e);
        }
        byte[] buffer = new byte[FRAME_LENGTH];
        try {
            audioRecord.startRecording();
            while (status == Status.STATUS_START) {
                int size = audioRecord.read(buffer, 0, FRAME_LENGTH);
                // Negative values are AudioRecord error codes and end the loop.
                if (size < 0) {
                    LogUtil.e("录音读取失败: " + size);
                    break;
                }
                if (fos != null) {
                    fos.write(buffer, 0, size);
                }
                // A copy is passed because buffer is reused for the next read.
                listener.onRecording(Arrays.copyOf(buffer, size), size, FRAME_LENGTH);
            }
        } catch (Exception e) {
            LogUtil.e("录音失败: " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //停止录音: 等录音线程写完文件后释放, 回调finishRecord
    public void stopRecord() {
        status = Status.STATUS_STOP;
        try {
            // join returns once the current read ends and the loop sees the new status, so the
            // file is closed before the recorder is released.
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.release();
        // With the recorder gone, createDefaultAudio must run before the next startRecord.
        audioRecord = null;
        status = Status.STATUS_NO_READY;
        listener.finishRecord();
    }
}
