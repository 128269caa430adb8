/*
 * Shows up to four live H.264 video channels in a two-by-two grid of SurfaceViews and plays audio
 * for at most one selected channel. content() is the entry point: video frames go onto a
 * per-channel synchronized list, and four background threads each drain one list into their own
 * MediaCodec, which renders onto that channel's surface. Audio goes through a G.711 A-law
 * MediaCodec, or is decoded in software for G.726 and ADPCM, and is written to one AudioTrack. A
 * double tap or pinch enlarges one channel through screen(), and while isScreen is set content()
 * drops frames for the other channels. init() must run before initData(), and onDestroy() stops
 * the decode loops before releasing the codecs.
 */
package com.galravio.bysk.view;

import android.animation.Animator;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.MainActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.utils.AnimatorUtils;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RealTimeVideoPager extends BasePager implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    public static final int WHAT_INFO = 1000;
    public static final int WHAT_HINT = 2000;
    /**
     * Format handed to each video decoder's configure call; the on-screen size of each surface is
     * set separately by setWidthHeight from a per-type aspect ratio.
     */
    private static final String MIME_TYPE = "video/avc";
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    /**
     * Cleared by onDestroy; nothing in this class sets it to true.
     */
    public static boolean realTimeIsOnResume = false;
    /**
     * Single G.726 decoder state created in initData and shared by every channel that sends
     * playType 2 audio.
     */
    G726_state_s mBitstream_state_s;
    private Activity mActivity;
    private OnScreenListener onScreenListener;
    /**
     * Index 0 is the row holding channels 0 and 1 and index 1 the row holding channels 2 and 3,
     * matching the i / 2 row lookup in screen(), which hides a row by zeroing its layout weight.
     */
    private LinearLayout[] mLyoutHorizontal = new LinearLayout[2];//水平布局
    private SurfaceView mSvFirst, mSvSecond, mSvThird, mSvFourth, mSvScreen;//surface视图
    private TextView[] mInfoTv = new TextView[4];//surface上的信息
    private ImageView mVoiceIv, mPlayIv[] = new ImageView[4];//语音图片及播放图片
    /**
     * Per-channel control bar; handlerControl hides it 5 seconds after the last tap or toggle on
     * that channel.
     */
    private LinearLayout[] mLyoutControl = new LinearLayout[4];
    /**
     * Per-channel frame around each surface; its height is the reference for the centring offset
     * in top[] and for the enlarge and shrink animations.
     */
    private RelativeLayout[] mLyoutSurfaceFrame = new RelativeLayout[4];
    private LinearLayout mLlScreen;
    private ToggleButton[] mToggleVoice = new ToggleButton[4], mTogglePlay = new ToggleButton[4], mToggleCode = new ToggleButton[4];
    /**
     * True while one channel is enlarged; it is read by content() on the caller's thread and by
     * setWidthHeight's worker thread. The screen surface's surfaceCreated callback also sets it.
     */
    private volatile boolean isScreen = false;
    private boolean[] isFrist = {true, true, true, true};
    /**
     * Channel last passed to screen(); stays -1 until the first zoom.
     */
    private int screenChannel = -1;
    /**
     * Per-channel flags indexed 0 to 3: isPlay decides whether content() keeps video frames,
     * isVoice whether it plays audio, isCode only mirrors the code toggles.
     */
    private boolean[] isPlay = new boolean[4];
    private boolean[] isVoice = new boolean[4];
    private boolean[] isCode = new boolean[4];
    /**
     * Each decode loop keeps running only while its field still points at its own thread, so
     * assigning null here is what stops it.
     */
    private volatile Thread mFirstDecodeThread, mSecondDecodeThread, mThirdDecodeThread, mFourthDecodeThread;
    private SurfaceView[] surfaceViews;
    private MediaCodec mMcFirst, mMcSecond, mMcThird, mMcFourth, mMcVoice;
    private volatile MediaCodec mMcScreen;
    /**
     * Scratch fields shared by playVideo and playAudio; only playAudio is reached from content(),
     * which is synchronized, so those calls do not overlap.
     */
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers, audioInputBuffers, audioOutputBuffers;
    private ByteBuffer inputBuffer, audioInputBuffer, audioOutputBuffer;
    private int inputBufferIndex, audioInputBufferIndex, audioOutputBufferIndex, outputBufferIndex;
    /**
     * The decode threads read this when they are constructed: 1000 / 15 gives a 66 ms base
     * interval per frame through integer division.
     */
    private int frameRate = 15;
    private MediaCodec.BufferInfo audioBufferInfo;
    private byte[] audioPcmData;
    /**
     * Vertical offset of each surface inside its frame, used as the start position for the enlarge
     * and shrink animations.
     */
    private int[] top = {0, 0, 0, 0};//上边距
    /**
     * Channel of the surface last touched, set by onTouch and used by onScale to pick which
     * channel to zoom.
     */
    private int touchIndex = -1;
    private AudioTrack audioTrack;
    /**
     * Holds the same decoders as mMcFirst to mMcFourth at first, but later recreation and nulling
     * only change this array, and the decode threads only read from this array.
     */
    private MediaCodec[] mediaCodecs;
    /**
     * Set by screen() and cleared in each animation's onAnimationEnd, so taps and pinches are
     * ignored while an animation runs.
     */
    private boolean isAnimation = false;
    /**
     * Per-channel FIFO of encoded frames: content() appends at the end and the matching decode
     * thread reads and removes index 0, so the synchronized wrapper is what keeps the two threads
     * safe.
     */
    public List<byte[]> mFirstVideoList = Collections.synchronizedList(new LinkedList<byte[]>());
    public List<byte[]> mSecondVideoList = Collections.synchronizedList(new LinkedList<byte[]>());
    public List<byte[]> mThirdVideoList = Collections.synchronizedList(new LinkedList<byte[]>());
    public List<byte[]> mFourthVideoList = Collections.synchronizedList(new LinkedList<byte[]>());
    private ViewPager mVideoViewPager;
    private ScaleGestureDetector mScaleGestureDetector;
    private View mView;
    /**
     * Shared handler for the voice, play and code toggles of all four channels, found by comparing
     * view ids. Checking a voice toggle unchecks every other voice toggle, so at most one channel
     * has isVoice set. Checking a play toggle clears that surface's tag so the next frame resizes
     * it. When the affected channel is playing, its control-bar hide timer is restarted. A code
     * toggle leaves channel at 0, so the timer check then applies to channel 0.
     */
    private View.OnClickListener onToggleClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int channel = 0;
            boolean isCheck = ((ToggleButton) v).isChecked();
            for (int i = 0; i < 4; i++) {
                // This branch runs when a toggle is being unchecked or the clicked view is not a
                // voice toggle; only the clicked voice toggle's own flag changes then.
                if (!isCheck || !Arrays.asList(mToggleVoice).contains(v)) {//判断是否选择了语音
                    if (v.getId() == mToggleVoice[i].getId()) {
                        isVoice[i] = isCheck;
                        channel = i;
                    }
                } else {
                    if (v.getId() == mToggleVoice[i].getId()) {
                        isVoice[i] = isCheck;
                        channel = i;
                    } else {
                        isVoice[i] = false;
                        mToggleVoice[i].setChecked(false);
                    }
                }
                if (v.getId() == mTogglePlay[i].getId()) {
                    isPlay[i] = isCheck;
                    if (isPlay[i]) {
                        surfaceViews[i].setTag(null);
                    }
                    channel = i;
                }
                // All four code slots hold the view found for the same id, so one click matches
                // every index here and sets all four isCode entries to the same value.
                if (v.getId() == mToggleCode[i].getId()) {
                    isCode[i] = isCheck;
                }
            }
            // The message's what is the channel, so removing and resending restarts a 5 second
            // countdown for that channel only, and handlerControl then hides its control bar.
            if (isPlay[channel]) {
                handlerControl.removeMessages(channel);
                handlerControl.sendEmptyMessageDelayed(channel, 5000);
            }
        }
    };
    private View.OnClickListener onCodeClick = new View.OnClickListener() {

        @Override

        public void onClick(View v) {
        }
    };
    /**
     * Maps the four overlay play images to channels 0 to 3, clears the surface tag so the first
     * frame that follows resizes the surface, and asks the hosting activity to open that channel.
     * The activity must be a MainActivity for the cast to succeed.
     */
    private View.OnClickListener onPlayClick = new View.OnClickListener() {//点击播放按钮打开对应通道视频

        // Kept between clicks: a view id outside the four cases leaves the previous channel in
        // place, and only the very first such click returns early.
        int channel = -1;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.realtime_play1:
                    channel = 0;
                    break;
                case R.id.realtime_play2:
                    channel = 1;
                    break;
                case R.id.realtime_play3:
                    channel = 2;
                    break;
                case R.id.realtime_play4:
                    channel = 3;
                    break;
            }
            if (channel == -1) return;
            surfaceViews[channel].setTag(null);
            ((MainActivity) mActivity).openVideo(channel);
        }
    };
    /**
     * Message what is the channel; clears that channel's info text, and % 4 keeps the index inside
     * the four text views.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mInfoTv[msg.what % 4].setText("");
        }
    };
    /**
     * Hides the control bar of channel what % 4 when the delayed message from a tap or toggle
     * arrives.
     */
    public Handler handlerControl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mLyoutControl[msg.what % 4].setVisibility(View.GONE);
        }
    };

    /**
     * Only inflates the layout and creates the pinch detector with this class as its listener;
     * views are looked up later in init(), and codecs and threads are created in initData().
     */
    public RealTimeVideoPager(Activity activity, OnScreenListener onScreenListener) {
        mActivity = activity;
        this.onScreenListener = onScreenListener;
        mView = View.inflate(mActivity, R.layout.fragment_real_time_viewpager, null);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, this);
    }

    @Override
    public View getView() {
        return mView;
    }

    /**
     * Binds every view and registers the click listeners; it has to run before initData(), which
     * needs surfaceViews and the surface frames.
     */
    @Override
    public void init() {
        mLyoutHorizontal[0] = mView.findViewById(R.id.fragment_real_time_video_ll1);
        mLyoutHorizontal[1] = mView.findViewById(R.id.fragment_real_time_video_ll2);

        mSvFirst = mView.findViewById(R.id.fragment_real_time_video_first_sv);
        mSvSecond = mView.findViewById(R.id.fragment_real_time_video_second_sv);
        mSvThird = mView.findViewById(R.id.fragment_real_time_video_third_sv);
        mSvFourth = mView.findViewById(R.id.fragment_real_time_video_fourth_sv);
        mSvScreen = mView.findViewById(R.id.fragment_real_time_video_screen_sv);

        mLyoutSurfaceFrame[0] = mView.findViewById(R.id.fragment_real_time_video_first_rl);
        mLyoutSurfaceFrame[1] = mView.findViewById(R.id.fragment_real_time_video_second_rl);
        mLyoutSurfaceFrame[2] = mView.findViewById(R.id.fragment_real_time_video_third_rl);
        mLyoutSurfaceFrame[3] = mView.findViewById(R.id.fragment_real_time_video_fourth_rl);
        mLlScreen = mView.findViewById(R.id.fragment_real_time_video_screen_ll);

        mLyoutControl[0] = mView.findViewById(R.id.layout_control1);
        mLyoutControl[1] = mView.findViewById(R.id.layout_control2);
        mLyoutControl[2] = mView.findViewById(R.id.layout_control3);
        mLyoutControl[3] = mView.findViewById(R.id.layout_control4);

        mToggleVoice[0] = mView.findViewById(R.id.toggle_voice1);
        mToggleVoice[1] = mView.findViewById(R.id.toggle_voice2);
        mToggleVoice[2] = mView.findViewById(R.id.toggle_voice3);
        mToggleVoice[3] = mView.findViewById(R.id.toggle_voice4);
        mTogglePlay[0] = mView.findViewById(R.id.toggle_play1);
        mTogglePlay[1] = mView.findViewById(R.id.toggle_play2);
        mTogglePlay[2] = mView.findViewById(R.id.toggle_play3);
        mTogglePlay[3] = mView.findViewById(R.id.toggle_play4);
        mToggleCode[0] = mView.findViewById(R.id.toggle_code);
        mToggleCode[1] = mView.findViewById(R.id.toggle_code);
        mToggleCode[2] = mView.findViewById(R.id.toggle_code);
        mToggleCode[3] = mView.findViewById(R.id.toggle_code);

        mInfoTv[0] = mView.findViewById(R.id.real_time_info1);
        mInfoTv[1] = mView.findViewById(R.id.real_time_info2);
        mInfoTv[2] = mView.findViewById(R.id.real_time_info3);
        mInfoTv[3] = mView.findViewById(R.id.real_time_info4);

        mPlayIv[0] = mView.findViewById(R.id.realtime_play1);
        mPlayIv[1] = mView.findViewById(R.id.realtime_play2);
        mPlayIv[2] = mView.findViewById(R.id.realtime_play3);
        mPlayIv[3] = mView.findViewById(R.id.realtime_play4);

        mSvFirst.setOnClickListener(this);
        mSvSecond.setOnClickListener(this);
        mSvThird.setOnClickListener(this);
        mSvFourth.setOnClickListener(this);

        mPlayIv[0].setOnClickListener(onPlayClick);
        mPlayIv[1].setOnClickListener(onPlayClick);
        mPlayIv[2].setOnClickListener(onPlayClick);
        mPlayIv[3].setOnClickListener(onPlayClick);

        // This order defines channel numbers 0 to 3 for every other array and handler in the
        // class.
        surfaceViews = new SurfaceView[]{mSvFirst, mSvSecond, mSvThird, mSvFourth};
        for (int i = 0; i < 4; i++) {
            mTogglePlay[i].setOnClickListener(onToggleClick);
            mToggleVoice[i].setOnClickListener(onToggleClick);
            mToggleCode[i].setOnClickListener(onToggleClick);
            // Placeholder image shown until setWidthHeight removes the background after the first
            // frame arrives.
            surfaceViews[i].setBackgroundResource(R.mipmap.def_video_400);
        }
    }

    /**
     * Creates the five video decoders and the A-law decoder, hooks each grid decoder to its
     * surface's lifecycle, starts audio output, then starts the four decode threads. Decoders are
     * configured only when their surface exists, so frames that arrive earlier make playVideo
     * throw and are dropped by the thread loop.
     */
    @Override
    public void initData() {
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        try {
            // All creations share one try block, so one failure leaves the decoders after it null;
            // the loop below recreates any missing grid decoder and initSrceen recreates
            // mMcScreen.
            mMcFirst = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcSecond = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcThird = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcFourth = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcScreen = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Built after the creation attempt so it holds null where a creation failed; the loop then
        // fills those entries.
        mediaCodecs = new MediaCodec[]{mMcFirst, mMcSecond, mMcThird, mMcFourth};
        try {
            for (int i = 0; i < mediaCodecs.length; i++) {
                surfaceViews[i].setOnTouchListener(this);
                if (mediaCodecs[i] == null) {//上面未创建成功时再创建
                    mediaCodecs[i] = MediaCodec.createDecoderByType(MIME_TYPE);
                }
                final int channelIndex = i;
                // configure and start run on every surfaceCreated and stop on every
                // surfaceDestroyed, so a surface that is hidden and shown again gets its decoder
                // set up again. If stop throws, the entry becomes null and that channel's thread
                // drops every later frame through its exception path.
                surfaceViews[i].getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder surfaceHolder) {
                        try {
                            mediaCodecs[channelIndex].configure(mediaFormat, surfaceHolder.getSurface(), null, 0);
                            mediaCodecs[channelIndex].start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                        try {
                            mediaCodecs[channelIndex].stop();
                            LogUtil.i("stop");
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediaCodecs[channelIndex] = null;
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        initSrceen();

        // A-law at 8000 Hz mono with no output surface, so playAudio reads the decoded PCM back
        // and writes it to the AudioTrack itself.
        MediaFormat voiceFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 1);
        mMcVoice.configure(voiceFormat, null, null, 0);
        mMcVoice.start();

        // Four times the minimum buffer for 8000 Hz mono 16-bit PCM, the same format the software
        // G.726 and ADPCM decoders feed in.
        int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        //第一个参数表示流的类型,有STREAM_ALARM（警告声）、STREAM_MUSCI（音乐声，例如music等）、STREAM_RING（铃声）、STREAM_SYSTEM（系统声音）、STREAM_VOCIE_CALL（电话声音）
        //第二个参数是指采样率，即每秒种存多少数据
        //第三个参数表示通道数，CHANEL_CONFIGURATION_MONO表示单通道，CHANEL_CONFIGURATION_STEREO表示双通道
        //第四个参数表示数据位，ENCODING_PCM_8BIT指8位，ENCODING_PCM_16BIT指16位
        //第五个参数表示stream的缓存大小
        //第六个参数表示播放模式，MODE_STREAM随着数据的写入，流一直是存在的
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // Started before any data is written; every audio path in content() and playAudio writes
        // into this one track.
        audioTrack.play();
        mBitstream_state_s = G726_32k.g726_init();
        // Each thread object is stored in its volatile field before start, which its loop
        // condition compares against Thread.currentThread().
        mFirstDecodeThread = new Thread(new firstDecodeThread());
        mFirstDecodeThread.start();
        mSecondDecodeThread = new Thread(new secondDecodeThread());
        mSecondDecodeThread.start();
        mThirdDecodeThread = new Thread(new thirdDecodeThread());
        mThirdDecodeThread.start();
        mFourthDecodeThread = new Thread(new fourthDecodeThread());
        mFourthDecodeThread.start();
    }

    /**
     * Sets up the separate full-screen decoder on mSvScreen in the same way as the grid decoders:
     * configure and start on surfaceCreated, stop on surfaceDestroyed. Creating that surface also
     * sets isScreen to true.
     */
    private void initSrceen() {
        try {
            final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
            if (mMcScreen == null) {//initData未创建成功时再创建
                mMcScreen = MediaCodec.createDecoderByType(MIME_TYPE);
            }
            mSvScreen.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    mMcScreen.configure(mediaFormat, surfaceHolder.getSurface(), null, 0);
                    mMcScreen.start();
                    isScreen = true;
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    // A failed stop nulls mMcScreen, so the next surfaceCreated for this callback
                    // has no decoder to configure.
                    if (mSvScreen != null) {
                        try {
                            mMcScreen.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mMcScreen = null;
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the full-screen decoder; the finally block nulls the field even when stop
     * or release throws, so a second call does nothing.
     */
    private void releaseSrceen() {
        if (mMcScreen != null) {
            try {
                mMcScreen.stop();
                mMcScreen.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mMcScreen = null;
            }
        }
    }

    /**
     * Synchronized entry point for incoming data: playType 0 is video, 1 G.711 A-law, 2 G.726, 3
     * ADPCM; any other type is ignored. For video the surface tag marks sizing: null means the
     * next frame must size the surface, and setWidthHeight sets it to false. A channel outside 0
     * to 3 throws at the first array access.
     */
    public synchronized void content(int playType, int channel, int playFlag, byte[] buff) {
        switch (playType) {
            case 0:
                // Frame dropped while the channel is off; a surface that had been sized is reset
                // to the placeholder once, because defWidthHeight clears the tag again.
                if (!isPlay[channel]) {
                    if (surfaceViews[channel].getTag() != null) {
                        defWidthHeight(channel);
                    }
                    return;
                }
                // While a channel is enlarged, frames for every other channel are discarded rather
                // than queued.
                if (isScreen && screenChannel != channel) return;
                // First frame since play was turned on: check the toggle on the UI thread and size
                // the surface, full width (type 20) when enlarged, half width (type 1) otherwise.
                if (surfaceViews[channel].getTag() == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTogglePlay[channel].setChecked(true);
                        }
                    });
                    setWidthHeight(surfaceViews[channel], isScreen ? 20 : 1);
                }
                switch (channel) {// 按通道分发视频数据
                    case 0://第一路视频
                        mFirstVideoList.add(buff);
                        break;
                    case 1://第二路视频
                        mSecondVideoList.add(buff);
                        break;
                    case 2://第三路视频
                        mThirdVideoList.add(buff);
                        break;
                    case 3://第四路视频
                        mFourthVideoList.add(buff);
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + channel);
                }
                break;

            case 1: //音频g711a
                // A-law audio needs only the voice flag, while G.726 and ADPCM below also need the
                // channel to be playing.
                if (isVoice[channel]) {
                    Log.i("playType", "" + playType);
                    playAudio(mMcVoice, buff);
                }
                break;
            case 2: //音频g726
            case 3: //音频adpcm
                if (!isVoice[channel] || !isPlay[channel]) {
                    return;
                }
                // Fresh 1280-byte output buffer per packet; the decoder's returned length decides
                // how many bytes reach the AudioTrack.
                final byte[] pcmData = new byte[1280];
                int pcmLength = -1;
                if (playType == 2) {
                    pcmLength = G726_32k.decoder(mBitstream_state_s, pcmData, buff, 0, buff.length);
                } else if (playType == 3) {
                    pcmLength = Adpcm.decoder(buff, 0, buff.length, pcmData);
                } else {
                    return;
                }
                audioTrack.write(pcmData, 0, pcmLength);
                break;
        }

    }

    /**
     * Queues one encoded frame and renders every output frame that is already ready. If no input
     * slot frees up within the timeout, the frame is not queued and is lost. Output dequeue does
     * not wait, so a frame queued here may only be rendered on a later call.
     */
    public void playVideo(MediaCodec mVideoCodec, byte[] NAL) {
        inputBuffers = mVideoCodec.getInputBuffers();
        inputBufferIndex = mVideoCodec.dequeueInputBuffer(10000);//超时以微秒计：最多等 10 毫秒
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(NAL, 0, NAL.length);
            mVideoCodec.queueInputBuffer(inputBufferIndex, 0, NAL.length, System.currentTimeMillis(), 0);
        }
        // Passing true to releaseOutputBuffer renders each decoded frame to the surface the codec
        // was configured with.
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = mVideoCodec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputBufferIndex >= 0) {
            mVideoCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mVideoCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * Queues one packet of encoded audio without waiting; if no input slot is free at that moment
     * the packet is dropped. It then copies each ready output buffer into a new byte array of the
     * size in BufferInfo and writes it to audioTrack, so PCM may lag one or more calls behind its
     * input.
     */
    public void playAudio(MediaCodec mAudioCodec, byte[] audioData) {
        audioInputBuffers = mAudioCodec.getInputBuffers();
        audioInputBufferIndex = mAudioCodec.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(audioData, 0, audioData.length);
            mAudioCodec.queueInputBuffer(audioInputBufferIndex, 0, audioData.length, System.currentTimeMillis() / 1000, 0);
        }
        //得到可用的output buffer
        audioOutputBuffers = mAudioCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();//用于描述解码得到的byte[]数据的相关信息
        //dequeueOutputBuffer需要一个等待时间，这里设置为0，意味着不等待
        audioOutputBufferIndex = mAudioCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        while (audioOutputBufferIndex >= 0) {
            //创建一个字节数组用于接收解码器的输出数据
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);//将输出缓冲区中的数据存入audioPcmData
            // Resets the buffer after copying before it goes back to the codec through
            // releaseOutputBuffer.
            audioOutputBuffer.clear();
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            mAudioCodec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mAudioCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        }

    }

    /**
     * Resets a channel to its placeholder state: full width, wrap-content height, centred, with
     * the play image shown. The layout change is posted to the UI thread, but the tag is cleared
     * at once on the calling thread, so the next frame is seen as unsized straight away.
     */
    private void defWidthHeight(final int index) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceViews[index].setTranslationY(0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                surfaceViews[index].setLayoutParams(layoutParams);
                surfaceViews[index].setBackgroundResource(R.mipmap.def_video_400);
                mPlayIv[index].setVisibility(View.VISIBLE);
            }
        });
        surfaceViews[index].setTag(null);
    }

    /**
     * Sizes a surface from an aspect ratio picked by type, for example type 1 gives 120 / 176,
     * about 0.682. With a 1080 px wide screen, half width gives 1080 / 2 - 5 = 535 px wide and 540
     * * 0.682 = 368 px high; type 20 gives 1075 px wide and 1080 * 240 / 352 = 736 px high. Types
     * without a case keep ratio 1, square. A worker thread posts the layout change, waits 200 ms
     * (700 ms while enlarged), then removes the placeholder background.
     */
    private void setWidthHeight(final SurfaceView surfaceView, final int type) {
        double videoHeight = 1, videoWidth = 1;

        LogUtil.i("setWidthHeight:" + type);
        switch (type) {
            case 0:
            case 1:
                videoHeight = 120;
                videoWidth = 176;
                break;
            case 2:
                videoHeight = 120;
                videoWidth = 352;
                break;
            case 3:
                videoHeight = 240;
                videoWidth = 352;
                break;
            case 4:
            case 5:
                videoHeight = 120;
                videoWidth = 213.3;
                break;
            case 6:
                videoHeight = 108;
                videoWidth = 192;
                break;
            case 18:
                videoHeight = 240;
                videoWidth = 320;
                break;
            case 19:
                videoHeight = 160;
                videoWidth = 240;
                break;
            case 20:
                videoHeight = 240;
                videoWidth = 352;
                break;
        }
        final double finalVideoHeight = videoHeight;
        final double finalVideoWidth = videoWidth;
        new Thread() {
            @Override
            public void run() {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                            if (type == 20) {
                                layoutParams.width = CommonUtil.getScreenWidth(mActivity) - 5;
                                layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) * (finalVideoHeight / finalVideoWidth));
                                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
                            } else if (type == 21) {
                                layoutParams.width = 1;
                                layoutParams.height = 1;
                            } else {
                                layoutParams.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                                layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * (finalVideoHeight / finalVideoWidth));
                            }
                            surfaceView.setLayoutParams(layoutParams);
                            surfaceView.setVisibility(View.VISIBLE);
                            for (int i = 0; i < surfaceViews.length; i++) {
                                if (surfaceView.equals(surfaceViews[i])) {
                                    mPlayIv[i].setVisibility(View.GONE);
                                    // Centring offset of the surface in its frame, for example a
                                    // 600 px frame and a 368 px surface give (600 - 368) / 2 =
                                    // 116, later used as the animation start.
                                    top[i] = (mLyoutSurfaceFrame[i].getHeight() - layoutParams.height) / 2;
                                }
                            }
                        }
                    });
                    sleep(isScreen ? 700 : 200);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            surfaceView.setBackground(null);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // Set on the calling thread before the posted layout runs, so frames that follow in
        // content() skip sizing.
        surfaceView.setTag(false);
    }

    /**
     * Stops every decoder without releasing it; each stop has its own try, so one failure does not
     * skip the others.
     */
    private void stopCodec() {
        for (int i = 0; i < mediaCodecs.length; i++) {
            if (mediaCodecs[i] != null) {
                try {
                    mediaCodecs[i].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (mMcScreen != null) {
            try {
                mMcScreen.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and releases each decoder; an entry is nulled only when both calls succeed, and a
     * failure on one does not stop the loop.
     */
    private void releaseCodec() {
        for (int i = 0; i < mediaCodecs.length; i++) {
            if (mediaCodecs[i] != null) {
                try {
                    mediaCodecs[i].stop();
                    mediaCodecs[i].release();
                    mediaCodecs[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (mMcScreen != null) {
            try {
                mMcScreen.stop();
                mMcScreen.release();
                mMcScreen = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The thread fields are nulled first, so each decode loop exits at its next condition check;
     * then the video decoders, the A-law decoder and the AudioTrack are released.
     */
    @Override
    public void onDestroy() {
        realTimeIsOnResume = false;
        mFirstDecodeThread = mSecondDecodeThread = mThirdDecodeThread = mFourthDecodeThread = null;//结束四个解码线程
        releaseCodec();
        mMcVoice.release();
        audioTrack.release();
        LogUtil.e("onDestroy");
    }

    /**
     * Single tap on a playing channel toggles its control bar and restarts the 5 second hide
     * timer. The view's tag, keyed by its own id, keeps the last tap time, and a second tap within
     * 500 ms flips isScreen and calls screen(). For example taps at 0 and 300 ms zoom, and the tag
     * is then cleared so a tap at 600 ms counts as a first tap again. When an animation is still
     * running, the double tap is consumed without zooming.
     */
    @Override
    synchronized public void onClick(View v) {
        Long upTime = (Long) v.getTag(v.getId());
        Long nowTime = System.currentTimeMillis();
        v.setTag(v.getId(), nowTime);//重新设置时间
        int channel = -1;//-1
        switch (v.getId()) {//选择控件
            case R.id.fragment_real_time_video_first_sv:
                channel = 0;//第一个View
                break;
            case R.id.fragment_real_time_video_second_sv:
                channel = 1;//第二个View
                break;
            case R.id.fragment_real_time_video_third_sv:
                channel = 2;//第三个View
                break;
            case R.id.fragment_real_time_video_fourth_sv:
                channel = 3;//第四个View
                break;
        }
        if (channel != -1) {
            if (isPlay[channel]) {
                mLyoutControl[channel].setVisibility(mLyoutControl[channel].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                handlerControl.removeMessages(channel);
                handlerControl.sendEmptyMessageDelayed(channel, 5000);
            }
        }
        if (upTime == null) return;//如果第一次便返回
        if (nowTime - upTime > 500) return;//是否连续点击
        v.setTag(v.getId(), null);
        if (isAnimation) return;//放大/缩小动画未结束
        isScreen = !isScreen;
        screen(channel);
    }

    /**
     * Enlarges or shrinks one channel according to the isScreen value already set by the caller,
     * and tells onScreenListener first. To enlarge, the other three frames and the other row get
     * weight 0, leaving the chosen frame the whole area, and AnimatorUtils.screen animates from
     * the surface's current top. To shrink, AnimatorUtils.small animates back and every weight is
     * restored to 1 when it ends.
     */
    private void screen(final int index) {
        if (isAnimation) return;
        isAnimation = true;
        screenChannel = index;
        onScreenListener.onScreen(isScreen, screenChannel);
        mPlayIv[index].setVisibility(View.GONE);
        final int finalHeight = mLyoutSurfaceFrame[index].getHeight();
        if (isScreen) {
            top[index] = surfaceViews[index].getTop();
            for (int i = 0; i < 4; i++) {
                if (i != index) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                    layoutParams.weight = 0;
                    mLyoutSurfaceFrame[i].setLayoutParams(layoutParams);
                }
                // i / 2 is the row, so for index 3 the other row (index 0) is hidden and row 1
                // keeps its weight.
                if (i / 2 != index / 2) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2].getLayoutParams();
                    layoutParams.weight = 0;
                    mLyoutHorizontal[i / 2].setLayoutParams(layoutParams);
                }
            }
            AnimatorUtils.screen(surfaceViews[index], mActivity, top[index], finalHeight, index, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceViews[index].getLayoutParams();
                    // After the enlarge animation the surface is centred horizontally with no left
                    // margin.
                    layoutParams.leftMargin = 0;
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    surfaceViews[index].requestLayout();

                    // A channel that is not playing shows its play image again, because it was
                    // hidden at the start of screen().
                    if (!isPlay[index])
                        mPlayIv[index].setVisibility(View.VISIBLE);
                    isAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // A playing channel keeps the centring offset stored by setWidthHeight or the earlier
            // enlarge, while an idle one takes its current top; the idle case animates from 0.
            if (!isPlay[index]){
                top[index] = surfaceViews[index].getTop();
            }
            AnimatorUtils.small(surfaceViews[index], mActivity, isPlay[index] ? top[index] : 0, finalHeight, index, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    surfaceViews[index].setTranslationY(0);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // A nonzero offset gets an explicit half-width size with ratio 0.6818182, the
                    // same 120 / 176 as type 1 in setWidthHeight, otherwise the surface wraps its
                    // content.
                    if (top[index] != 0) {
                        layoutParams.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                        layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * 0.6818182f);
                    }
                    surfaceViews[index].setLayoutParams(layoutParams);

                    for (int i = 0; i < 4; i++) {
                        LinearLayout.LayoutParams weightParams = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2].getLayoutParams();
                        weightParams.weight = 1;
                        mLyoutHorizontal[i / 2].setLayoutParams(weightParams);
                        weightParams = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                        weightParams.weight = 1;
                        mLyoutSurfaceFrame[i].setLayoutParams(weightParams);
                    }
                    if (!isPlay[index])
                        mPlayIv[index].setVisibility(View.VISIBLE);
                    isAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Shows a line of text over a channel and clears it 3 seconds later; a new call removes the
     * pending clear, so the 3 seconds count from the latest text.
     */
    public void setInfo(int channel, String info) {
        mInfoTv[channel].setText(info);
        handler.removeMessages(channel);
        handler.sendEmptyMessageDelayed(channel, 3000);
    }

    /**
     * Resets all four channels to the placeholder and turns play off. While a channel is enlarged,
     * two synthetic clicks on it within the same moment follow the double-tap path in onClick,
     * which flips isScreen back to false and shrinks the view.
     */
    public void defultBackground() {
        for (int i = 0; i < 4; i++) {
            defWidthHeight(i);
            controlPlay(i, false);
        }
        if (isScreen) {
            onClick(surfaceViews[screenChannel]);
            onClick(surfaceViews[screenChannel]);
        }
    }

    /**
     * Turning play off makes content() reset the surface on that channel's next frame; turning it
     * on leaves the tag alone, so sizing depends on the tag already being null.
     */
    public void controlPlay(int channel, boolean play) {
        isPlay[channel] = play;
        mTogglePlay[channel].setChecked(play);
    }

    /**
     * Same exclusive voice logic as onToggleClick, driven by check-state changes instead of
     * clicks; code toggles are not handled here. When the channel is playing, its tag is cleared
     * so the next frame resizes the surface.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int channel = 0;
        for (int i = 0; i < 4; i++) {
            if (!isChecked || !Arrays.asList(mToggleVoice).contains(buttonView)) {//判断是否选择了语音
                if (buttonView.getId() == mToggleVoice[i].getId()) {
                    isVoice[i] = isChecked;
                    channel = i;
                }
            } else {
                if (buttonView.getId() == mToggleVoice[i].getId()) {
                    isVoice[i] = isChecked;
                    channel = i;
                } else {
                    isVoice[i] = false;
                    mToggleVoice[i].setChecked(false);
                }
            }
            if (buttonView.getId() == mTogglePlay[i].getId()) {
                isPlay[i] = isChecked;
                channel = i;
            }
        }
        if (isPlay[channel]) {
            surfaceViews[channel].setTag(null);
            handlerControl.removeMessages(channel);
            handlerControl.sendEmptyMessageDelayed(channel, 5000);
        }
    }

    public void setVisibility(boolean isShow) {
    }

    /**
     * onTouch() 方法处理缩放的触摸事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Records which surface the gesture is on for onScale; returning false lets the view keep
        // handling the event, so taps still reach onClick.
        switch (v.getId()) {
            case R.id.fragment_real_time_video_first_sv:
                touchIndex = 0;
                break;
            case R.id.fragment_real_time_video_second_sv:
                touchIndex = 1;
                break;
            case R.id.fragment_real_time_video_third_sv:
                touchIndex = 2;
                break;
            case R.id.fragment_real_time_video_fourth_sv:
                touchIndex = 3;
                break;
        }
        mScaleGestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * onScale()方法判断当前事件为捏合放大还是捏合收缩事件
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false leaves the factor accumulating against the last handled event, so a slow
        // spread of 1.01 and then 1.03 still crosses the 1.02 threshold. The band from 0.98 to
        // 1.02 and the isScreen check make each pinch toggle the zoom only once per direction.
        float scaleFactor = detector.getScaleFactor();// 缩放比例因子
        LogUtil.e("scaleFactor:" + scaleFactor);
        if (touchIndex == -1) {
            isScreen = false;
        }
        if (scaleFactor > 1.02 && !isScreen) {
            isScreen = true;
            screen(touchIndex);
            return true;
        } else if (scaleFactor < 0.98 && isScreen) {
            isScreen = false;
            screen(touchIndex);
            return false;
        }
        return false;
    }

    /**
     * 当系统侦测到手势是Scale事件，则会触发该方法一次。执行触摸的最开始执行方法
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale for this gesture.
        LogUtil.i("" + detector.getCurrentSpan());

        return true;
    }

    /**
     * 当出触摸结束时回执行
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * Decode loop for channel 3, identical to the other three apart from its list and decoder
     * index. Its fields are private to the thread, so it does not share the outer scratch fields
     * used by playVideo.
     */
    private class fourthDecodeThread implements Runnable {
        private MediaCodec.BufferInfo bufferInfo;
        private int outputBufferIndex, inputBufferIndex;
        private ByteBuffer inputBuffer;
        private ByteBuffer[] inputBuffers;
        private long decodeTime = 0;
        private long intervalTime = 1000 / frameRate;

        @Override
        public void run() {
            // While the list is empty the loop goes straight to the next check. Any exception from
            // decoding, such as a null or unconfigured decoder, drops the head frame instead.
            while (mFourthDecodeThread == Thread.currentThread()) {
                try {
                    if (mFourthVideoList.size() > 0) {
                        playVideo();
                    }
                } catch (Exception e) {
                    mFourthVideoList.remove(0);//解码器未就绪（surface未创建或已销毁）时丢弃该帧
                }
            }
        }

        /**
         * Paces playback from the queue depth: under 15 frames each frame takes 100 ms, over 50
         * frames 20 ms, otherwise the 66 ms base. The interval is also the input wait in
         * microseconds, for example 66 ms becomes 66000. The head frame is removed whether or not
         * an input slot was found, so a frame can be skipped.
         */
        public void playVideo() {
            byte[] buff = mFourthVideoList.get(0);
            long frameInterval = intervalTime;
            if (mFourthVideoList.size() < frameRate) {
                frameInterval = 100;
            } else if (mFourthVideoList.size() > 50) {
                frameInterval = 20;
            }
            long currentTimeMillis = System.currentTimeMillis();

            inputBuffers = mediaCodecs[3].getInputBuffers();
            inputBufferIndex = mediaCodecs[3].dequeueInputBuffer(frameInterval * 1000);
            if (inputBufferIndex >= 0) {
                inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(buff, 0, buff.length);
                mediaCodecs[3].queueInputBuffer(inputBufferIndex, 0, buff.length, System.currentTimeMillis() / 1000, 0);
            }
            bufferInfo = new MediaCodec.BufferInfo();
            outputBufferIndex = mediaCodecs[3].dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                mediaCodecs[3].releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mediaCodecs[3].dequeueOutputBuffer(bufferInfo, 0);
            }
            // Sleeps for what is left of the interval, for example 66 - 30 = 36 ms; a negative
            // value makes Thread.sleep throw, which is ignored, so a slow decode is followed at
            // once by the next frame.
            decodeTime = System.currentTimeMillis() - currentTimeMillis;
            mFourthVideoList.remove(0);
            try {
                Thread.sleep(frameInterval - decodeTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Decode loop for channel 2, with the same pacing and frame dropping as fourthDecodeThread.
     */
    private class thirdDecodeThread implements Runnable {
        private MediaCodec.BufferInfo bufferInfo;
        private int outputBufferIndex, inputBufferIndex;
        private long decodeTime = 0;
        private long intervalTime = 1000 / frameRate;
        private ByteBuffer inputBuffer;
        private ByteBuffer[] inputBuffers;

        @Override
        public void run() {
            // Stops when onDestroy nulls mThirdDecodeThread; the exception path drops the head
            // frame, just as in the other three loops.
            while (mThirdDecodeThread == Thread.currentThread()) {
                try {
                    if (mThirdVideoList.size() > 0) {
                        playVideo();
                    }
                } catch (Exception e) {
                    mThirdVideoList.remove(0);//解码器未就绪（surface未创建或已销毁）时丢弃该帧
                }
            }
        }

        public void playVideo() {
            byte[] buff = mThirdVideoList.get(0);
            long frameInterval = intervalTime;
            // Fewer than 15 queued frames slow playback to 100 ms each, more than 50 speed it up
            // to 20 ms each, otherwise the 66 ms base applies.
            if (mThirdVideoList.size() < frameRate) {
                frameInterval = 100;
            } else if (mThirdVideoList.size() > 50) {
                frameInterval = 20;
            }
            long currentTimeMillis = System.currentTimeMillis();

            inputBuffers = mediaCodecs[2].getInputBuffers();
            inputBufferIndex = mediaCodecs[2].dequeueInputBuffer(frameInterval * 1000);
            if (inputBufferIndex >= 0) {
                inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(buff, 0, buff.length);
                mediaCodecs[2].queueInputBuffer(inputBufferIndex, 0, buff.length, System.currentTimeMillis() / 1000, 0);
            }
            bufferInfo = new MediaCodec.BufferInfo();
            outputBufferIndex = mediaCodecs[2].dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                mediaCodecs[2].releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mediaCodecs[2].dequeueOutputBuffer(bufferInfo, 0);
            }
            // Frame removed only after the decode attempt, so content() may keep appending
            // meanwhile; the remaining interval is then slept, with a negative value skipped
            // through the ignored exception.
            decodeTime = System.currentTimeMillis() - currentTimeMillis;
            mThirdVideoList.remove(0);
            try {
                Thread.sleep(frameInterval - decodeTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Decode loop for channel 1, with the same pacing and frame dropping as fourthDecodeThread.
     */
    private class secondDecodeThread implements Runnable {
        private MediaCodec.BufferInfo bufferInfo;
        private int outputBufferIndex, inputBufferIndex;
        private long decodeTime = 0;
        private long intervalTime = 1000 / frameRate;
        private ByteBuffer inputBuffer;
        private ByteBuffer[] inputBuffers;

        @Override
        public void run() {
            // Runs until onDestroy nulls mSecondDecodeThread.
            while (mSecondDecodeThread == Thread.currentThread()) {
                try {
                    if (mSecondVideoList.size() > 0) {
                        playVideo();
                    }
                } catch (Exception e) {
                    mSecondVideoList.remove(0);//解码器未就绪（surface未创建或已销毁）时丢弃该帧
                }
            }
        }

        public void playVideo() {
            byte[] buff = mSecondVideoList.get(0);
            long frameInterval = intervalTime;
            // The queue depth picks the pace: under 15 frames gives 100 ms, over 50 gives 20 ms,
            // otherwise 66 ms.
            if (mSecondVideoList.size() < frameRate) {
                frameInterval = 100;
            } else if (mSecondVideoList.size() > 50) {
                frameInterval = 20;
            }
            long currentTimeMillis = System.currentTimeMillis();

            inputBuffers = mediaCodecs[1].getInputBuffers();
            inputBufferIndex = mediaCodecs[1].dequeueInputBuffer(frameInterval * 1000);
            if (inputBufferIndex >= 0) {
                inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(buff, 0, buff.length);
                mediaCodecs[1].queueInputBuffer(inputBufferIndex, 0, buff.length, System.currentTimeMillis() / 1000, 0);
            }
            bufferInfo = new MediaCodec.BufferInfo();
            outputBufferIndex = mediaCodecs[1].dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                mediaCodecs[1].releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mediaCodecs[1].dequeueOutputBuffer(bufferInfo, 0);
            }
            // Time spent queueing and draining is subtracted from the interval before sleeping;
            // with a 20 ms interval and a 25 ms decode the sleep is negative and skipped.
            decodeTime = System.currentTimeMillis() - currentTimeMillis;
            mSecondVideoList.remove(0);
            try {
                Thread.sleep(frameInterval - decodeTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Decode loop for channel 0, with the same pacing and frame dropping as fourthDecodeThread.
     */
    private class firstDecodeThread implements Runnable {

        private long decodeTime = 0;
        /**
         * 1000 / frameRate is read once when the thread object is built in initData, so changing
         * frameRate later does not affect a running loop.
         */
        private long intervalTime = 1000 / frameRate;
        private ByteBuffer inputBuffer;
        private ByteBuffer[] inputBuffers;
        private int inputBufferIndex;
        private MediaCodec.BufferInfo bufferInfo;
        private int outputBufferIndex;

        @Override
        public void run() {
            // Runs until onDestroy nulls mFirstDecodeThread.
            while (mFirstDecodeThread == Thread.currentThread()) {
                try {
                    if (mFirstVideoList.size() > 0) {
                        playVideo();
                    }
                } catch (Exception e) {
                    mFirstVideoList.remove(0);//解码器未就绪（surface未创建或已销毁）时丢弃该帧
                }
            }
        }

        public void playVideo() {
            byte[] buff = mFirstVideoList.get(0);
            long frameInterval = intervalTime;
            // For example a backlog of 60 frames drains at 20 ms per frame, about 50 per second,
            // until it falls to 50 or below, and then 66 ms applies.
            if (mFirstVideoList.size() < frameRate) {
                frameInterval = 100;
            } else if (mFirstVideoList.size() > 50) {
                frameInterval = 20;
            }
            long currentTimeMillis = System.currentTimeMillis();

            inputBuffers = mediaCodecs[0].getInputBuffers();
            // Waits up to the whole frame interval for an input slot; if none frees up, the frame
            // is removed below without ever being decoded.
            inputBufferIndex = mediaCodecs[0].dequeueInputBuffer(frameInterval * 1000);
            if (inputBufferIndex >= 0) {
                inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(buff, 0, buff.length);
                mediaCodecs[0].queueInputBuffer(inputBufferIndex, 0, buff.length, System.currentTimeMillis() / 1000, 0);
            }
            bufferInfo = new MediaCodec.BufferInfo();
            outputBufferIndex = mediaCodecs[0].dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                //在这里可以处理解码完成后的视频数据
                mediaCodecs[0].releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mediaCodecs[0].dequeueOutputBuffer(bufferInfo, 0);
            }
            // Measured across queueing and output draining only; the sleep that follows fills the
            // rest of the interval.
            decodeTime = System.currentTimeMillis() - currentTimeMillis;
            mFirstVideoList.remove(0);
            try {
                Thread.sleep(frameInterval - decodeTime);
            } catch (Exception e) {
            }
        }
    }
}
