/*
 * Shows a calibration screen: two setting pages in a view pager above a SurfaceView that renders
 * live H.264 video. onCreate reads the user and vehicle from the intent extras, then initData
 * binds DataService and VideoService and prepares a video decoder, which starts only once the
 * surface exists, plus a G.711 A-law audio decoder and an AudioTrack. When DataService connects,
 * the activity starts it, schedules a heartbeat every minute and, on a worker thread, registers
 * and asks for real-time media. JSON replies reach onData, where an accepted video-open reply
 * starts VideoService on a channel taken from the address. Frames reach onVideo and pass through
 * content to playVideo, and onDestroy unbinds both services, stops the heartbeat and releases the
 * codecs and audio.
 */
package com.galravio.bysk;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.galravio.bysk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.view.AdJustLineViewPager;
import com.galravio.bysk.view.CustomViewPager;
import com.galravio.bysk.view.ParameterSettingsViewPager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 参数设置
 * @ClassName: CalibrationActivity 
 */
public class CalibrationActivity extends AppCompatActivity implements OnDataCallBack, OnVideoCallBack {

	/**
	 * Decoder format used when the surface is created; the decoder is configured at this fixed
	 * size whatever the stream carries.
	 */
	private static final String MIME_TYPE = "video/avc";
	private static final int VIDEO_WIDTH = 960;
	private static final int VIDEO_HEIGHT = 720;
	private DataService dataService;
	private CustomViewPager mCalibrationViewPager;
	private MediaCodec.BufferInfo bufferInfo;
	private SurfaceView mCalibrationSv;
    /**
     * mMediaCodec decodes video onto the surface; mMcVoice is the A-law audio decoder, configured
     * and started in initData and released in onDestroy.
     */
    private MediaCodec mMediaCodec, mMcVoice;
    private AudioTrack audioTrack;
    private User mUser;
    private Vehicle mVehicle;
    /**
     * Click types compared against the value passed by AdJustLineViewPager's listener; only LEFT
     * is acted on.
     */
    public static final int LEFT = 1, RIGHT = 2,UP=3,DOWN=4,NEXT=5;
    /**
     * The what value of the self-rescheduling heartbeat message in handler.
     */
    private static final int HEARTBEAT = 1888; //心跳定时器
    /**
     * Session string from the last accepted video-open reply.
     */
    private String session;
	/**
	 * Working state of playVideo, kept in fields and overwritten on every frame.
	 */
	private int inputBufferIndex;
	private ByteBuffer inputBuffer;
	private int outputBufferIndex;
	private ByteBuffer[] inputBuffers;
	private VideoService videoService;
	private ParameterSettingsViewPager parameterSettingsViewPager;
	private AdJustLineViewPager adJustLineViewPager; 
	/**
	 * Array order sets page order in the pager: parameter settings first, line adjustment second.
	 */
	private BasePager[] pagers;
	// 视频解码器已启动（surface 存在），此时才送帧
	private volatile boolean isDecoding;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration);
		mCalibrationViewPager = (CustomViewPager) findViewById(R.id.calibration_viewpager);
		mCalibrationSv = (SurfaceView) findViewById(R.id.calibration_sv);

		// The intent must carry extras; missing userInfo or vehicleInfo stay null, and then the
		// media request after registering is skipped.
		Bundle bundle = getIntent().getExtras();
		mUser = (User) bundle.getSerializable("userInfo");
		mVehicle = (Vehicle) bundle.getSerializable("vehicleInfo");
		
		parameterSettingsViewPager = new ParameterSettingsViewPager(this);
		adJustLineViewPager = new AdJustLineViewPager(this);
		
		pagers = new BasePager[] {parameterSettingsViewPager ,adJustLineViewPager};
		mCalibrationViewPager.setAdapter(new RealTimeVideoAdapter(pagers));
		
		// Only a LEFT click shows a toast; every other type falls through without effect.
		adJustLineViewPager.setOnSettingOnClickListener(new AdJustLineViewPager.OnSettingOnClickListener() {
			
			@Override
			public void nextOnClickListener(int type) {
				switch (type) {
				case LEFT:
					Toast.makeText(CalibrationActivity.this, "test", Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		});

		initData();
	}

	private void initData() {
		//启动数据服务
		Intent dataIntent = new Intent(this, DataService.class);
		// Binding is asynchronous, so dataService and videoService stay null until their
		// onServiceConnected runs.
		bindService(dataIntent, dataConnection, BIND_AUTO_CREATE);
		//启动视频服务
		Intent videoIntent = new Intent(this, VideoService.class);
		bindService(videoIntent, videoConnection, BIND_AUTO_CREATE);

		// 解码H264格式的设置
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
		//sps用于描述I帧对应的图片编码之前的一些参数
		byte[] header_sps = {0x00, 0x00, 0x00, 0x01, 0x67, 0x42, 0x00, 0x14, (byte) 0x95, (byte) 0xA8,
				0x58, 0x25, (byte) 0x90 };
		//pps用于描述I帧一些参数
		byte[] header_pps = {0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
		try {
			//该解码器可以对H264格式的视频流进行解码
			mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
			mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
			mCalibrationSv.getHolder().addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

				}

				//在这里设置视频的编码格式和SurfaceView的解码
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					//只有surface创建好了才能解码
					mMediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
					// isDecoding is set only after start(), so content never queues input into a
					// codec that is not yet running.
					mMediaCodec.start();
					isDecoding = true;
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// Cleared before stop() so frames arriving during teardown are skipped; if
					// stop() throws, the reference is dropped and onDestroy skips releasing it.
					isDecoding = false;
					try {
						mMediaCodec.stop();
					} catch (Exception ex) {
						ex.printStackTrace();
						mMediaCodec = null;
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		MediaFormat mediaFormat_voice = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 1);
		// Audio decoder with no output surface: 8000 Hz, one channel.
		mMcVoice.configure(mediaFormat_voice, null, null, 0);
		mMcVoice.start();
		// Four times the platform minimum for 8000 Hz mono 16-bit PCM, giving the stream track
		// extra room.
		int buffSize_voice = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, buffSize_voice, AudioTrack.MODE_STREAM);
		audioTrack.play();
	}
	/**
	 * 连接
	 */
	private ServiceConnection dataConnection = new ServiceConnection() {
		//与服务端连接断开的时候
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			dataService = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The activity receives incoming JSON through onData; onDisconnect is called when the
			// data connection drops.
			dataService = ((DataService.DataBinder)iBinder).getService();
			dataService.start(CalibrationActivity.this,onDisconnect);
			// Sends the first HEARTBEAT after 60 seconds; the handler sends a heartbeat and
			// schedules the next one.
			handler.sendEmptyMessageDelayed(HEARTBEAT,60*1000);
			
			// register runs on its own thread so network work stays off the main thread; it waits
			// until the data socket has connected, since sends before that are dropped.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Polls the service's isConnect flag every 100 ms, blocking only this worker
					// thread.
					while (!dataService.isConnect) {
						SystemClock.sleep(100);
					}
					dataService.register(mUser);

					if(mUser!=null&&mVehicle!=null){
						dataService.realMediaReq(mUser,mVehicle,2,1,1);
						Log.i("mUser",new Gson().toJson(mUser)+"-"+new Gson().toJson(mVehicle));
					}
				}
			}).start();

		}
	};
	
	/**
	 * 连接服务
	 */
	private ServiceConnection videoConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			videoService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			videoService = ((VideoService.DataBinder)iBinder).getService();
			videoService.init(CalibrationActivity.this);
		}
	};
	
	
	/**
	 * Created during field initialisation on the main thread, so heartbeats run on the UI looper;
	 * onDestroy removes all pending messages.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HEARTBEAT: //心跳包
				// Each tick sends one heartbeat for the current user, then queues the next one 60
				// seconds later.
				dataService.cmdReqHeart(mUser, "");
				handler.sendEmptyMessageDelayed(HEARTBEAT, 60 * 1000);
				break;
			default:
				break;
			}
			
		}
		
	};

	/**
	 * May be called from a service thread, so the dialog is posted to the UI thread; the positive
	 * button restarts the data service with the same callbacks, and the negative one ends the
	 * process.
	 */
	private OnDataCallBack onDisconnect = new OnDataCallBack() {
		@Override
		public void onData(String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlert(R.string.video_disconnected, R.string.video_reconnected, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dataService.start(CalibrationActivity.this, onDisconnect);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					});
				}
			});
		}
		};

	public AlertDialog showAlert(int title, int msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener cancelListener) {

		// Resolves the title and message resource ids to text and shows the dialog at once,
		// returning it.
		return new AlertDialog.Builder(this)
				.setTitle(getResources().getText(title))
				.setMessage(getResources().getText(msg))
				.setPositiveButton(getResources().getText(R.string.connect), listener)
				.setNegativeButton(getResources().getText(R.string.cancel), cancelListener)
				.show();
	}



	/** 接收网络接收到的数据 **/
	private String errStr = null;

	@Override
	public void onData(String msg) {
		LogUtil.i("接收到数据:" + msg);
		// A message that failed to parse is kept in errStr and put in front of the next one, so
		// JSON split across two reads can still be joined and parsed; a message that begins a new
		// object ("{") is not joined, so a broken one is dropped.
		if (errStr != null && !msg.startsWith("{")) {
			msg = errStr + msg;
		}
		Map<String, Object> map = null;

		Gson gson = new Gson();
		try {
			map = gson.fromJson(msg, new TypeToken<HashMap<String, Object>>() {
			}.getType());
			// Cleared on a successful parse; a broken message keeps growing with each new chunk
			// until the joined text parses or a new message begins.
			errStr = null;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			errStr = msg;

		}
		if (map == null) {
			return;
		}

		// typeMap links a session to the request type that opened it; a reply with an unknown or
		// missing session maps to 0 and falls to default.
		Integer storedType = dataService.typeMap
				.get(map.get("session"));
		final Integer requestType = storedType == null ? 0 : storedType;

		switch (requestType) {
		case DataService.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN:
			//建立视频
			if((double)map.get("status")==2){
				String address = (String) ((LinkedTreeMap) (map
						.get("media_address"))).get("video_address");

				// The part after the first underscore is the channel number, folded into a lower
				// range: 9 becomes 1, 5 becomes 1, 2 stays 2.
				String[] split = address.split("_");

				int type = Integer.parseInt(split[1]);

				if(type>7){
					type=type-8;
				}else if(type>3){
					type=type-4;
				}
				videoService.start(type, address);
				session = (String) map.get("session");
				LogUtil.i("onDataChnnel",type+"");
			}

			break;
		case DataService.REQUEST_TYPE_REAL_TIME_VIDEO_CTRL: //停止
			break;
		case 3: //拍摄
			break;
		default:
			break;
		}
	}

	/**收到视频和音频**/
	@Override
	public void onVideo(byte[] data, int channel, int type) {
		// channel 为 0 的是 socket 收到的原始数据块，不解码
		if (channel == 0) {
			return;
		}

		// Same folding as in onData: channel 6 becomes 2 and channel 10 becomes 2.
		if(channel>7){
			channel=channel-8;
		}else if(channel>3){
			channel=channel-4;
		}
		// Frame rate is passed as 20; content decides only by type.
		content(type,channel, 20, data);
		LogUtil.i("channel",channel+"");
	}
	public void content(int type , int channel, int fps, byte[] data) {
		//视频
		if (type ==0) {
			try {
				// Waits 58 ms on the delivering thread before each video frame, which paces
				// decoding.
				Thread.sleep(78-20);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (isDecoding) {
				playVideo(mMediaCodec,data);
			}
		}

	}

	public void playVideo(MediaCodec codec,byte[] data){
		//对输入的数据进行解码
		inputBuffers = codec.getInputBuffers();
		// 超时以微秒计：最多等 10 毫秒空闲的输入缓冲
		inputBufferIndex = codec.dequeueInputBuffer(10000);
		// A negative index means no slot came free within 10 ms, and the frame is dropped.
		if (inputBufferIndex >= 0) {
			inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			//向输入缓冲区放入原始数据
			inputBuffer.put(data, 0, data.length);
			// The whole frame goes in one buffer with no flags; presentation time is wall-clock
			// seconds.
			codec.queueInputBuffer(inputBufferIndex, 0, data.length, System.currentTimeMillis() / 1000, 0);
		}

		//对输出的视频画面进行 处理
		bufferInfo = new MediaCodec.BufferInfo();
		//设置相应的超时
		outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
		while (outputBufferIndex >= 0) {
			codec.releaseOutputBuffer(outputBufferIndex, true);
			outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(dataConnection);
		unbindService(videoConnection);
		// 停止心跳，释放解码器与 AudioTrack
		handler.removeCallbacksAndMessages(null);
		// Cleared before release so a late frame is not queued into a released codec.
		isDecoding = false;
		// Null when stopping failed in surfaceDestroyed.
		if (mMediaCodec != null) {
			mMediaCodec.release();
		}
		mMcVoice.release();
		audioTrack.release();
	}
}
