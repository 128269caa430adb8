/*
 * Feeds handcrafted bytes to VideoService over a real socket and checks which frames it passes on.
 * It covers a frame split across reads, several frames in one read, a frame after a missing
 * sequence number, and junk before a frame. Each send waits until the service reports the read on
 * channel 0, so the frame list can be checked straight after. A second test uses SocketTCP
 * directly with a main-looper Handler to check the message order for a failed connect and for a
 * peer that closes.
 */
package com.galravio.bysk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.socket.SocketTCP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.PlatformServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** VideoService 从媒体连接的读取中拆出视频帧：跨读取的帧、一次读到几帧、掉帧、帧头前的杂数据；SocketTCP 告知连接的结局 */
@RunWith(RobolectricTestRunner.class)
public class VideoFrameTest {

    private final List<Integer> frames = new ArrayList<>();      // 交出的第 1 路视频帧的载荷（首字节）
    /**
     * Each read the service reports on channel 0 adds one entry, and send() waits on it.
     */
    private final BlockingQueue<Integer> reads = new LinkedBlockingQueue<>();
    private OutputStream out;

    @Test
    public void splitsJoinsDropsAndResyncsFrames() throws Exception {
        VideoService service = Robolectric.setupService(VideoService.class);
        // Anything that is not the expected 40-byte delivery on channel 1 is recorded as -1, so it
        // shows up when the lists are compared.
        service.init((video, channel, type) -> {
            if (channel == 0) {
                reads.add(video.length);    // SocketTCP 把每次读到的原始数据也交给同一个 handler
            } else {
                frames.add(channel == 1 && type == 0 && video.length == 40 ? (int) video[0] : -1);
            }
        });
        try (ServerSocket media = new ServerSocket(IContants.VIDEO_PORT, 1, InetAddress.getByName(IContants.ADDRESS))) {
            media.setSoTimeout(10000);
            service.start(0, "13800000001_1_1");                                               // 紧跟 init
            try (Socket s = media.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder request = new StringBuilder();
                // The request is read up to ';' and must be '/' followed by the stream id passed
                // to start.
                for (int c; (c = in.read()) != ';'; ) {
                    request.append((char) c);
                }
                assertEquals("/13800000001_1_1", request.toString());
                out = s.getOutputStream();

                byte[] i0 = frame(0, 0);
                // Only the first 30 bytes of the I-frame are sent, so the service must keep them
                // until the rest arrives.
                send(Arrays.copyOf(i0, 30));                                                    // 帧的前半
                send(Arrays.copyOfRange(i0, 30, i0.length), frame(1, 1), frame(1, 2));         // 后半与两帧
                assertEquals(Arrays.asList(0, 1, 2), frames);
                // Sequence 4 follows 2 with 3 missing, so frame 4 must not be passed on.
                send(frame(1, 4));                                                              // 缺了 3：丢弃
                assertEquals(Arrays.asList(0, 1, 2), frames);
                // After three junk bytes, the service must find the next frame header and pass on
                // I-frame 5 and then P-frame 6.
                send(new byte[]{0x11, 0x22, 0x33}, frame(0, 5), frame(1, 6));                   // 杂数据后的帧
                assertEquals(Arrays.asList(0, 1, 2, 5, 6), frames);
            }
        } finally {
            service.closeSocket();
        }
    }

    /** 连不上只报 CREATE_FAIL；对方断开时，断开前收到的数据照常送到，再报 RECEIVE_FAIL */
    @Test
    public void socketTellsConnectFailureAndDataBeforeTheDrop() throws Exception {
        List<Integer> told = new ArrayList<>();
        // Messages are only delivered when the test idles the main looper, and they are recorded
        // in the order received.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(msg.what);
            }
        };
        String address = IContants.ADDRESS + ":" + IContants.VIDEO_PORT;
        new SocketTCP(address, handler);                                                        // 无人监听
        // The sleep gives the socket thread time to post, and idle then delivers what it posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SocketTCP.CREATE_FAIL), told);
        told.clear();
        try (ServerSocket media = new ServerSocket(IContants.VIDEO_PORT, 1, InetAddress.getByName(IContants.ADDRESS))) {
            media.setSoTimeout(10000);
            new SocketTCP(address, handler);
            try (Socket s = media.accept()) {
                // One frame is written and the socket closed, so the received data must be
                // reported before the failure caused by the closed connection.
                s.getOutputStream().write(frame(0, 0));
            }
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(SocketTCP.CREATE_SUCCESS, SocketTCP.RECEIVE_DONE, SocketTCP.RECEIVE_FAIL), told);
        }
    }

    /** 第 1 路的视频帧（type 0 为 I 帧，1 为 P 帧），40 字节的载荷都是帧序号 */
    private static byte[] frame(int type, int seq) {
        byte[] payload = new byte[40];
        Arrays.fill(payload, (byte) seq);
        return PlatformServers.frame(1, type, 0, 1_600_000_000_000L, seq, 0, 0, payload);
    }

    /** 一次写出这些字节，等 VideoService 把这次读到的处理完 */
    private void send(byte[]... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p);
        }
        out.write(b.toByteArray());
        out.flush();
        // poll returns null after 10 seconds, which fails the test instead of letting it hang.
        assertNotNull(reads.poll(10, TimeUnit.SECONDS));
    }
}
