/*
 * Tests the talk-back flow of MainActivity against PlatformServers. Audio played is captured
 * through a ShadowAudioTrack listener, and audio recorded is measured by file sizes under
 * FILE_PATH/record. The first test runs two full rounds: open talk, hear the echo, shrink to the
 * float window and back, then hang up. Running it twice checks that hanging up leaves the state
 * ready to start again. The second test walks through the refusals, the microphone permission
 * request, and how onVoice handles each codec value.
 */
package com.galravio.bysk;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import stubserver.PlatformServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 对讲：说话经 VoiceService 到达服务器，回声解码后写入 AudioTrack，悬浮窗与挂断，以及开启前的检查 */
@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {

    /**
     * Same JSON shape as PlaybackTest.vehicle, but without SpecialSign.
     */
    static String vehicle(String type, int state, int acc) {
        return "{\"plate\":\"粤B12345\",\"vid\":1,\"type\":\"" + type + "\",\"terminalNo\":\"13800000001\",\"state\":"
                + state + ",\"ACC\":" + acc + ",\"cameraLine\":\"[1,2,3,4]\"}";
    }

    /** 16 位小端 PCM 的峰值 */
    static int peak(byte[] pcm, int from) {
        // Reads signed samples from offset from to the end, and ignores an odd trailing byte. The
        // result is an int, so the absolute value of -32768 is 32768.
        int peak = 0;
        ByteBuffer b = ByteBuffer.wrap(pcm, from, pcm.length - from).order(ByteOrder.LITTLE_ENDIAN);
        while (b.remaining() >= 2) {
            peak = Math.max(peak, Math.abs(b.getShort()));
        }
        return peak;
    }

    /** 录音文件的总字节数 */
    static long recorded() {
        File[] files = new File(IContants.FILE_PATH + "/record").listFiles();
        // listFiles returns null when the directory does not exist yet, which counts as 0 bytes.
        return files == null ? 0 : Arrays.stream(files).mapToLong(File::length).sum();
    }

    /** 写入 AudioTrack 的数据 */
    static ByteArrayOutputStream played() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every later AudioTrack write is appended. Writes come from playback threads, so
        // appending is synchronized on the stream.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        return played;
    }

    @Test
    public void talkSendsVoicePlaysTheAnswerAndHangsUpTwice() throws Exception {
        PlatformServers.Options o = new PlatformServers.Options();
        o.audioCodec = 2;
        PlatformServers servers = PlatformServers.start(o);
        // The listener is added before the activity starts, so no played audio is missed.
        ByteArrayOutputStream played = played();
        try {
            AppHost.prepare();
            MainActivity activity = AppHost.startMain();
            DataService dataService = AppHost.service(DataService.class);
            VoiceService voiceService = AppHost.service(VoiceService.class);
            // Login waits until DataService is connected.
            assertTrue(AppHost.waitFor(activity, 20000, () -> dataService.isConnect));
            AppHost.call(activity, "LoginUser", "{\"name\":\"demo\",\"sid\":\"demo-token\"}");
            AppHost.call(activity, "HeaderViewToPlayView", "\"3\"");
            AppHost.call(activity, "MapVeh", vehicle("部标", 1, 0));
            for (int round = 1; round <= 2; round++) {
                // Recording sizes are snapshotted per round, so the second round's check measures
                // only its own growth.
                long before = recorded();
                if (round == 1) {
                    AppHost.call(activity, "Intercom", "null");
                } else {
                    AppHost.view(activity, "img_talk_back").performClick();
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView time = (TextView) dialog.findViewById(R.id.tvShowTalkTime);
                assertTrue(dialog.isShowing());
                // The timer showing 1 to 9 seconds means the call has connected and is counting.
                assertTrue(AppHost.waitFor(activity, 20000, () -> time.getText().toString().matches("00:00:0[1-9]")));
                // 录到的正弦经服务器，回声（G.726）解码后写入 AudioTrack
                int heard = servers.voiceReceived().length;
                // At least 3200 more bytes of voice must reach the server since this round's
                // snapshot.
                assertTrue(AppHost.waitFor(activity, 20000, () -> servers.voiceReceived().length >= heard + 3200));
                int from = played.size();
                assertTrue(AppHost.waitFor(activity, 20000, () -> played.size() >= from + 3200));
                synchronized (played) {
                    // A peak above 5000 of 32767 rules out silence or near-silent output from the
                    // echo decoding.
                    assertTrue(peak(played.toByteArray(), from) > 5000);
                }

                // 缩成悬浮窗，计时在悬浮窗中继续；点悬浮窗回到对话框
                AppHost.view(activity, "ivToFloatView").performClick();
                AppHost.idle(activity, 300);
                assertFalse(dialog.isShowing());
                // The float view is the one window added with the application-overlay type.
                View floatView = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().stream()
                        .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).findFirst().get();
                assertEquals(View.VISIBLE, floatView.getVisibility());
                // The float timer is assumed to be the view's second child.
                TextView floatTime = (TextView) ((ViewGroup) floatView).getChildAt(1);
                String shown = floatTime.getText().toString();
                // The text must change from the first value read and keep the mm:ss form, so the
                // count goes on while the dialog is hidden.
                assertTrue(AppHost.waitFor(activity, 5000, () -> !floatTime.getText().toString().equals(shown)
                        && floatTime.getText().toString().matches("00:\\d\\d")));
                // Tapping the float view hides it and shows the same dialog again.
                floatView.performClick();
                AppHost.idle(activity, 300);
                assertEquals(View.GONE, floatView.getVisibility());
                assertTrue(dialog.isShowing());

                // 挂断：发 realMediaCtrl，停录音，关语音连接，停计时
                AppHost.view(activity, "btnStopTalk").performClick();
                AppHost.idle(activity, 500);
                assertFalse(dialog.isShowing());
                assertFalse(voiceService.isPlay);
                // The count is cumulative across rounds, so it equals round only if each hang-up
                // sends exactly one ctrlcmd=4 request.
                assertEquals(round, servers.requests().stream()
                        .filter(r -> r.startsWith("/v3/realMediaCtrl.do?") && r.contains("ctrlcmd=4")).count());
                // Snapshots taken just after hanging up. 1.5 seconds later none of them may have
                // changed, which shows recording, sending and the timer all stopped.
                long recorded = recorded(), voice = servers.voiceReceived().length;
                String stopped = time.getText().toString();
                AppHost.idle(activity, 1500);
                // The record files must have grown by at least as many bytes as the server
                // received during this round.
                assertTrue(recorded >= before + voice - heard);
                assertEquals(recorded, recorded());
                assertEquals(voice, servers.voiceReceived().length);
                assertEquals(stopped, time.getText().toString());
            }
        } finally {
            servers.stop();
        }
    }

    @Test
    public void checksBeforeTalkingThenTheDialogOpensConnecting() throws Exception {
        AppHost.prepare();
        MainActivity activity = AppHost.startMain();
        AppHost.call(activity, "LoginUser", "{\"name\":\"demo\",\"sid\":\"demo-token\"}");
        AppHost.call(activity, "HeaderViewToPlayView", "\"3\"");
        // Each row pairs a MapVeh JSON with a string resource name. null means no vehicle is
        // selected, and the name is resolved with getIdentifier.
        String[][] refused = {{null, "select_vehicle"}, {vehicle("部标", 0, 0), "device_offline"},
                {vehicle("GPRS-部标", 1, 0), "device_cant_talk"}, {vehicle("部标", 2, 1), "device_acc_offline"}};
        for (String[] r : refused) {
            if (r[0] != null) {
                AppHost.call(activity, "MapVeh", r[0]);
            }
            AppHost.view(activity, "img_talk_back").performClick();
            AppHost.idle(activity, 300);
            int text = activity.getResources().getIdentifier(r[1], "string", activity.getPackageName());
            assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
        }
        AppHost.call(activity, "MapVeh", vehicle("部标", 1, 0));
        // With RECORD_AUDIO denied, Intercom must ask for the permission and open no dialog.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.call(activity, "Intercom", "null");
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, tapping the button opens the dialog, showing connecting
        // until the voice link is up.
        AppHost.view(activity, "img_talk_back").performClick();
        AppHost.idle(activity, 300);
        TextView time = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvShowTalkTime);
        assertEquals(activity.getString(R.string.connecting), time.getText().toString());

        // onVoice：G.711 经 MediaCodec、ADPCM 经 Adpcm 写入 AudioTrack，其他编码不播放
        ByteArrayOutputStream played = played();
        activity.onVoice(new byte[160], 36, 0);
        activity.onVoice(new byte[160], 36, -1);
        assertEquals(0, played.size());
        activity.onVoice(new byte[164], 36, 3); // ADPCM：4 字节帧头后 160 字节码
        // 640 = 160 code bytes × 4, that is two 16-bit samples per code byte.
        assertEquals(640, played.size());
        for (int i = 0; i < 3; i++) { // 解码器的输出晚一帧取出
            activity.onVoice(new byte[160], 36, 1);
        }
        assertTrue(played.size() > 640);
    }
}
