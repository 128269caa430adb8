/*
 * Opens one TCP connection on its own thread to a "host:port" address and reports the outcome to
 * the Handler as CREATE_SUCCESS or CREATE_FAIL. After a successful connect, the same thread reads
 * chunks of up to 2048 bytes until end of stream, an error or closeSocket. It hands each chunk to
 * the optional OnVideoCallBack and posts it as RECEIVE_DONE. sendMsg queues writes on a single
 * writer thread, and closeSocket closes the streams and socket, which ends a blocked read. The
 * socket, streams and flag are shared between the caller, the reader thread and the writer thread.
 */
package com.galravio.bysk.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk.interfas.OnVideoCallBack;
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
 * 视频通讯TCP
 */
public class SocketTCP {
    /**
     * Values for Message.what, numbered 1 to 7 in order; this class never posts CREATE_RECONNECT
     * or SEND_SUCCESS.
     */
    public static final int CREATE_SUCCESS = 1;
    public static final int CREATE_FAIL = CREATE_SUCCESS + 1;
    public static final int CREATE_RECONNECT = CREATE_FAIL + 1;
    public static final int SEND_SUCCESS = CREATE_RECONNECT + 1;
    public static final int SEND_FAIL = SEND_SUCCESS + 1;
    public static final int RECEIVE_DONE = SEND_FAIL + 1;
    public static final int RECEIVE_FAIL = RECEIVE_DONE + 1;
    /**
     * Must be non-null: the connect result and send failures are posted without a null check,
     * although the read loop checks it.
     */
    private Handler handler;
    private String address;
    private OutputStream outputStream;
    /**
     * Volatile because the reader thread assigns it while caller threads read it in sendMsg and
     * closeSocket.
     */
    private  volatile Socket socket;
    private InputStream inputStream;
    private Thread mThread;
    private volatile boolean flag = true;
    private long lastMsgTime = 0;
    private OnVideoCallBack onVideoCallBack;
    // 发送按调用顺序在一个写线程上进行，空闲1秒后该线程退出
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Starts connecting at once; with this constructor no callback is set, so received chunks
     * reach only the handler.
     */
    public SocketTCP(String address, Handler handler) {
        this.handler = handler;
        this.address = address;
        flag = true;
        init();
    }

    public SocketTCP(String address, Handler handler, OnVideoCallBack onVideoCallBack) {
        this.onVideoCallBack = onVideoCallBack;
        this.handler = handler;
        this.address = address;
        flag = true;
        init();
    }

    //连接socket
    public void init() {
        // Each call starts a new reader thread and replaces mThread, the thread that closeSocket
        // interrupts.
        mThread = new Thread() {

            @Override
            public void run() {
                try {
                    final String ip[] = address.split(":");
                    InetAddress adrres = InetAddress.getByName(ip[0]);
                    socket = new Socket();
                    SocketAddress sockaddr = new InetSocketAddress(adrres, Integer.parseInt(ip[1]));
                    // Waits up to 20 * 1000 = 20000 ms; a timeout throws and is reported as
                    // CREATE_FAIL.
                    socket.connect(sockaddr, 20 * 1000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    handler.sendEmptyMessage(CREATE_SUCCESS);
                } catch (Exception e) {
                    handler.sendEmptyMessage(CREATE_FAIL);
                    LogUtil.e("SocketTCP CREATE_FAIL--" + e.toString());
                    return; // 没连上：不读，只报 CREATE_FAIL
                }
                // Reused by every read; a chunk is whatever one read returns, up to 2048 bytes,
                // with no alignment to message boundaries.
                byte[] inputByte = new byte[1024 * 2];
                int len = -1;
                try {
                    while (flag && (len = inputStream.read(inputByte)) != -1) {
                        // The next read overwrites the shared buffer, so each chunk is copied
                        // first; a 300-byte read yields a new 300-byte array.
                        final byte[] inputByteCld = new byte[len];
                        System.arraycopy(inputByte, 0, inputByteCld, 0, len);
                        if (onVideoCallBack != null) {
                            // Runs on the reader thread before the handler message is posted, so a
                            // slow callback delays further reads.
                            onVideoCallBack.onVideo(inputByteCld, 0, -1);
                        }
                        if (handler != null) {
                            Message message = new Message();
                            message.what = RECEIVE_DONE;
                            message.obj = inputByteCld;
                            handler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("test:SocketTCP RECEIVE_FAIL--" + e.toString());
                } finally {
                    // Runs after end of stream, an error or closeSocket; the fields are set to
                    // null only when a close throws.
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
                    if (handler != null) {
                        // After closeSocket, clears every pending message on this handler,
                        // including RECEIVE_DONE messages not yet delivered; a connection that
                        // ended (end of stream or an error) without closeSocket keeps what it
                        // received and is then told as RECEIVE_FAIL.
                        if (!flag) {
                            handler.removeCallbacksAndMessages(null);
                        } else {
                            handler.sendEmptyMessage(RECEIVE_FAIL);
                        }
                    }
                    LogUtil.i("-----关闭TCP连接!");
                }
            }
        };
        mThread.start();
    }

    //发送数据
    public void sendMsg(final byte[] content) {
        // Before connect finishes the data is silently dropped; after closeSocket isConnected
        // still returns true, so the write is queued and fails with SEND_FAIL.
        if (socket != null && socket.isConnected()) {
            // Each call writes on the writer thread, off the caller's thread, in call order.
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        outputStream.write(content);
                        outputStream.flush();
                    } catch (Exception e) {
                        // Only this write fails; the writer thread stays usable for later queued
                        // writes.
                        handler.sendEmptyMessage(SEND_FAIL);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //关闭socket
    public void closeSocket() {
        // The reader may still post after this clear; its finally clears again once it sees flag
        // is false.
        handler.removeCallbacksAndMessages(null);
        // flag only stops the loop between reads (and keeps the reader from telling RECEIVE_FAIL);
        // the close calls below are what end a blocked read.
        flag = false;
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
        mThread.interrupt();
        // Logs true only when the socket object was kept and is closed.
        LogUtil.i("视频socket关闭" + (socket != null && socket.isClosed()));
    }
}
