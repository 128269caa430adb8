/*
 * Plays back recorded video files from a vehicle device: the user searches for files, picks one,
 * and its audio and video stream is decoded and played on screen. DataService carries the requests
 * (file search, file open, heartbeat) and returns JSON replies to onData, which routes them by
 * session type; a successful open starts VideoService on the returned address. VideoService then
 * pushes chunks to onVideo, which sends H.264 frames to a surface-bound MediaCodec and decodes
 * G711, G726 or ADPCM audio into one AudioTrack. A main-thread Handler updates progress, enforces
 * a 30 s loading timeout and sends a heartbeat every 60 s until onDestroy clears it.
 */
package com.galravio.bysk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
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
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.ToastUtil;
import com.galravio.bysk.utils.WifiSupport;
import com.galravio.bysk.view.BackFilePager;
import com.galravio.bysk.view.CustomViewPager;
import com.galravio.bysk.view.SearchViewPager;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class PlayBackActivity extends AppCompatActivity implements OnDataCallBack, OnVideoCallBack {

    //回放文件查询按钮及布局
    private ToggleButton mToggleBackVideoPlay;
    private RelativeLayout mLayoutPlyback;

    //回放文件进度
    private TextView mNowTimeTv; // 当前进度
    private TextView mEndTimeTv; // 最大进度
    private SeekBar mSeekBar;

    //回放文件列表
    private CustomViewPager mPlaybackViewPager;
    private BasePager[] pagers; // viewpager 集合

    /**
     * Bound in initData; null until its connection callback runs and again after an unexpected
     * disconnect.
     */
    private VideoService videoService;

    /**
     * 检测GPS权限
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;

    // 回放视频
    private static final String MIME_TYPE = "video/avc";
    /**
     * H.264 decoder, configured and started only while the SurfaceView's surface exists; set to
     * null if stopping it throws, which onDestroy checks before releasing.
     */
    private MediaCodec mMediaCodec;
    /**
     * G711 A-law decoder for type 1 audio, fed synchronously from onVideo and drained into
     * audioTrack.
     */
    private MediaCodec mMcVoice;
    // 视频解码器已启动（surface 存在），此时才送帧
    private volatile boolean isDecoding;
    private SurfaceView mPlayBackSv; //surfaceview

    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;

    //通讯数据服务
    private DataService dataService;
    /**
     * What-codes for handler messages; PLAY_BACK_FINISH is only posted and removed in the handler
     * shown here, and CONTROL_HINT is not used.
     */
    private static final int HEARTBEAT = 1888;
    private static final int TIMEOUT = 1001;
    private static final int PLAY_BACK_TIME = 666;
    private static final int PLAY_BACK_FINISH = 888;
    private static final int CONTROL_HINT = 998;

    private User mUser;
    private Vehicle mVehicle;
    /**
     * The file being played; onVideo needs its begintime to turn stream timestamps into progress
     * seconds, so it is set in requestBackFile before any frames can arrive.
     */
    private BackFile.ListFile mListFile;
    private Search mSearch;

    // 在2g下, 只请求一次是否继续
    private boolean isWifiPay=false;

    /**
     * Created lazily and reused for every load; its visibility decides whether a TIMEOUT message
     * still has any effect.
     */
    private Dialog progressDialog;

    private AudioTrack audioTrack;

    /**
     * G726 decoder state kept across chunks, so consecutive type 2 packets decode as one
     * continuous stream.
     */
    G726_state_s mBitstream_state_s;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_back);

        //回放文件查询与布局
        mToggleBackVideoPlay = (ToggleButton) findViewById(R.id.toggle_fileback);
        mLayoutPlyback = (RelativeLayout) findViewById(R.id.layout_playback);

        //回放视频
        mPlayBackSv = (SurfaceView) findViewById(R.id.playback_sv);

        //回放进度
        mNowTimeTv = (TextView) findViewById(R.id.tv_time_now);
        mEndTimeTv = (TextView) findViewById(R.id.tv_time_max);
        mSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);

        // viewpager
        mPlaybackViewPager = (CustomViewPager) findViewById(R.id.playback_viewpager);
        pagers = new BasePager[] {new SearchViewPager(this) ,new BackFilePager(this)};
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));

        Bundle bundle = getIntent().getExtras();
        mUser = (User) bundle.getSerializable("userInfo");
        mVehicle = (Vehicle) bundle.getSerializable("vehicleInfo");

        //初始化播放
        initData();
    }

    /**
     * Binds both services, prepares the video decoder to follow the surface lifecycle, and starts
     * the G711 decoder and an 8 kHz mono 16-bit AudioTrack in streaming mode.
     */
    private void initData() {

        Intent dataIntent = new Intent(this, DataService.class);
        bindService(dataIntent, dataConnection, Context.BIND_AUTO_CREATE);

        Intent videoIntent = new Intent(this, VideoService.class);
        bindService(videoIntent, videoConnection, Context.BIND_AUTO_CREATE);

        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        byte[] header_sps = { 0, 0, 0, 1, 0x67, 0x42, 0, 0x14, (byte) 0x95, (byte) 0xa8, 0x58,
                0x25, (byte) 0x90 };
        byte[] header_pps = { 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };

        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    // Runs each time a surface is created; after stop() a MediaCodec returns to
                    // the uninitialized state, so configuring it again on a new surface is valid.
                    mMediaCodec.configure(mediaFormat, surfaceHolder.getSurface(), null, 0);
                    mMediaCodec.start();
                    // Frames are decoded only once this flag is set; it is volatile because
                    // onVideo reads it outside these surface callbacks.
                    isDecoding = true;
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    isDecoding = false;
                    try {
                        mMediaCodec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mMediaCodec = null;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaFormat voiceFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 1);
        mMcVoice.configure(voiceFormat, null, null, 0);
        mMcVoice.start();

        // Four times the minimum buffer size gives headroom, so audio written in bursts from
        // onVideo does not starve playback.
        int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();

        mBitstream_state_s = G726_32k.g726_init();
    }

    private ServiceConnection dataConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataService = ((DataService.DataBinder) service).getService();
            // Starts the data channel with onDisconnect as the drop handler; the first HEARTBEAT
            // is posted 60 s after the data service connects, and each one posts the next.
            dataService.start(PlayBackActivity.this, onDisconnect);
            // The first HEARTBEAT is posted 60 s after the data service connects; each one posts
            // the next.
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }
    };

    private ServiceConnection videoConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            videoService = ((VideoService.DataBinder) service).getService();
            videoService.init(PlayBackActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;
        }
    };

    /**
     * Called by DataService when the connection drops; the dialog is built on the UI thread.
     * Reconnect restarts the service with this same callback, so later drops show the dialog
     * again; cancel ends the whole process.
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(R.string.video_disconnected, R.string.video_reconnected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dataService.start(PlayBackActivity.this, onDisconnect);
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

    /**
     * Runs on the main thread, so onVideo posts progress through it and never touches views
     * directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == PLAY_BACK_TIME) {
                // Seconds since the file began, formatted as mm:ss; for example 125 gives minute 2
                // and second 5, shown as "02:05".
                final int time = (int) msg.obj;
                int minute = time / 60;
                int second = time % 60;
                String ms = "";
                ms += minute < 10 ? ("0" + minute) : minute;
                ms += ":";
                ms += second < 10 ? ("0" + second) : second;
                // 设置时间和进度条长度
                mNowTimeTv.setText(ms);
                mSeekBar.setProgress(time);
                // 如果结束, 开启延时消息, 如果有进度了在进行取消
                if (time == mSeekBar.getMax()-1 || time == mSeekBar.getMax()) {
                    handler.removeMessages(PLAY_BACK_FINISH);
                    handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                }
            } else if (msg.what == TIMEOUT && progressDialog.isShowing()) {
                // 30 秒无应答：关掉加载框并提示超时
                cancelProgressDialog();
                mToggleBackVideoPlay.setChecked(false);
                ToastUtil.showShort(R.string.request_timeout);
            } else if (msg.what == HEARTBEAT) {
                // Sends the keep-alive and re-arms itself; the chain stops only when onDestroy
                // removes all messages.
                dataService.cmdReqHeart(mUser, "");
                handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
            }
        }
    };

    @Override
    public void onData(String data) {
        // Every reply is parsed twice: once as a generic map to read its session, and again as a
        // typed bean when needed. The session is looked up in DataService.typeMap to find which
        // request it answers.
        LogUtil.i("接收到数据:"+data);
        Gson gson = new Gson();

        Map map = gson.fromJson(data, new TypeToken<HashMap<String, Object>>(){}.getType());
        int type = dataService.typeMap.get(map.get("session"));
        switch (type) {
            case DataService.REQUEST_TYPE_BACK_FILE_SEARCH:// 回放文件
                BackFile backFile = gson.fromJson(data, BackFile.class);
                if (backFile.listFile != null && backFile.listFile.size()>0) {
                    ((BackFilePager)pagers[1]).updateData(backFile.listFile);
                    mPlaybackViewPager.setCurrentItem(1);
                } else {
                    ToastUtil.showShort(R.string.data_null);
                }
                // The list is shown in the second pager page; dismissing the loading dialog goes
                // through runOnUiThread so it runs on the main thread whatever thread delivered
                // the data.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });

                break;
            case DataService.REQUEST_TYPE_BACK_FILE_OPEN:// 回放文件的视频地址
                // Gson parses JSON numbers in an untyped map as Double, hence the cast; status 2
                // is the only value that starts the stream, and the nested media_address object
                // arrives as a LinkedTreeMap.
                if ((Double) map.get("status") == 2) {
                    videoService.start(0, (String) ((LinkedTreeMap) map.get("media_address")).get("video_address"));
                }
                break;
        }
    }

    /**
     * 回放流：type 0 为视频（time 为设备时钟 UTC+8 的秒），1 G711、2 G726、3 ADPCM 音频；
     * time 为 0 的 type 0 是 socket 收到的原始数据块，不解码
     */
    @Override
    public void onVideo(byte[] bytes,int time,int type) {
        // The time > 100000 test drops the raw chunks that arrive with time 0. Progress is device
        // seconds minus 28800 (8 h) minus the file start in seconds; with begintime
        // 1,000,000,000,000 ms and time 1,000,028,860 the result is 60.
        if (type == 0 && time > 100000) {
            handler.obtainMessage(PLAY_BACK_TIME, time - 28800 - (int) (mListFile.begintime / 1000)).sendToTarget();
            // The view tag marks that the first frame of this file has arrived, so the placeholder
            // background is cleared and the loading dialog closed only once; requestBackFile
            // resets it for the next file.
            if (mPlayBackSv.getTag() == null) {
                mPlayBackSv.setTag(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPlayBackSv.setBackground(null);
                        cancelProgressDialog();
                    }
                });
            }
            if (isDecoding) {
                MainActivity.playVideo(mMediaCodec, bytes);
            }
        } else if (type == 1) {
            // Non-blocking dequeue: if no input buffer is free right now, this audio chunk is
            // dropped instead of waiting.
            int index = mMcVoice.dequeueInputBuffer(0);
            if (index >= 0) {
                mMcVoice.getInputBuffers()[index].clear();
                mMcVoice.getInputBuffers()[index].put(bytes);
                mMcVoice.queueInputBuffer(index, 0, bytes.length, 0, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Drains every output buffer that is ready without blocking, writing each PCM block to
            // the track and returning it to the codec.
            for (index = mMcVoice.dequeueOutputBuffer(info, 0); index >= 0; index = mMcVoice.dequeueOutputBuffer(info, 0)) {
                byte[] pcm = new byte[info.size];
                mMcVoice.getOutputBuffers()[index].get(pcm);
                audioTrack.write(pcm, 0, pcm.length);
                mMcVoice.releaseOutputBuffer(index, false);
            }
        } else if (type != 0) {
            // Types 2 and 3 are decoded in software into a 1280-byte buffer, and only the byte
            // count the decoder returns is written to the track.
            byte[] output = new byte[1280];
            int outsize = type == 2 ? G726_32k.decoder(mBitstream_state_s, output, bytes, 0, bytes.length)
                    : Adpcm.decoder(bytes, 0, bytes.length, output);
            audioTrack.write(output, 0, outsize);
        }
    }

    /**
     * Positive button reads "connect" and negative "cancel"; a null listener just closes the
     * dialog.
     */
    public AlertDialog showAlert(int title, int message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelListener) {
        return new AlertDialog.Builder(this)
                .setTitle(getResources().getText(title))
                .setMessage(getResources().getText(message))
                .setPositiveButton(getResources().getText(R.string.connect), onOkListener)
                .setNegativeButton(getResources().getText(R.string.cancel), onCancelListener)
                .show();		// 生成并显示
    }


    //请求播放所选的回放文件
    public void requestBackFile(final BackFile.ListFile listFile) {
        // Choosing a file while another is playing closes the stream first and restores the
        // placeholder, so the first-frame logic runs again for the new file.
        if (videoService.isPlay) { // 如果在回放时点击,取消播放
            videoService.closeSocket();
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
        }
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only if checkVehicleStateAndIsWifi lets it through. It sends the open
                // request, then sets the progress range from the file's duration; for example
                // begintime 1,000,000 ms and endtime 1,125,000 ms give 125 s, shown as "02:05"
                // with a seekbar maximum of 125.
                dataService.videoFile(listFile, mVehicle, mUser);
                mToggleBackVideoPlay.setChecked(true);
                // 设置文件范围
                long allTime = listFile.endtime/1000 - listFile.begintime/1000;
                int minute = (int) allTime/60;
                int second = (int) allTime%60;
                String ms = "";
                ms += minute<10?"0"+minute:minute;
                ms += ":";
                ms += second<10?"0"+second:second;
                mEndTimeTv.setText(ms);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax((int)allTime);
                mListFile = listFile;
                showProgressDialog();
            }
        });
    }

    //查询回放文件
    public void onVideoFileSearch(Search search) {
        mSearch = search;
        dataService.videoFileSearch(mSearch, mVehicle, mUser);
        showProgressDialog();
    }

    //检测车辆状态与是否连接wifi
    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener) {
        if (mVehicle == null) {
            return;
        }
        //是否是GPRS通道
        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort(R.string.cannot_play_video);
            return;
        }
        //车辆是否在线
        if (mVehicle.state == 1 || mVehicle.state == 2) {

        } else {
            ToastUtil.showShort(R.string.device_offline);
            return;
        }
        //ACC是否关闭
        if (mVehicle.ACC == 0) {

        } else {
            ToastUtil.showShort(R.string.device_acc_offline);
            return;
        }
        //是否连接上局域网
        if (isWifiPay == true) {
            // When no prompt is shown, the continuation is invoked directly with a null dialog.
            onClickListener.onClick(null, 1);
        } else {
            if (WifiSupport.isWifi(getApplicationContext()) == false) {
                showAlert(R.string.video_disconnected, R.string.video_reconnected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isWifiPay = true;
                        onClickListener.onClick(dialog, which);
                    }
                }, null);
            } else {
                onClickListener.onClick(null, 1);
            }
        }
    }

    /**
     * Only when the dialog is hidden does it rebuild the content, restart the rotating animation
     * and re-arm a single 30 s TIMEOUT. Calling it while the dialog is showing changes nothing.
     */
    public void showProgressDialog() {
        if (null == progressDialog) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ImageView msgView = progressDialog.findViewById(R.id.id_iv_loading);
            //加载动画
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            msgView.setVisibility(View.VISIBLE);
            msgView.setAnimation(animation);
            msgView.animate();
            ((TextView)progressDialog.findViewById(R.id.id_tv_loadingmsg)).setText(R.string.video_loading);
            progressDialog.show();
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT, 30000); //30s超时
        }
    }

    /**
     * Does not remove the pending TIMEOUT; that message checks isShowing and does nothing once the
     * dialog is gone.
     */
    public void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止心跳与超时，解绑两个服务，释放解码器与 AudioTrack
        handler.removeCallbacksAndMessages(null);
        unbindService(dataConnection);
        unbindService(videoConnection);
        isDecoding = false;
        // The null check covers the case where surfaceDestroyed failed to stop the codec and
        // dropped it.
        if (mMediaCodec != null) {
            mMediaCodec.release();
        }
        mMcVoice.release();
        audioTrack.release();
    }
}
