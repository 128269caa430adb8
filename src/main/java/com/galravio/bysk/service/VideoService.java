/*
 * Bound Android service that opens up to four TCP video sockets, one per channel 0–3. It rebuilds
 * the byte chunks each socket delivers into whole frames and hands each frame to one client
 * callback. Clients bind, reach the instance through DataBinder.getService, call init to set the
 * callback and build four looper-backed VideoHandlers, then call start for each channel. Each
 * socket is given its own channel's handler, which handles connection messages and, on success,
 * sends the stored request string back over that socket. Parsed frames from every channel are
 * posted as RECEIVE_DONE messages to handler[0], so the client callback runs on that handler's
 * thread. The per-channel frame counters in lSequence are shared by all sockets' parsers.
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.socket.SocketTCP;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.VideoUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VideoService extends Service implements OnVideoCallBack {

    /**
     * Returned from onBind; clients cast it to DataBinder and call getService to reach this
     * instance.
     */
    public Binder iBinder = new DataBinder();
    /**
     * One socket per channel, indexed 0–3; an entry stays null until start is called for that
     * channel, which sendMsg checks.
     */
    private SocketTCP[] mSocketTCP = new SocketTCP[4];
    private OnVideoCallBack mCallBack;   // 传数据的回调接口

    /**
     * Built by init; start indexes it by channel, so init must run first and the channel must be
     * 0–3.
     */
    public VideoHandler[] handler = new VideoHandler[4];   //子线程的handler
    /**
     * Set true on any channel's CREATE_SUCCESS and false on any RECEIVE_FAIL or closeSocket, so it
     * reflects the last such event across all channels rather than one channel.
     */
    public boolean isPlay = false; //标记是否播放
    /**
     * Last accepted frame number per channel index. With these start values, a channel's first
     * type 1 or 2 frame passes only if its number is one above the start value (e.g. -4 on channel
     * 0), while a type 0 frame passes anyway and resets the count.
     */
    public long[] lSequence = {-5, -6, -6, -6}; // 当前帧序顺序
    public VideoService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    public class DataBinder extends Binder {
        public VideoService getService() {
            return VideoService.this;
        }
    }

    /*初始化监听方法*/
    public void init(OnVideoCallBack callBack){
        // Replaces any earlier callback; handlers read mCallBack at delivery time, so later frames
        // go to the new one.
        mCallBack = callBack;
        new Thread() {
            @Override
            public void run() {
                super.run();
                for (int i = 0; i < 4; i++) {
                    if (handler[i] != null) {
                        continue; // 再次 init 时沿用已有的线程
                    }
                    // Each HandlerThread gives its VideoHandler a dedicated looper, so messages
                    // for one handler are processed in order on that thread.
                    HandlerThread handlerThread = new HandlerThread("Thread" + i);
                    handlerThread.start();
                    handler[i] = new VideoHandler(handlerThread.getLooper());
                }
            }
        }.run(); // 在调用者线程上建好 handler（getLooper 等到线程就绪），init 返回后即可 start


    }

    /**
     * 开始连接；与 sendMsg 同步：连上后 handler 的第一次发送要等 mSocketTCP[channel] 存好新的 socket
     */
    public synchronized void start(int channel, String data) {
        // Stores the channel and request string before the socket exists, so that the
        // CREATE_SUCCESS handling can send them.
        handler[channel].setChannelAndData(channel, data);
        // The anonymous callback below keeps its own reassembly buffer, so each socket parses its
        // stream on its own and shares only lSequence with the others.
        mSocketTCP[channel] = new SocketTCP(IContants.ADDRESS + ":" + IContants.VIDEO_PORT, handler[channel], new OnVideoCallBack() {
            private int currentFrameLength = 0;
            private byte[] tempInfo;
            private byte[] videoInfo;
            private int channel;
            private byte[] doneInfo;
            private String data;

            @Override
            public void onVideo(byte[] b, int channel, int type) {
                try {
                    // 当理论上的图片一帧的头部位置
                    if (((b[0] & 0xFF) == 0xFD) && ((b[1] & 0xFF) == 0xFD) && (b[2] & 0xFF) == 0x0F
                            && (b[3] & 0xFF) == 0x00 && ((b[b.length - 1] & 0xFF) == 0x0D)) {
                        // Header chunk ending in 0x0D: starts a fresh buffer and discards any
                        // partial data left from earlier chunks.
                        videoInfo = null;
                        videoInfo = new byte[b.length];
                        System.arraycopy(b, 0, videoInfo, 0, b.length);
                        splitDataAndCallback(videoInfo);
                        // 当理论上的图片一帧的头部位置
                    } else if (((b[0] & 0xFF) == 0xFD) && ((b[1] & 0xFF) == 0xFD)
                            && (b[2] & 0xFF) == 0x0F && (b[3] & 0xFF) == 0x00
                            && (b[b.length - 1] & 0xFF) != 0x0D) {
                        // Header chunk not ending in 0x0D: also starts a fresh buffer; the split
                        // then keeps any frame that is still incomplete so later chunks can
                        // complete it.
                        videoInfo = null;
                        videoInfo = new byte[b.length];
                        System.arraycopy(b, 0, videoInfo, 0, b.length);
                        currentFrameLength = b.length;
                        splitDataAndCallback(videoInfo);
                        // 非帧头的后续分段, 拼接到已缓存的数据后面
                    } else if (((b[0] & 0xFF) == 0xFD) && ((b[1] & 0xFF) == 0xFD)
                            && (b[2] & 0xFF) == 0x0F && (b[3] & 0xFF) == 0x00
                            || (b[b.length - 1] & 0xFF) != 0x0D) {
                        // Chunks carrying the header all match one of the two branches above. So
                        // this branch gets chunks without the header that do not end in 0x0D, and
                        // the else gets those that do; both append the chunk to the buffer.
                        tempInfo = null;
                        // With no buffer, no header has been seen yet, so the chunk is dropped.
                        if (videoInfo == null)
                            return;
                        tempInfo = new byte[videoInfo.length];
                        System.arraycopy(videoInfo, 0, tempInfo, 0,
                                videoInfo.length);
                        videoInfo = null;
                        // Builds the old buffer followed by the chunk; e.g. 20 buffered bytes and
                        // a 50-byte chunk give a 70-byte buffer to split.
                        videoInfo = new byte[tempInfo.length + b.length];
                        System.arraycopy(tempInfo, 0, videoInfo, 0,
                                tempInfo.length);
                        System.arraycopy(b, 0, videoInfo, tempInfo.length,
                                b.length);
                        currentFrameLength += b.length;
                        splitDataAndCallback(videoInfo);
                    } else {
                        tempInfo = null;
                        if (videoInfo == null)
                            return;
                        tempInfo = new byte[videoInfo.length];
                        System.arraycopy(videoInfo, 0, tempInfo, 0,
                                videoInfo.length);
                        videoInfo = null;
                        videoInfo = new byte[tempInfo.length + b.length];
                        System.arraycopy(tempInfo, 0, videoInfo, 0,
                                tempInfo.length);
                        System.arraycopy(b, 0, videoInfo, tempInfo.length,
                                b.length);
                        splitDataAndCallback(videoInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    videoInfo = new byte[0]; // 丢掉拆不了的数据，后续分段从其中的下一个帧头接着拆
                    currentFrameLength = 0;
                }
            }

            /*
             * 从缓冲数据中拆分出完整的帧并交给处理线程, 不完整的剩余数据保存在 videoInfo 中
             */
            private void splitDataAndCallback(byte[] data) {
                // i is the offset of the current frame in data; it moves forward only by a whole
                // frame (16 + length bytes) or to the next header found by scanning.
                for (int i = 0; i < data.length; ) {
                    // Fewer than 14 bytes remain, so the length field at offsets 10–13 cannot be
                    // read yet, and the tail is kept for the next chunk.
                    if (data.length < 14 + i) {
                        currentFrameLength = data.length;
                        // Every caller passes videoInfo itself, so when i is 0 the buffer already
                        // equals the tail and needs no copy.
                        if (i != 0) {
                            byte temp[] = new byte[data.length - i];
                            System.arraycopy(data, i, temp, 0, temp.length);
                            videoInfo = new byte[temp.length];
                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                        }
                        currentFrameLength = data.length - i;
                        break;
                    }

                    //视频帧格式判断
                    if ((data[i] & 0xFF) == 0xFD && (data[i + 1] & 0xFF) == 0xFD &&
                            (data[i + 2] & 0xFF) == 0x0F && (data[i + 3] & 0xFF) == 0x00) {
                        // Payload length from bytes 10–13; a whole frame spans 16 + length bytes
                        // from i.
                        int length = FormatUtil.byteToInt(data[i + 10], data[i + 11], data[i + 12], data[i + 13]);
                        // A negative length cannot be framed, so the whole buffer is dropped.
                        if (length < 0) {
                            videoInfo = new byte[0];
                            currentFrameLength = 0;
                            break;
                        }
                        // Waits for more data while the frame is not fully buffered. E.g. with i =
                        // 0 and length = 100, a 110-byte buffer gives 100 > 94 and is kept; a
                        // 116-byte buffer passes, the frame is processed and i moves to 116.
                        if (length > data.length - i - 16) {
                            if (i != 0) {
                                byte temp[] = new byte[data.length - i];
                                System.arraycopy(data, i, temp, 0, temp.length);
                                videoInfo = new byte[temp.length];
                                System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                            }
                            currentFrameLength = data.length - i;
                            break;
                        } else {
                            // Channel index from byte 14: values of 128 and up lose 127, values
                            // then above 4 lose 4, and one is subtracted. E.g. 129 → 2 → index 1,
                            // 3 → index 2, 6 → 2 → index 1.
                            int argChannel = FormatUtil.byteToInt(data[i + 14]);
                            if (argChannel >= 128) {
                                argChannel -= 127;
                            }
                            if (argChannel > 4) {
                                argChannel = argChannel - 4;
                            }
                            int channel = argChannel - 1;
                                byte pPic[] = data;
                                // Type byte 15 equal to 3: the payload runs from i + 39 to i +
                                // length + 14 and is delivered without a sequence check. Byte 16
                                // sets arg2: 1 and 2 pass as they are, 0 maps to 3, and any other
                                // value sends nothing.
                                if ((pPic[i + 0] & 0xFF) == 0xFD && (pPic[i + 1] & 0xFF) == 0xFD && (pPic[i + 2] & 0xFF) == 0x0F && (pPic[i + 3] & 0xFF) == 0x00 && (pPic[i + 15] & 0xFF) == 3) {
                                    doneInfo = Arrays.copyOfRange(data, i + 8 + 16 + 15, i + length + 14);
                                    Message message = new Message();
                                    message.what = SocketTCP.RECEIVE_DONE;
                                    // arg1 carries the raw byte 14, not the derived index.
                                    message.arg1 = pPic[i + 14] & 0xFF;
                                    message.obj = doneInfo;
                                    if ((pPic[i + 16] & 0xff) == 1 || (pPic[i + 16] & 0xff) == 2) {
                                        message.arg2 = (pPic[i + 16] & 0xff);
                                        handler[0].sendMessage(message);
                                    } else if ((pPic[i + 16] & 0xff) == 0) {
                                        //确认帧
                                        message.arg2 = 3;
                                        handler[0].sendMessage(message);
                                    }
                                } else if ((pPic[i + 0] & 0xFF) == 0xFD && (pPic[i + 1] & 0xFF) == 0xFD && (pPic[i + 2] & 0xFF) == 0x0F && (pPic[i + 3] & 0xFF) == 0x00) {
                                    // Types 0, 1 and 2 go through the per-channel sequence check;
                                    // other types reach the advance at the end without being
                                    // delivered.
                                    if ((pPic[i + 15] & 0xFF) == 0 || (pPic[i + 15] & 0xFF) == 1 || (pPic[i + 15] & 0xFF) == 2) {
                                        // Byte 14 values that map outside the four channels give
                                        // an index outside lSequence, so such frames are skipped
                                        // whole.
                                        if (channel < 0 || channel >= lSequence.length) {
                                            length = length + 16;
                                            i = i + length;
                                            continue;
                                        }
                                            byte x0 = pPic[i + 27];
                                            byte x1 = pPic[i + 28];
                                            byte x2 = pPic[i + 29];
                                            byte x3 = pPic[i + 30];

                                            LogUtil.i("通道:" + (channel) + "帧序号:" + FormatUtil.byteToLong(x0, x1, x2, x3) + "线程:" + Thread.currentThread().getName());
                                        // Types 1 and 2 must carry exactly the previous number
                                        // plus one or they are skipped; e.g. after 41, only 42
                                        // passes. Type 0 always passes and restarts the count from
                                        // its own number.
                                        if ((FormatUtil.byteToLong(x0, x1, x2, x3) - lSequence[channel]) != 1 && (pPic[i + 15] & 0xFF) != 0) {
                                            LogUtil.e("掉帧:通道:" + channel + "pre:" + lSequence[channel] + "now:" + FormatUtil.byteToLong(x0, x1, x2, x3));
                                            length = length + 16;
                                            i = i + length;
                                            continue;
                                        } else {
                                            // 要的视频文件具体内容
                                            doneInfo = Arrays.copyOfRange(data, 8 + 16 + i + 11, i + 14 + length);
                                            if ((pPic[i + 15] & 0xFF) == 0) {
                                                // Type 0 payloads are also passed to
                                                // VideoUtils.getSPSAndPPS before being delivered
                                                // like the others.
                                                VideoUtils.getSPSAndPPS(doneInfo);
                                            }
                                            Log.i("Constraints", "splitDataAndCallback: "+FormatUtil.byteToInt(pPic[i+18]));
                                            Message message = new Message();
                                            message.what = SocketTCP.RECEIVE_DONE;
                                            // With byte 14 at 128 or above, arg1 becomes the
                                            // 8-byte value at offsets 19–26 instead of the channel
                                            // byte. Above one billion it is divided by 1000; e.g.
                                            // 1700000000123 becomes 1700000000, which fits in an
                                            // int.
                                            if ((pPic[i + 14] & 0xFF) >= 128) {
                                                byte b[] = Arrays.copyOfRange(pPic, i + 19, i + 19 + 8);
                                                if (1000000000L < FormatUtil.byteToLong(b)) {
                                                    message.arg1 = (int) (FormatUtil.byteToLong(b) / 1000);
                                                } else {
                                                    message.arg1 = (int) FormatUtil.byteToLong(b);
                                                }

                                            } else {
                                                message.arg1 = pPic[i + 14] & 0xFF;
                                                LogUtil.i("argChannel", String.valueOf(pPic[i + 14] & 0xFF));
                                            }
                                            // arg2 of 0 marks a payload from types 0–2, keeping it
                                            // apart from the type 3 values 1–3.
                                            message.arg2 = 0;
                                            message.obj = doneInfo;
                                            handler[0].sendMessage(message);
                                            // Recorded only after the frame is posted, so skipped
                                            // frames do not move the count.
                                            lSequence[channel] = FormatUtil.byteToLong(x0, x1, x2, x3);
                                        }
                                    }
                                }
                                // Moves past the whole frame to where the next header should
                                // start, whether the frame was delivered or was of a type that is
                                // not delivered.
                                length=length+16;
                                i=i+length;
                        }
                    } else {
                        // 此时头检测错误， 找到下一个有效帧开始的地方
                        while (i < data.length) {
                            if ((data[i] & 0xFF) == 0xFD && (data[i + 1] & 0xFF) == 0xFD &&
                                    (data[i + 2] & 0xFF) == 0x0F && (data[i + 3] & 0xFF) == 0x00) {
                                // Saves the buffer from the found header onward; later steps still
                                // index data by i, so the offsets stay valid.
                                byte temp[] = new byte[data.length - i];
                                System.arraycopy(data, i, temp, 0, temp.length);
                                videoInfo = new byte[temp.length];
                                System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                                break;
                            }
                            i++;
                        }
                        if (i < data.length) {
                            continue; // 从找到的帧头接着拆分
                        }
                        // No header anywhere after i, so nothing is worth keeping and the buffer
                        // is emptied.
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Handler bound to one worker looper; it gets connection events for its channel and, for
     * handler[0], every parsed frame.
     */
    public class VideoHandler extends Handler {

        private int channel;
        private String data;
        private int currentFrameLength = 0;
        private byte[] doneInfo;
        private byte[] tempInfo;
        private byte[] videoInfo;
        /*0，1，2，3不同通道*/
        public long[] lSequence = new long[4];

        public VideoHandler(Looper looper) {
            super(looper);
        }

        /**
         * Overwritten by each start on this channel; the values are read when CREATE_SUCCESS
         * arrives.
         */
        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SocketTCP.CREATE_SUCCESS:  //连接成功设置状态为播放状态
                    isPlay = true;
                    LogUtil.i("连接成功");
                    // Wraps the request between a slash and a semicolon before sending, e.g. data
                    // "abc" is sent as "/abc;".
                    sendMsg(channel, "/" + data + ";");
                    break;
                case SocketTCP.CREATE_FAIL:  //连接失败
                    LogUtil.i("连接失败");
                    break;
                case SocketTCP.RECEIVE_DONE:  //接收数据
                    byte obj[] = (byte[]) msg.obj;


                    try {
                        LogUtil.i("channelRRRRRRRR", msg.arg1 + "");
                        // arg1 and arg2 arrive exactly as the parser set them; an exception from
                        // the client callback is printed, so the handler thread keeps processing
                        // later messages.
                        mCallBack.onVideo(obj, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case SocketTCP.RECEIVE_FAIL:  //连接已断开
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;
                default:
                    break;
            }
        }
    }



    @Override
    public void onVideo(byte[] b, int channel, int type) {

    }

    /**
     * 发送数据
     *
     * @param channel 通道号
     * @param data    发送的数据
     */
    public synchronized void sendMsg(int channel, String data) {
        // A channel that has not been started has no socket, so the send is skipped without error.
        if (mSocketTCP[channel] == null) {
            return;
        }
        try {
            LogUtil.i("发送数据:" + data);
            // The string is sent as its UTF-8 bytes.
            mSocketTCP[channel].sendMsg(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 断开socket
     */
    public void closeSocket() {
        isPlay = false;
        // Closes each started socket but leaves the array entries and handler threads in place.
        for (int i = 0; i < mSocketTCP.length; i++) {
            if (mSocketTCP[i] != null) {
                mSocketTCP[i].closeSocket();
            }
        }
    }
}
