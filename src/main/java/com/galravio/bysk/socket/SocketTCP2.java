/*
 * Opens a voice TCP connection on its own thread, reports the connect result, then reads chunks of
 * up to 430 bytes. Each chunk goes to the OnVoiceCallBack and is posted as RECEIVE_DONE2. A post
 * that follows the previous one within 500 ms is delayed by 500 ms. A read error is reported as
 * RECEIVE_FAIL2, while an end of stream ends reading with no message. Writes and closing work as
 * in SocketTCP: sendMsg queues onto one writer thread, and closeSocket closes the streams to end a
 * blocked read.
 */
package com.galravio.bysk.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.interfas.OnVoiceCallBack;
import com.galravio.bysk.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 音频通讯
 */
public class SocketTCP2 {
    /**
     * Same numbers 1 to 7 as SocketTCP, so a handler fed by both classes cannot tell their
     * messages apart by what; CREATE_RECONNECT and SEND_SUCCESS are never posted here.
     */
    public static final int CREATE_SUCCESS2 = 1;
    public static final int CREATE_FAIL2 = CREATE_SUCCESS2 + 1;
    public static final int CREATE_RECONNECT = CREATE_FAIL2 + 1;
    public static final int SEND_SUCCESS = CREATE_RECONNECT + 1;
    public static final int SEND_FAIL2 = SEND_SUCCESS + 1;
    public static final int RECEIVE_DONE2 = SEND_FAIL2 + 1;
    public static final int RECEIVE_FAIL2 = RECEIVE_DONE2 + 1;
    /**
     * Must be non-null: the connect result and send failures are posted without a null check.
     */
    private Handler handler;
    private String address;
    private OutputStream outputStream;
    private  volatile Socket socket;
    private InputStream inputStream;
    private Thread mThread;
    private volatile boolean flag = true;
    /**
     * Arrival time of the last posted chunk, starting at 0 so that the first chunk is posted at
     * once.
     */
    private long lastMsgTime = 0;
    private OnVideoCallBack onVideoCallBack;
    private OnVoiceCallBack onVoiceCallBack;
    // 发送按调用顺序在一个写线程上进行（对讲地址先于语音），空闲1秒后该线程退出
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    //有延时
    public SocketTCP2(String address, Handler handler, OnVoiceCallBack onVoiceCallBack) {
        this.onVoiceCallBack = onVoiceCallBack;
        this.handler = handler;
        this.address = address;
        flag = true;
        init();
    }
    //连接socket
    public void init() {
        mThread = new Thread() {

            @Override
            public void run() {
                try {
                    final String ip[] = address.split(":");
                    InetAddress adrres = InetAddress.getByName(ip[0]);
                    socket = new Socket();
                    SocketAddress sockaddr = new InetSocketAddress(adrres, Integer.parseInt(ip[1]));
                    // Waits up to 20000 ms; a timeout or unresolvable host is reported as
                    // CREATE_FAIL2.
                    socket.connect(sockaddr, 20 * 1000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    handler.sendEmptyMessage(CREATE_SUCCESS2);
                } catch (Exception e) {
                    handler.sendEmptyMessage(CREATE_FAIL2);
                    LogUtil.e("SocketTCP CREATE_FAIL--" + e.toString());
                    return; // 没连上：不读，只报 CREATE_FAIL2
                }
                // Each read returns up to 430 bytes, and the copy below keeps chunks from being
                // overwritten by the next read.
                byte[] inputByte = new byte[430];
                int len;
                try {
                    while (flag && (len = inputStream.read(inputByte)) != -1) {
                            final byte[] inputByteCld = new byte[len];
                            System.arraycopy(inputByte, 0, inputByteCld, 0, len);
                            if (onVoiceCallBack != null) {
                                // Called on the reader thread before posting, so a slow callback
                                // delays further reads.
                                onVoiceCallBack.onVoice(inputByteCld, 0, -1);
                            }

                            if (handler != null) {
                                Message message = new Message();
                                message.what = RECEIVE_DONE2;
                                message.obj = inputByteCld;
                                // The lock is on the class, so the reader threads of all instances
                                // serialize here, though each instance keeps its own lastMsgTime.
                                synchronized (SocketTCP2.class) {
                                    // Example: last post at 1000 ms and a chunk at 1300 gives a
                                    // 300 ms gap, so it is delivered at 1800; a chunk at 1400
                                    // gives 100 ms and is delivered at 1900; a chunk at 2000 gives
                                    // 600 ms and is sent at once.
                                    if (System.currentTimeMillis() - lastMsgTime < 0.5 * 1000) {
                                        handler.sendMessageDelayed(message, 500);
                                    } else {
                                        handler.sendMessage(message);
                                    }
                                    // Records arrival time, not delivery time, so delayed messages
                                    // can still be delivered less than 500 ms apart, as with 1800
                                    // and 1900 above.
                                    lastMsgTime = System.currentTimeMillis();
                                }

                            }
                    }
                } catch (Exception e) {
                    // Reading a stream closed by closeSocket also lands here, and the
                    // RECEIVE_FAIL2 posted then is cleared by the finally block because flag is
                    // false.
                    e.printStackTrace();
                    if (handler != null) {
                        handler.sendEmptyMessage(RECEIVE_FAIL2);
                    }
                    LogUtil.e("test:SocketTCP RECEIVE_FAIL--" + e.toString());
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            inputStream = null;
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            outputStream = null;
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            socket = null;
                        }
                    }
                    if (handler != null && !flag) {
                        // After closeSocket, drops every pending message on the handler, including
                        // delayed RECEIVE_DONE2 messages still waiting; a connection that failed on
                        // its own keeps them and its RECEIVE_FAIL2.
                        handler.removeCallbacksAndMessages(null);
                    }
                    LogUtil.i("-----关闭TCP连接!");
                }
            }
        };
        mThread.start();
    }

    //发送数据
    public void sendMsg(final byte[] content) {
        // Before connect finishes the data is dropped; after a close isConnected stays true, so
        // the queued write fails with SEND_FAIL2.
        if (socket != null && socket.isConnected()) {
            // Concatenating the array logs its default toString, not its bytes.
            LogUtil.i("发送对讲地址"+content);

            // Each call writes on the writer thread, off the caller's thread, in call order.
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        outputStream.write(content);
                        outputStream.flush();
                    } catch (Exception e) {
                        // Only this write fails; later queued writes still run.
                        handler.sendEmptyMessage(SEND_FAIL2);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //关闭socket
    public void closeSocket() {
        // flag only stops the loop between reads (and has the reader drop what it still posts);
        // closing the stream is what ends a blocked read.
        flag = false;
        // Clears only what is pending now; delayed RECEIVE_DONE2 messages posted afterwards are
        // cleared by the reader's finally.
        handler.removeCallbacksAndMessages(null);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                inputStream = null;
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                outputStream = null;
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                socket = null;
            }
        }
        // Interrupting does not unblock a socket read; the closes above are what stop the reader.
        mThread.interrupt();
    }

}
