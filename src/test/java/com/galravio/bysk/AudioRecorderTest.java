/*
 * Drives AudioRecorder through two full record cycles against Robolectric's shadowed microphone,
 * checking its status after each call, the format of the AudioRecord it opens, and that the bytes
 * given to the listener equal the .pcm file written for that round. The source provider keeps each
 * AudioRecord it is asked about, so the format checks read the instance actually used. One
 * listener and one byte buffer serve both rounds. The buffer is reset at the end of each round,
 * while the finish counter keeps counting across rounds.
 */
package com.galravio.bysk;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.record.AudioRecorder;
import com.galravio.bysk.record.RecordStreamListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** AudioRecorder：未就绪 → 就绪 → 录音中（8 kHz 单声道 16 位，每段交给监听者并写入文件）→ 停止后回到未就绪，可再录 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @Test
    public void recordsToListenerAndFileThenStopsAndRecordsAgain() throws Exception {
        ShadowAudioRecord.AudioRecordSource mic = AppHost.microphone();
        AtomicReference<AudioRecord> opened = new AtomicReference<>();
        // The provider is asked for a source per shadowed AudioRecord, and every record reads from
        // the same microphone; keeping the record lets each round check the sample rate, channels
        // and encoding it was really opened with.
        ShadowAudioRecord.setSourceProvider(record -> {
            opened.set(record);
            return mic;
        });
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        AtomicInteger finished = new AtomicInteger();
        AudioRecorder recorder = new AudioRecorder(new RecordStreamListener() {
            @Override
            public void onRecording(byte[] data, int size, int frameLength) {
                // Locked because onRecording may run on the recorder's own thread while the test
                // thread later reads and resets this buffer.
                synchronized (chunks) {
                    chunks.write(data, 0, size);
                }
            }

            @Override
            public void finishRecord() {
                finished.incrementAndGet();
            }
        });
        // Two rounds show that after stopRecord the recorder is back in STATUS_NO_READY and
        // createDefaultAudio can prepare it again; the round number also names the file, talk1
        // then talk2.
        for (int round = 1; round <= 2; round++) {
            assertEquals(AudioRecorder.Status.STATUS_NO_READY, recorder.getStatus());
            recorder.createDefaultAudio("talk" + round);
            assertEquals(AudioRecorder.Status.STATUS_READY, recorder.getStatus());
            recorder.startRecord();
            assertEquals(AudioRecorder.Status.STATUS_START, recorder.getStatus());
            // 600 ms of capture at 8 kHz, 16-bit mono is 8000 * 2 * 0.6 = 9600 bytes, well above
            // the 1920-byte floor checked below.
            Thread.sleep(600);
            recorder.stopRecord();
            assertEquals(AudioRecorder.Status.STATUS_NO_READY, recorder.getStatus());
            // Cumulative count, so it equals round only if each stopRecord triggers finishRecord
            // exactly once.
            assertEquals(round, finished.get());
            AudioRecord record = opened.get();
            assertEquals(8000, record.getSampleRate());
            assertEquals(1, record.getChannelCount());
            assertEquals(AudioFormat.ENCODING_PCM_16BIT, record.getAudioFormat());
            byte[] file = Files.readAllBytes(new File(IContants.FILE_PATH + "/record/talk" + round + ".pcm").toPath());
            // 640 * 3 = 1920 bytes: three 640-byte pieces, each 320 samples or 40 ms at 8 kHz.
            assertTrue(file.length >= 640 * 3);
            assertArrayEquals(chunks.toByteArray(), file);
            // A peak above 7000 from offset 0, found with TalkBackTest's helper, shows real
            // microphone samples reached the file rather than silence.
            assertTrue(TalkBackTest.peak(file, 0) > 7000);
            // Cleared so the next round compares only its own chunks with its own file.
            chunks.reset();
        }
    }
}
