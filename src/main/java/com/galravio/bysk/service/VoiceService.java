/*
 * Runs a voice intercom link over one TCP connection. init stores the payload callback and builds
 * a VoiceHandler on its own HandlerThread. start then opens a SocketTCP2 whose callback gathers
 * raw segments into a buffer, cuts it into framed packets and posts each payload to the handler as
 * RECEIVE_DONE2. On connect the handler sends "/" + data + ";" and sets isPlay, which gates
 * sendVoiceMsg. init must run before start, because start uses handler straight away.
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

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnVoiceCallBack;
import com.galravio.bysk.socket.SocketTCP2;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VoiceService extends Service implements OnVoiceCallBack {
	/**
	 * Returned from onBind; a bound client casts it to DataBinder and calls getService to reach
	 * this instance.
	 */
	public Binder iBinder = new DataBinder();
	/**
	 * Volatile because the handler thread writes it and callers of sendVoiceMsg read it. It turns
	 * true only after the address message goes out on CREATE_SUCCESS2, and closeSocket and
	 * RECEIVE_FAIL2 clear it.
	 */
	public volatile boolean isPlay = false;
	/**
	 * Last accepted sequence number per channel, indexed by channelNo - 1 for channels 1..4. Only
	 * the packet splitter inside start reads and writes it.
	 */
	public long[] lSequence = new long[] { -5, -6, -6, -6 };
	/**
	 * Null until init has run; start calls it without a check.
	 */
	public VoiceHandler handler;
	private SocketTCP2 mSocketTCP;

	private int channel;
	private String data;

	/**
	 * Reassembly buffer filled only by unPacking; the callback in start and VoiceHandler each
	 * declare their own fields with these names.
	 */
	private byte[] videoInfo;
	private byte[] doneInfo;
	private byte[] tempInfo;

	private int currentFrameLength = 0;// 判断当前帧长度

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return iBinder;
	}

	public class DataBinder extends Binder {
		public VoiceService getService() {
			return VoiceService.this;
		}
	}

	/**
	 * A second call swaps in the new callback but keeps the existing handler and thread.
	 */
	public void init(OnVoiceCallBack callback) {
		this.mCallBack = callback;
		new Thread() {
			@Override
			public void run() {
				if (handler != null) {
					return; // 再次 init 时沿用已有的线程
				}
				HandlerThread handlerThread = new HandlerThread("Thread10");
				handlerThread.start();
				handler = new VoiceHandler(handlerThread.getLooper());
			}
		}.run(); // 在调用者线程上建好 handler（getLooper 等到线程就绪），init 返回后即可 start
	}

	/**
	 * setChannelAndData runs first, so the CREATE_SUCCESS2 from this connection sends the channel
	 * and data given here.
	 */
	public synchronized void start(int channel, String data) {
		handler.setChannelAndData(channel, data);

		mSocketTCP = new SocketTCP2(IContants.ADDRESS + ":" + IContants.VIDEO_PORT, handler, new OnVoiceCallBack() {
			private int channel;
			private String data;

			private byte[] videoInfo;
			private byte[] doneInfo;
			private byte[] tempInfo;

			private int currentFrameLength = 0;

			@Override
			public void onVoice(byte[] data, int channel, int flag) {
				LogUtil.i("onVoice没关闭" + data);
				try {
					if ((data[0] & 0xff) == 0xfd && (data[1] & 0xff) == 0xfd && (data[2] & 0xff) == 0x0f
							&& (data[3] & 0xff) == 0x00 && (data[data.length - 1] & 0xff) == 0x0d) {// 首包,尾包
						videoInfo = null;
						videoInfo = new byte[data.length];
						System.arraycopy(data, 0, videoInfo, 0, data.length);
						splitDataAndCallback(videoInfo);
					} else if ((data[0] & 0xff) == 0xfd && (data[1] & 0xff) == 0xfd && (data[2] & 0xff) == 0x0f
							&& (data[3] & 0xff) == 0x00 && (data[data.length - 1] & 0xff) != 0x0d) {// 首包，非尾包
						videoInfo = null;
						videoInfo = new byte[data.length];
						System.arraycopy(data, 0, videoInfo, 0, data.length);
						currentFrameLength = data.length;
						splitDataAndCallback(videoInfo);
					} else if (((data[0] & 0xff) == 0xfd && (data[1] & 0xff) == 0xfd && (data[2] & 0xff) == 0x0f
							&& (data[3] & 0xff) == 0x00) || (data[data.length - 1] & 0xff) != 0x0d) {// 中间包
						tempInfo = null;
						if (videoInfo == null) {
							return;
						}
						tempInfo = new byte[videoInfo.length];
						System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
						videoInfo = null;
						videoInfo = new byte[tempInfo.length + data.length];
						System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
						System.arraycopy(data, 0, videoInfo, tempInfo.length, data.length);
						currentFrameLength += data.length;
						splitDataAndCallback(videoInfo);
					} else {// 尾包
						tempInfo = null;
						if (videoInfo == null) {
							return;
						}
						tempInfo = new byte[videoInfo.length];
						System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
						videoInfo = null;
						videoInfo = new byte[tempInfo.length + data.length];
						System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
						System.arraycopy(data, 0, videoInfo, tempInfo.length, data.length);
						splitDataAndCallback(videoInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
					videoInfo = new byte[0]; // 丢掉拆不了的数据，后续分段从其中的下一个包头接着拆
					currentFrameLength = 0;
				}
			}

			// Each packet is a 16-byte header plus dataLength, with dataLength read from bytes
			// 10..13. Example: dataLength 100 at index 0 spans bytes 0..115, so the next packet
			// starts at 116.
			private void splitDataAndCallback(byte[] data) {
				int index = 0;
				int channelNo = 0;
				int dataPackTotalLen = 16;
				while (index < data.length) {
					// Fewer than 14 bytes are left, too few to read the length, so the tail is
					// kept for the next segment.
					if (data.length < (index + 14)) {
						currentFrameLength = data.length;
						if (index != 0) {
							byte[] b = new byte[data.length - index];
							System.arraycopy(data, index, b, 0, b.length);
							videoInfo = new byte[b.length];
							System.arraycopy(b, 0, videoInfo, 0, b.length);
						}
						currentFrameLength = data.length - index;
						break;
					}
					if ((data[index] & 0xff) == 0xfd && (data[index + 1] & 0xff) == 0xfd
							&& (data[index + 2] & 0xff) == 0x0f && (data[index + 3] & 0xff) == 0x00) {
						// 取datalength标识
						int dataLength = FormatUtil.byteToInt(data[index + 10], data[index + 11], data[index + 12],
								data[index + 13]);
						if (dataLength < 0) {
							LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
							videoInfo = new byte[0];
							currentFrameLength = 0;
							break;
						}
						// The empty branch means the whole packet is present. Otherwise the part
						// from index onward is kept as the buffer until more bytes arrive.
						if (dataLength <= data.length - index - 16) {
						} else {
							if (index != 0) {
								byte[] b = new byte[data.length - index];
								System.arraycopy(data, index, b, 0, b.length);
								videoInfo = new byte[b.length];
								System.arraycopy(b, 0, videoInfo, 0, b.length);
							}
							currentFrameLength = data.length - index;
							break;
						}
						// Channel byte folding, for example 0x81 (129) becomes 2, 6 becomes 2, and
						// 0x85 becomes 6 and then 2. Results of 0 or above 4 are still possible
						// and are caught below.
						channelNo = FormatUtil.byteToInt(data[index + 14]);
						if (channelNo >= 0x80) {
							channelNo = channelNo - 0x7f;
						}
						if (channelNo > 4) {
							channelNo = channelNo - 4;
						}
						if ((data[index] & 0xff) == 0xfd && (data[index + 1] & 0xff) == 0xfd
								&& (data[index + 2] & 0xff) == 0x0f && (data[index + 3] & 0xff) == 0x00
								&& (data[index + 15] & 0xff) == 0x05) {
							// Type 0x05 payloads start 4 bytes later than other types, at index +
							// 39 instead of index + 35.
							int msgVersionTime = 4;
							doneInfo = Arrays.copyOfRange(data, index + 35 + msgVersionTime,
									index + dataLength + 14);// 取出有效数据

							Message msg = new Message();
							msg.what = SocketTCP2.RECEIVE_DONE2;
							msg.arg1 = data[index + 14] & 0xff;
							msg.obj = doneInfo;

							// Byte 16 passes through as arg2 when it is 1 or 2, and 0 becomes 3.
							// Any other value posts nothing.
							if ((data[index + 16] & 0xff) == 1 || (data[index + 16] & 0xff) == 2) {
								msg.arg2 = data[index + 16] & 0xff;
								handler.sendMessage(msg);
							} else if ((data[index + 16] & 0xff) == 0) {// 结束标志
								msg.arg2 = 3;
								handler.sendMessage(msg);
							}
						} else if ((data[index] & 0xff) == 0xfd && (data[index + 1] & 0xff) == 0xfd
								&& (data[index + 2] & 0xff) == 0x0f && (data[index + 3] & 0xff) == 0x00) {
							// Only types 0, 1 and 2 go on to the sequence check. Every other type
							// is skipped by its full length.
							if (!(((data[index + 15] & 0xff) == 0) || (data[index + 15] & 0xff) == 1
									|| (data[index + 15] & 0xff) == 2)) {
								// 没有用的包过掉
								index += (dataLength + 16);
								continue;
							}
							// Keeps channelNo - 1 inside lSequence; without it an out-of-range
							// channel would throw.
							if (channelNo < 1 || channelNo > lSequence.length) {
								index += (dataLength + dataPackTotalLen);
								continue;
							}
							// The sequence comes from bytes 27..30 and must equal stored + 1.
							// Example: with 7 stored, 8 is accepted and stored, while 10 on type 1
							// or 2 is dropped and 7 stays. Type-0 packets skip this check and
							// reset the stored value.
							if (lSequence[channelNo - 1] != FormatUtil.byteToLong(data[index + 27], data[index + 28],
									data[index + 29], data[index + 30]) - 1) {// Sequence不匹配
								if ((data[index + 15] & 0xff) != 0) {
									LogUtil.e("掉帧" + ":通道:" + (channelNo - 1) + "pre:" + lSequence[channelNo - 1] + "now:"
											+ FormatUtil.byteToLong(data[index + 27], data[index + 28], data[index + 29],
													data[index + 30]));

									index += (dataLength + dataPackTotalLen);
									continue;
								}
							}
							// Payload runs from index + 35 up to index + dataLength + 14
							// exclusive. For dataLength 100 that is 79 bytes.
							doneInfo = Arrays.copyOfRange(data, index + 35, index + dataLength + 14);// 取出有效数据
							Message msg = new Message();
							msg.what = SocketTCP2.RECEIVE_DONE2;
							// A channel byte below 0x80 is sent as arg1. Otherwise arg1 is the 8
							// bytes from index + 19 divided by 1000 and cast to int.
							if ((data[index + 14] & 0xff) < 0x80) {
								msg.arg1 = data[index + 14] & 0xff;
							} else {
								long time = FormatUtil.byteToLong(
										Arrays.copyOfRange(data, index + 19, index + 19 + 8)) / 1000;
								msg.arg1 = (int) time;
							}
							msg.arg2 = 0;
							msg.obj = doneInfo;
							handler.sendMessage(msg);
							lSequence[channelNo - 1] = FormatUtil.byteToLong(data[index + 27], data[index + 28],
									data[index + 29], data[index + 30]);
						}
						index += (dataLength + dataPackTotalLen);
					} else {
						LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
						while (index < data.length) {
							if (!((data[index] & 0xff) == 0xfd && (data[index + 1] & 0xff) == 0xfd
									&& (data[index + 2] & 0xff) == 0x0f && (data[index + 3] & 0xff) == 0x00)) {
								index += 1;
							} else {
								byte[] b = new byte[data.length - index];
								System.arraycopy(data, index, b, 0, b.length);
								videoInfo = new byte[b.length];
								System.arraycopy(b, 0, videoInfo, 0, b.length);
								break;
							}
						}
						if (index < data.length) {
							continue; // 从找到的包头接着拆分
						}
						// No header was found in the rest, so all buffered bytes are dropped.
						videoInfo = new byte[0];
						currentFrameLength = 0;
						break;
					}
				}
			}
		});
	}

	/**
	 * Does nothing before start has assigned mSocketTCP. The text goes out as UTF-8 bytes, and
	 * channel is not used.
	 */
	public void sendMsg(int channel, String data) {
		if (mSocketTCP == null) {
			return;
		}
		LogUtil.i("发送数据:" + data);
		try {
			mSocketTCP.sendMsg(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The voice bytes are wrapped by FormatUtil.generalPackage2 with "0" + terminalNo and "02"
	 * before sending.
	 */
	public void sendVoiceMsg(byte[] voiceData, Vehicle car) {
		// 对讲地址发出之前不发语音
		if (mSocketTCP == null || !isPlay) {
			return;
		}
		LogUtil.i("发送数据:" + FormatUtil.toHexString(voiceData));
		try {
			mSocketTCP.sendMsg(FormatUtil.generalPackage2(voiceData, "0" + car.terminalNo, "02"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same segment sorting as the callback in start, but only grows the service's own
	 * buffer and never splits it or posts messages.
	 */
	private void unPacking(byte[] data) {
		try {
			if ((data[0] & 0xff) == 0xfd && (data[1] & 0xff) == 0xfd && (data[2] & 0xff) == 0x0f
					&& (data[3] & 0xff) == 0x00 && (data[data.length - 1] & 0xff) == 0x0d) {// 首包,尾包
				videoInfo = null;
				videoInfo = new byte[data.length];
				System.arraycopy(data, 0, videoInfo, 0, data.length);
			} else if ((data[0] & 0xff) == 0xfd && (data[1] & 0xff) == 0xfd && (data[2] & 0xff) == 0x0f
					&& (data[3] & 0xff) == 0x00 && (data[data.length - 1] & 0xff) != 0x0d) {// 首包，非尾包
				videoInfo = null;
				videoInfo = new byte[data.length];
				System.arraycopy(data, 0, videoInfo, 0, data.length);
				currentFrameLength = data.length;
			} else if (((data[0] & 0xff) == 0xfd && (data[1] & 0xff) == 0xfd && (data[2] & 0xff) == 0x0f
					&& (data[3] & 0xff) == 0x00) || (data[data.length - 1] & 0xff) != 0x0d) {// 中间包
				tempInfo = null;
				if (videoInfo == null) {
					return;
				}
				tempInfo = new byte[videoInfo.length];
				System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
				videoInfo = null;
				videoInfo = new byte[tempInfo.length + data.length];
				System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
				System.arraycopy(data, 0, videoInfo, tempInfo.length, data.length);
				currentFrameLength += data.length;
			} else {// 尾包
				tempInfo = null;
				if (videoInfo == null) {
					return;
				}
				tempInfo = new byte[videoInfo.length];
				System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
				videoInfo = null;
				videoInfo = new byte[tempInfo.length + data.length];
				System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
				System.arraycopy(data, 0, videoInfo, tempInfo.length, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			currentFrameLength = 0;
		}

	}

	/**
	 * isPlay is cleared before closing, so sendVoiceMsg stops first. mSocketTCP stays assigned, so
	 * sendMsg still reaches the closed socket object.
	 */
	public void closeSocket() {
		isPlay = false;
		if (mSocketTCP != null) {
			mSocketTCP.closeSocket();
		}
	}

	private OnVoiceCallBack mCallBack;

	/**
	 * Payloads go to mCallBack from the handler; this implementation does nothing.
	 */
	@Override
	public void onVoice(byte[] data, int channel, int flag) {

	}

	/**
	 * Runs on the HandlerThread from init and turns socket events into isPlay changes and callback
	 * calls.
	 */
	public class VoiceHandler extends Handler {
		private int channel;
		private String data;

		private byte[] videoInfo;
		private byte[] doneInfo;
		private byte[] tempInfo;

		private int currentFrameLength = 0;// 判断当前帧长度
		public long[] lSequence = new long[4];

		public VoiceHandler(Looper looper) {
			super(looper);
		}

		public void setChannelAndData(int channel, String data) {
			this.channel = channel;
			this.data = data;
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {

			case SocketTCP2.CREATE_SUCCESS2:// 连接成功
				LogUtil.i("连接成功");
				// 等 start() 把新连接赋给 mSocketTCP 后再发对讲地址
				synchronized (VoiceService.this) {
					sendMsg(channel, "/" + data + ";");
					isPlay = true;
				}
				break;
			case SocketTCP2.CREATE_FAIL2:// 连接失败
				LogUtil.i("连接失败");
				break;
			// arg1 and arg2 come from the splitter. A null or throwing callback is caught, so the
			// thread keeps handling messages.
			case SocketTCP2.RECEIVE_DONE2:// 收到语音数据，交给回调
				byte[] data = (byte[]) message.obj;
				try {
					LogUtil.i("关闭后还有数据" + data);
					mCallBack.onVoice(data, message.arg1, message.arg2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// A dropped connection stops sendVoiceMsg, but mSocketTCP is kept as it is.
			case SocketTCP2.RECEIVE_FAIL2:
				isPlay = false;
				LogUtil.i("连接已断开!");
				break;
			}
		}
	}

}
