/*
 * Robolectric tests that open a local ServerSocket on IContants.ADDRESS and IContants.VIDEO_PORT,
 * so that VoiceService and SocketTCP2 connect to it as they would to the media server. The first
 * test reads what the service sends, then writes frames built by frame() and audio() in varied
 * chunks and checks which of them reach the listener given to init(). The second test records the
 * message codes that SocketTCP2 posts to a main-looper Handler. The third test checks address
 * packing in FormatUtil.
 */
package com.galravio.bysk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.service.VoiceService;
import com.galravio.bysk.socket.SocketTCP2;
import com.galravio.bysk.utils.FormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VoiceService：连上后先发对讲地址，再发 generalPackage2 帧的语音；从收到的媒体帧中取出语音（类型 5）及其编码；SocketTCP2 告知连接的结局 */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {

    /** 媒体帧：FD FD 0F 00、6 字节、长度（4 字节），通道、类型、编码、22 字节（其末 4 字节为音频头），音频，XOR、0D */
    static byte[] frame(int type, int codec, byte[] audio) {
        // With 160 bytes of audio the frame is 201 bytes: 14 bytes of header and length field, 185
        // bytes that the length field counts (3 bytes, the 22-byte block and the audio), then the
        // two closing bytes.
        ByteBuffer f = ByteBuffer.allocate(41 + audio.length);
        f.put(new byte[]{(byte) 0xFD, (byte) 0xFD, 0x0F, 0, 1, 1, 1, 1, 1, 1}).putInt(25 + audio.length);
        f.put((byte) 36).put((byte) type).put((byte) codec).put(new byte[22]).put(audio);
        return f.put((byte) 0).put((byte) 0x0D).array();
    }

    /**
     * Each frame is filled with its own value, so every delivered chunk can be matched to the
     * frame it came from by content alone.
     */
    static byte[] audio(int value) {
        byte[] a = new byte[160];
        Arrays.fill(a, (byte) value);
        return a;
    }

    /**
     * Polls every 20 ms for at most 10 s and returns quietly on timeout; the asserts that follow
     * report the failure.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    /**
     * The recorder offers voice every 5 ms from before start() onward, so reading the 18-byte
     * address first and a whole frame next shows that the address goes out ahead of any voice.
     */
    @Test
    public void sendsAddressBeforeVoiceAndPicksVoiceFramesOut() throws Exception {
        List<Object[]> heard = new ArrayList<>();
        VoiceService service = Robolectric.setupService(VoiceService.class);
        try (ServerSocket media = new ServerSocket(IContants.VIDEO_PORT, 1, InetAddress.getByName(IContants.ADDRESS))) {
            media.setSoTimeout(10000);
            Vehicle car = new Vehicle();
            car.terminalNo = "13800000001";
            Thread recorder = new Thread(() -> { // 录音线程不停交来语音
                while (!Thread.interrupted()) {
                    service.sendVoiceMsg(new byte[640], car);
                    LockSupport.parkNanos(5000000);
                }
            });
            recorder.start();
            service.init((audio, channel, codeType) -> {
                if (channel != 0) { // 未拆的整段数据也以通道 0 交来
                    synchronized (heard) {
                        heard.add(new Object[]{audio, channel, codeType});
                    }
                }
            });
            service.start(36, "13800000001_36_1"); // 紧跟 init
            Socket s = media.accept();
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            // 18 bytes of "/13800000001_36_1;" followed by 653 bytes, the voice frame that the
            // asserts below check by its first 11 bytes and its closing 0x0D.
            byte[] sent = new byte[18 + 653];
            in.readFully(sent);
            recorder.interrupt();
            assertEquals("/13800000001_36_1;", new String(sent, 0, 18, "UTF-8"));
            assertArrayEquals(new byte[]{(byte) 0xFD, (byte) 0xFD, 1, 0x38, 0, 0, 0, 1, 2, 2, (byte) 0x80},
                    Arrays.copyOfRange(sent, 18, 29));
            assertEquals(0x0D, sent[sent.length - 1]);

            OutputStream out = s.getOutputStream();
            // Two 201-byte frames in one write, so a single read must yield two frames.
            byte[] two = new byte[402];
            System.arraycopy(frame(5, 1, audio(1)), 0, two, 0, 201);
            System.arraycopy(frame(5, 2, audio(2)), 0, two, 201, 201);
            // Sent as 10 bytes and then 191 bytes, so the reader must keep the partial frame until
            // the rest arrives.
            byte[] split = frame(5, 0, audio(3));
            byte[] junk = new byte[204];                                                        // 杂数据后的帧
            junk[0] = 0x11;
            System.arraycopy(frame(5, 1, audio(4)), 0, junk, 3, 201);
            // The type 3 frame and the codec 7 frame are absent from the expected list, so both
            // must be dropped.
            byte[][] writes = {two, Arrays.copyOf(split, 10), Arrays.copyOfRange(split, 10, 201),
                    frame(3, 1, audio(9)), frame(5, 7, audio(9)), junk};
            for (byte[] w : writes) {
                out.write(w);
                out.flush();
                Thread.sleep(300);
            }
            until(() -> heard.size() >= 4);
            // An extra wait, so that an unexpected fifth delivery would still fail the exact size
            // check.
            Thread.sleep(500);
            // Pairs of {audio fill value, expected code type}; the frame with codec byte 0 is
            // expected as code type 3.
            int[][] expected = {{1, 1}, {2, 2}, {3, 3}, {4, 1}};
            synchronized (heard) {
                assertEquals(expected.length, heard.size());
                for (int i = 0; i < expected.length; i++) {
                    assertArrayEquals(audio(expected[i][0]), (byte[]) heard.get(i)[0]);
                    assertEquals(36, heard.get(i)[1]);
                    assertEquals(expected[i][1], heard.get(i)[2]);
                }
            }
            // isPlay must be cleared by closeSocket() itself, before the connection has been read
            // to its end.
            service.closeSocket();
            assertFalse(service.isPlay);
            while (in.read() != -1) { // 读完停录前已发出的语音，连接随后关闭（否则 10 秒读超时）
            }
        }
    }

    /** 连不上只报 CREATE_FAIL2；读出错时，之前收到的数据与 RECEIVE_FAIL2 照常送到 */
    @Test
    public void socketTellsConnectFailureAndDataBeforeTheReadFails() throws Exception {
        List<Integer> told = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(msg.what);
            }
        };
        String address = IContants.ADDRESS + ":" + IContants.VIDEO_PORT;
        new SocketTCP2(address, handler, null);                                                 // 无人监听
        Thread.sleep(500);
        // The handler's messages wait on the main looper until it is idled, so the test first
        // gives the socket thread time and then drains the looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SocketTCP2.CREATE_FAIL2), told);
        told.clear();
        try (ServerSocket media = new ServerSocket(IContants.VIDEO_PORT, 1, InetAddress.getByName(IContants.ADDRESS))) {
            media.setSoTimeout(10000);
            new SocketTCP2(address, handler, null);
            try (Socket s = media.accept()) {
                // A whole frame arrives before the reset, which is why RECEIVE_DONE2 is expected
                // ahead of RECEIVE_FAIL2.
                s.getOutputStream().write(frame(5, 1, audio(1)));
                Thread.sleep(300);
                s.setSoLinger(true, 0);                                                         // 复位连接：对方读出错
            }
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(SocketTCP2.CREATE_SUCCESS2, SocketTCP2.RECEIVE_DONE2, SocketTCP2.RECEIVE_FAIL2), told);
        }
    }

    /** 地址中含十六进制字母时，两种帧都照样组好 */
    @Test
    public void packagesAnAddressWithHexLetters() throws Exception {
        // The text "0A1B2C3D4E5F" must become these 6 bytes at offsets 2 to 7 of both frame kinds,
        // letters included.
        byte[] address = {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F};
        byte[][] frames = {FormatUtil.generalPackage(new byte[]{7}, "0A1B2C3D4E5F", "01"),
                FormatUtil.generalPackage2(new byte[]{7}, "0A1B2C3D4E5F", "02")};
        for (byte[] f : frames) {
            assertArrayEquals(address, Arrays.copyOfRange(f, 2, 8));
        }
    }
}
