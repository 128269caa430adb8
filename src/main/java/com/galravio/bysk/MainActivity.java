/*
 * Runs a vehicle-monitoring screen where a DWebView page drives native panels through JsApi
 * callbacks: vehicle and user selection, tab changes, file search, intercom and navigation. The
 * native side shows live video for up to four channels per page, playback of recorded files on a
 * SurfaceView, an ADAS calibration overlay and a talk-back dialog. Three bound services split the
 * traffic: DataService sends commands and returns JSON replies to onData, VideoService delivers
 * packets to onVideo, and VoiceService carries talk-back audio both ways. Replies are matched to
 * their request kind through dataService.typeMap keyed by session, and the per-tile session and
 * openedVideo arrays record what is open so closeVideo, the heartbeat and lifecycle teardown can
 * release it. mFooterSelected (2 playback, 3 real time, 4 calibration) steers most branches, and
 * one main-thread Handler runs the heartbeat, playback clock, control auto-hide and load timeout.
 */
package com.galravio.bysk;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AmapRouteActivity;
import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.AdasParam;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.dsbridge.JsApi;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.interfas.OnDownloadResultListener;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.interfas.OnVoiceCallBack;
import com.galravio.bysk.interfas.OnWebAndNativeListener;
import com.galravio.bysk.navi.GPSNaviActivity;
import com.galravio.bysk.net.TrackingRequest;
import com.galravio.bysk.receiver.DownloadReceiver;
import com.galravio.bysk.record.AudioRecorder;
import com.galravio.bysk.record.RecordStreamListener;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.DownloadService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.service.VoiceService;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DimensionUtils;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.MapUtil;
import com.galravio.bysk.utils.ToastUtil;
import com.galravio.bysk.utils.WifiSupport;
import com.galravio.bysk.view.BackFilePager;
import com.galravio.bysk.view.CustomViewPager;
import com.galravio.bysk.view.PhotoPopupWindow;
import com.galravio.bysk.view.RealTimeVideoPager;
import com.galravio.bysk.view.WebViewPager;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xutils.common.Callback;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

/**
 * One object implements every listener interface, and the services, the JS bridge, the recorder
 * and the widgets are all handed this instance, so their events all land in the methods below and
 * share its fields.
 */
public class MainActivity extends AppCompatActivity implements OnWebAndNativeListener, OnScreenListener, OnDataCallBack, OnVideoCallBack, OnVoiceCallBack, View.OnClickListener, ViewPager.OnPageChangeListener, RecordStreamListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Message codes for the handler below; each what value selects one case in handleMessage, and
     * removeMessages with the same code is how each timer is reset, so the values only need to
     * differ from each other.
     */
    private static final int TIMEOUT = 1001;
    private static final int CONTROL_HINT = 998;
    private static final int PLAY_BACK_TIME = 666;
    private static final int HEARTBEAT = 1888;
    private static final int PLAY_BACK_FINISH = 888;


    /**
     * Format used to configure mMediaCodec in initData; the on-screen size of the playback surface
     * comes from setWidthHeight, not from these two values.
     */
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video;
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;

    /**
     * Request code for every runtime permission request here; onRequestPermissionsResult does not
     * branch on it, so any denial shows the same toast.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
    private static final int LOGINUSER = 17;
    private static final int HEADERVIEWTOPLAYVIEW = 18;
    private static final int PLAYVIDEO = 19;

    //----------------------------parameter setting------------------------------------------
    public static final int UP = 3;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int DOWN = 4;
    public static final int NEXT = 5;
    /**
     * Filled at the end of initViews; static, so every instance shares the last measured size. The
     * ADAS vertical line is kept within the middle third of SCREEN_WIDTH.
     */
    private static int SCREEN_HEIGHT;
    private static int SCREEN_WIDTH;

    //-------------------------parameter setting end-----------------------------------------

    private Map<String, String> session2 = new HashMap<>();
    /**
     * Becomes true once the user accepts playing over mobile data in checkVehicleStateAndIsWifi;
     * later requests then run without the prompt for the rest of this activity's life.
     */
    private boolean isWifiPay = false;
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.VIBRATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.CAMERA};
    private DWebView mDWebView;
    private JsApi mJsApi;
    private ImageView mImageWelcome;
    /**
     * Index of the real-time page whose pager currently draws video; onPageSelected updates it
     * only after closing the old page's channels, so inside that method it still names the
     * previous page.
     */
    private int mPagerSelected = 0;
    private TextView mNowTimeTv;
    private TextView mEndTimeTv;
    private View views;
    /**
     * True from the calibration button until onExitAdasCalibration; while set, onVideo forwards
     * size-2 packets to content for drawing.
     */
    private boolean isAdasVideo = false;

    private View mHorizontalLine;
    private View mVerticalLine;
    private RelativeLayout mAdasLayout;
    /**
     * Pixel offsets of the vertical and horizontal calibration lines; they are loaded from the
     * device's ADAS centre point and converted back to the 720x576 video grid when the user saves.
     */
    private float TranslationX = 0;
    private float TranslationY = 0;
    private EditText mCameraMountingHeightEdt;
    private EditText mCameraToTheBumperEdt;
    private EditText mCameraAwayFromLeftWheelEdt;
    private EditText mCameraDistanceFromRightWheelEdt;
    private EditText mCameraDistanceFromWheelEdt;
    private AdasParam mAdasParam;

    private LinearLayout mLinearLayout;
    private TextView mTvShowTlakTime;
    /**
     * No-op callbacks handed to the floating-window builder in showFloatView; add code here to
     * react to the floating ball being moved, shown, hidden or dismissed.
     */
    private ViewStateListener mViewStateListener = new ViewStateListener() {
        @Override
        public void onPositionUpdate(int x, int y) {
        }

        @Override
        public void onShow() {
        }

        @Override
        public void onHide() {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onMoveAnimStart() {

        }

        @Override
        public void onMoveAnimEnd() {

        }

        @Override
        public void onBackToDesktop() {

        }
    };
    /**
     * Permission result listener for the floating window; both outcomes are ignored, so a refused
     * overlay permission produces no message here.
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFail() {

        }
    };

    //-----------------------------PlayBack--------------------------------------------------
    private CustomViewPager mPlaybackViewPager;

    private RelativeLayout mLayoutPlyback;

    private SurfaceView mPlayBackSv;

    private LinearLayout mLayoutControl;

    private ToggleButton mToggleBackVideoPlay;
    private SeekBar mSeekBar;
    private TextView rightTv;
    private TextView leftTv;
    private View mPlayBackLine;

    //---------------------------------------------------------------------------------------
    //--------------------------------RealTime-----------------------------------------------

    private LinearLayout mLayoutRealTime;
    private CustomViewPager mRealtimeViewPager;

    /**
     * Three pages of four tiles each: channelList indexes 0-3 belong to page 0, 4-7 to page 1 and
     * 8 upward to page 2. The pagers are created in onCreate and indexed by mPagerSelected or the
     * pager's current item.
     */
    private RealTimeVideoPager[] realTimeVideoPagers = new RealTimeVideoPager[3];
    private ToggleButton mToggleRealtimePlay;
    private ImageView mImageViewTalkBack;
    private Button btnStopTalk;
    private Dialog mDialogTalkBack;
    private ImageView ivToFloatView;
    private TextView tvShowTalkTime;
    private Timer mTalkTimeTimer;
    private TimerTask mTalkTimerTask;
    private ImageView mGifView;

    private LinearLayout mAdjustLineLayout;
    private LinearLayout mParameterSettingLayout;
    //---------------------------------------------------------------------------------------

    private WebViewPager webViewPager;
    private BackFilePager backFilePager;
    private BasePager[] mPlayBackPagers;
    private BasePager[] mCalibrationPagers;

    private Dialog progressDialog;


    /**
     * volatile because content() loops on this flag while other callbacks change it, so each read
     * sees the latest write.
     */
    private volatile boolean isPlay = false;


    /**
     * Seek position in seconds from the last drag; onVideo adds it to the decoded timestamp, so
     * the playback clock continues from the dragged point instead of restarting at zero.
     */
    private int prePos = 0;
    private boolean dir = true;

    /**
     * Starts at -1 until the page first reports a tab; onHeaderViewToPlayView then sets 2 for
     * playback, 3 for real time or 4 for calibration.
     */
    private int mFooterSelected = -1;
    /**
     * Set when a stream reports open or playback frames arrive and cleared by closeVideo; tapping
     * the playback surface toggles the control bar only while it is true.
     */
    private boolean isOpen = false;
    /**
     * Unparsed JSON kept by onData so the next fragment, when it does not start a new object, can
     * be appended to it.
     */
    private String errStr = null;
    public boolean isReady = false;


    private MediaCodec mMediaCodec;
    private MediaCodec mMcVoice;
    /**
     * G.726 decoder state created once in initData and reused for every packet, so consecutive
     * packets decode from the state the previous one left.
     */
    G726_state_s mBitstream_state_s;
    private TextView mTalkTimeStatus;

    /**
     * Per-tile stream ids built from the first two '_' fields of the video address plus a suffix;
     * the heartbeat reports them, and closeVideo resets all four to empty strings.
     */
    private String[] openedVideo = new String[]{"", "", "", ""};
    /**
     * Channel numbers passed with each session when closing in onStop, onDestroy and the
     * non-real-time branch of closeVideo; every element starts at 0.
     */
    private int[] chnnel = new int[]{0, 0, 0, 0};
    /**
     * Talk-back channel chosen from the vehicle type when the talk-back reply arrives, 1 or 36,
     * and handed to VoiceService when the talk is accepted.
     */
    private int mChannel = 0;

    /**
     * Recorded file being played, set by requestBackFile; its begintime anchors the playback clock
     * in onVideo and is the base of the seek offset in controlBackVideo.
     */
    private BackFile.ListFile mListFile;

    private MediaCodec.BufferInfo audioBufferInfo;
    private String apkName;
    /**
     * Codec type sent when closing media and talk sessions; public and static, so one value is
     * shared by every instance and readable from other classes.
     */
    public static int codeType = 1;
    /**
     * Camera channel numbers parsed from vehicle.cameraLine; element order defines the tile slots,
     * and each element is later read with Integer.parseInt when a channel is requested or closed.
     */
    private String[] channelList;
    private Vehicle mVehicle;
    private User mUser;

    private Search mSearch;


    public DataService dataService;
    public VideoService videoService;
    private VoiceService voiceService;

    private String mTalkSession;
    private String mVoiceAddress;
    private AudioRecorder audioRecorder;

    PhotoPopupWindow mPhotoPopupWindow;

    private PopupWindow mPwCommonDialog;

    private TextView mTvTitle;
    private TextView mTvContent;
    private TextView mTvCancle;
    private TextView mTvSure;

    private AudioTrack audioTrack;
    /**
     * Server session id per tile of the current page, written when a video-open reply arrives and
     * nulled by closeVideo and onPageSelected; the close calls send these back to the server.
     */
    private String[] session = new String[4];

    /**
     * The first heartbeat is posted only after DataService binds, so handleMessage never runs
     * before dataService is assigned; each HEARTBEAT then re-posts itself a minute later.
     */
    private ServiceConnection dataConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataService = ((DataService.DataBinder) service).getService();
            // The disconnect callback passed here has an empty onData, so a lost data link causes
            // no reaction in this activity.
            dataService.start(MainActivity.this, onDisconnect);
            // 发送心跳包
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60 * 1000);
        }
    };
    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
        }
    };
    /**
     * Hands this activity, which implements OnVideoCallBack, to the service once bound; many
     * handlers read videoService.isPlay and dereference videoService, so they rely on this having
     * run.
     */
    private ServiceConnection videoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            videoService = ((VideoService.DataBinder) service).getService();
            videoService.init(MainActivity.this);
        }
    };
    /**
     * Same pattern for voice: the service is initialised with this activity as its
     * OnVoiceCallBack, which brings talk-back audio into onVoice.
     */
    private ServiceConnection voiceConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            voiceService = ((VoiceService.DataBinder) service).getService();
            voiceService.init(MainActivity.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceService = null;
        }
    };
    /**
     * Handles the two buttons of the talk-back dialog. Shrinking to the floating ball only hides
     * the dialog, so the call, timer and recording keep running. Hang-up stops the timer, the
     * recording and the voice socket and tells the device to end the talk.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivToFloatView:
                    mDialogTalkBack.hide();
                    FloatWindow.get().show();
                    break;
                case R.id.btnStopTalk:
                    FloatWindow.get().hide();
                    mTalkTimerTask.cancel();
                    mTalkTimeTimer.cancel();
                    mDialogTalkBack.dismiss();
                    // Nulling the dialog makes the next showDialogTalkBack build a new one and
                    // send a fresh talk request instead of reshowing this one.
                    mDialogTalkBack = null;
                    if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_START) {
                        audioRecorder.stopRecord();
                    }
                    // Control value 4 together with the session id saved from the talk-back reply
                    // identifies which talk the device should end.
                    dataService.realTalkBackCtrl(mVehicle, 4, mTalkSession, mUser, codeType);
                    voiceService.closeSocket();
                    isOnChat = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * True from the talk-accepted reply until hang-up; while set, the heartbeat reports the talk
     * session instead of any video session.
     */
    private boolean isOnChat;
    // 服务已在 onStop 中解绑
    private boolean isUnbind = false;


    /**
     * Main-thread handler for all timed UI work; messages are posted by what code only, so each
     * case can be rescheduled or cancelled through removeMessages with its code.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HEARTBEAT: {
                    // On the playback tab only the last non-empty slot is reported; on the
                    // real-time tab all open slots are joined with '|' and the trailing bar is
                    // cut. E.g. slots {"a_1_0", "", "a_3_0", ""} give "a_1_0|a_3_0".
                    String session = "";
                    if (mFooterSelected == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                session = openedVideo[i];
                            }
                        }
                    } else if (mFooterSelected == 3) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                session += openedVideo[i] + "|";
                            }
                        }
                        if (session.length() > 0) {
                            session = session.substring(0, session.length() - 1);
                        }
                    }
                    // A running talk replaces any video session with terminalNo_channel_3, using
                    // channel 1 for the first listed device type and 36 for the second; other
                    // types keep the video session.
                    if (isOnChat) {
                        if ("GA系列".equals(mVehicle.type)) {
                            session = mVehicle.terminalNo + "_" + 1 + "_" + 3;
                        } else if ("GF-1078".equals(mVehicle.type)) {
                            session = mVehicle.terminalNo + "_" + 36 + "_" + 3;
                        }
                    }
                    dataService.cmdReqHeart(mUser, session);
                    // Re-posting here keeps the heartbeat going every 60 s; removing HEARTBEAT
                    // from the queue, as onDestroy does, ends the chain.
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 60 * 1000);
                    break;
                }
                // msg.obj is elapsed seconds computed in onVideo; e.g. 125 becomes the label 02:05
                // and seek bar progress 125.
                case PLAY_BACK_TIME: {
                    // 获取视频播放
                    int sec = (int) msg.obj;

                    // 重置时长
                    int min = sec / 60;
                    int second = sec % 60;

                    String minStr = min < 10 ? "0" + min : min + "";
                    String secStr = second < 10 ? "0" + second : second + "";

                    String time = minStr + ":" + secStr;
                    mNowTimeTv.setText(time);
                    mSeekBar.setProgress(sec);
                    // At the last second or the end, a finish message is scheduled one second
                    // later; removing the pending one first means each further end-time frame
                    // postpones it, so it fires once such frames stop arriving.
                    if (sec == mSeekBar.getMax() - 1 || sec == mSeekBar.getMax()) {
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                    }
                    break;
                }

                case CONTROL_HINT: {
                    mLayoutControl.setVisibility(View.GONE);
                    break;

                }
                // End of playback: closes the stream and restores the placeholder; clearing the
                // tag makes the next playback frame resize the surface again.
                case PLAY_BACK_FINISH: {
                    closeVideo();
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
                    ToastUtil.showShort(R.string.end_playing);
                    break;

                }
                // Fires 30 s after showProgressDialog last armed it; it acts only if the loading
                // dialog is still showing, and then unticks the real-time toggle and reports a
                // timeout.
                case TIMEOUT:
                    if (progressDialog.isShowing()) {
                        cancelProgressDialog();
                        mToggleRealtimePlay.setChecked(false);
                        ToastUtil.showShort(R.string.request_timeout);
                    }
                default:
                    break;
            }
        }
    };
    /**
     * Time of the last back press that showed the exit hint; onKeyDown finishes the activity on a
     * second press within 2000 ms of it.
     */
    private long exitTime = 0;

    private OnDownloadResultListener mDownloadListner = new OnDownloadResultListener() {
        @Override
        public void onSuccessResult() {
        }

        @Override
        public void onErrorResult() {
        }
    };

    // ADAS 标定线的移动与参数保存
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves the calibration lines by 5 px per arrow tap and saves the parameters; after
            // any button, the colours and offsets below are reapplied from TranslationX and
            // TranslationY.
            switch (v.getId()) {
                case R.id.iv_left:
                    // A step is taken only while the line lies within the middle third of the
                    // width; a step that leaves it snaps to the left bound. E.g. width 1080 gives
                    // 360..720, so 362 moves to 357 and is reset to 360. At 0, before parameters
                    // load, the arrow does nothing.
                    if (TranslationX >= SCREEN_WIDTH / 3 && TranslationX <= SCREEN_WIDTH - SCREEN_WIDTH / 3) {
                        TranslationX = TranslationX - 5;
                        if (TranslationX < SCREEN_WIDTH / 3 || TranslationX > SCREEN_WIDTH - SCREEN_WIDTH / 3) {
                            TranslationX = SCREEN_WIDTH / 3;
                        }
                    }
                    break;
                case R.id.iv_up:
                    // Vertical range is height/2 - height/8 up to height/2 + height/6 of the
                    // playback surface; e.g. height 600 gives 225..400. A step that reaches or
                    // passes either bound snaps to the top bound, 225.
                    if (TranslationY >= mPlayBackSv.getHeight() / 2 - mPlayBackSv.getHeight() / 8
                            && TranslationY <= mPlayBackSv.getHeight() / 2 + mPlayBackSv.getHeight() / 6) {
                        TranslationY = TranslationY - 5;
                        if (TranslationY <= mPlayBackSv.getHeight() / 2 - mPlayBackSv.getHeight() / 8
                                || TranslationY >= mPlayBackSv.getHeight() / 2 + mPlayBackSv.getHeight() / 6) {
                            TranslationY = mPlayBackSv.getHeight() / 2 - mPlayBackSv.getHeight() / 8;
                        }
                    }
                    break;
                case R.id.iv_right:
                    // Mirror of the left arrow: with width 1080, 718 moves to 723 and is reset to
                    // the right bound 720; a value already outside 360..720 is not moved.
                    if (TranslationX >= SCREEN_WIDTH / 3 && TranslationX <= SCREEN_WIDTH - SCREEN_WIDTH / 3) {
                        TranslationX = TranslationX + 5;
                        if (TranslationX < SCREEN_WIDTH / 3 || TranslationX > SCREEN_WIDTH - SCREEN_WIDTH / 3) {
                            TranslationX = SCREEN_WIDTH - SCREEN_WIDTH / 3;
                        }
                    }
                    break;
                case R.id.iv_down:
                    // Mirror of the up arrow: with height 600, a step reaching or passing 225 or
                    // 400 snaps to the bottom bound 400.
                    if (TranslationY >= mPlayBackSv.getHeight() / 2 - mPlayBackSv.getHeight() / 8
                            && TranslationY <= mPlayBackSv.getHeight() / 2 + mPlayBackSv.getHeight() / 6) {
                        TranslationY = TranslationY + 5;
                        if (TranslationY <= mPlayBackSv.getHeight() / 2 - mPlayBackSv.getHeight() / 8
                                || TranslationY >= mPlayBackSv.getHeight() / 2 + mPlayBackSv.getHeight() / 6) {
                            TranslationY = mPlayBackSv.getHeight() / 2 + mPlayBackSv.getHeight() / 6;
                        }
                    }
                    break;
                case R.id.setting_btn:
                    // Converts the line offsets back to the device's 720x576 grid and reads the
                    // five distance fields. Each field must hold an integer, since
                    // Integer.parseInt throws NumberFormatException on empty or non-numeric text
                    // and setAdasParam is then not reached.
                    mAdasParam.setCenterX((int) CommonUtil.getVideoX(CommonUtil.getScreenWidth(MainActivity.this), 720.0F, (int) TranslationX));
                    mAdasParam.setCenterY((int) CommonUtil.getVideoY(mPlayBackSv.getHeight(), 576.0F, (int) TranslationY));
                    mAdasParam.setCameraInstallHeight(Integer.parseInt(mCameraMountingHeightEdt.getText().toString().trim()));
                    mAdasParam.setCameraToBumperDistance(Integer.parseInt(mCameraToTheBumperEdt.getText().toString().trim()));
                    mAdasParam.setCameraToLeftWheelDistance(Integer.parseInt(mCameraAwayFromLeftWheelEdt.getText().toString().trim()));
                    mAdasParam.setCameraToRightWheelDistance(Integer.parseInt(mCameraDistanceFromRightWheelEdt.getText().toString().trim()));
                    mAdasParam.setCameraToAxleDistance(Integer.parseInt(mCameraDistanceFromWheelEdt.getText().toString().trim()));
                    dataService.setAdasParam(mVehicle, 2, mUser, mAdasParam);
                    Log.i("mAdaParam", new Gson().toJson(mAdasParam));
                    break;
                default:
                    break;
            }
            // 到达边界时标定线变红
            if (TranslationX != SCREEN_WIDTH / 3 && TranslationX != SCREEN_WIDTH - SCREEN_WIDTH / 3) {
                mVerticalLine.setBackgroundResource(R.color.common_green);
            } else {
                mVerticalLine.setBackgroundResource(R.color.red);
            }
            if (TranslationY != mPlayBackSv.getHeight() / 2 - mPlayBackSv.getHeight() / 8
                    && TranslationY != mPlayBackSv.getHeight() / 2 + mPlayBackSv.getHeight() / 6) {
                mHorizontalLine.setBackgroundResource(R.color.common_green);
            } else {
                mHorizontalLine.setBackgroundResource(R.color.red);
            }
            // Negative offsets are not applied, so the views keep their previous translation in
            // that case.
            if (TranslationX >= 0) {
                mVerticalLine.setTranslationX(TranslationX);
                Log.i("TranslationX", mVerticalLine.getTranslationX() + "+" + TranslationX);
            }
            if (TranslationY >= 0) {
                mHorizontalLine.setTranslationY(TranslationY);
                Log.i("TranslationY", mVerticalLine.getTranslationY() + "+" + TranslationY);
            }
        }
    };

    /**
     * Order matters: initViews creates the views and mJsApi, initData needs mPlayBackSv to attach
     * the decoder, initFloatView builds the view that showFloatView registers, and
     * checkFilePermission uses mJsApi.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        initViews();

        initData();

        initFloatView();

        showFloatView();

        // 默认创建三个RealTimeVideoPager
        realTimeVideoPagers[0] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[1] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[2] = new RealTimeVideoPager(this, this);
        // The real-time pager gets three RealTimeVideoPager pages, the maximum of twelve channels
        // shown four at a time; this activity also listens for page changes to switch the open
        // streams.
        RealTimeVideoAdapter realTimeVideoAdapter = new RealTimeVideoAdapter(realTimeVideoPagers);
        mRealtimeViewPager.setAdapter(realTimeVideoAdapter);
        mRealtimeViewPager.addOnPageChangeListener(this);


        webViewPager = new WebViewPager(this, mJsApi);
        backFilePager = new BackFilePager(this);

        webViewPager = new WebViewPager(this, mJsApi);
        // Page 0 is the web page and page 1 the recorded-file list; onData casts
        // mPlayBackPagers[1] to BackFilePager and switches to it when a file search returns
        // results.
        mPlayBackPagers = new BasePager[]{webViewPager, backFilePager};
        RealTimeVideoAdapter playBackAdapter = new RealTimeVideoAdapter(mPlayBackPagers);
        mPlaybackViewPager.setAdapter(playBackAdapter);

        // Runs after the pagers exist; the page load below shows the welcome image until
        // onWebFinishLoad hides it.
        checkFilePermission();

        mDWebView.loadUrl(IContants.HTML_PATH);

        // 读取数据时 显示欢迎界面
        mImageWelcome.setImageResource(R.mipmap.welcome);

        checkUpdate();
    }


    /**
     * @Description : 检查和申请权限
     */
    private void checkFilePermission() {
        // If any of the four permissions is missing, all four are requested together; the
        // rationale toast depends only on the storage permission. The answer arrives later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, R.string.open_permissions, Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        }
        // Called whatever the permission state, since requestPermissions returns before the user
        // answers; the location service is therefore started before the result is known.
        mJsApi.startLocationService();
    }


    /**
     * Binding is asynchronous: dataService, videoService and voiceService are assigned only when
     * each onServiceConnected runs, after this method returns.
     */
    private void initData() {
        Intent intentData = new Intent(this, DataService.class);
        bindService(intentData, dataConnection, Service.BIND_AUTO_CREATE);


        Intent intentVideo = new Intent(this, VideoService.class);
        bindService(intentVideo, videoConnection, Service.BIND_AUTO_CREATE);

        Intent intentVoice = new Intent(this, VoiceService.class);
        bindService(intentVoice, voiceConnection, Service.BIND_AUTO_CREATE);

        // 设置与头视图对应大小
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);

        byte[] header_sps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x14, (byte) 0x95, (byte) 0xA8, 0x58, 0x25, (byte) 0x90};
        byte[] header_pps = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);

            // Configuring in surfaceCreated ties the decoder's output to the live Surface, and
            // stop() in surfaceDestroyed releases it; if stop throws, mMediaCodec is set to null.
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mMediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMediaCodec.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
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

        // G.711 A-law at 8 kHz mono, the format playAudio feeds to mMcVoice; no surface is given
        // because decoded PCM is copied into audioTrack by hand.
        MediaFormat audiomediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 1);
        mMcVoice.configure(audiomediaFormat, null, null, 0);
        mMcVoice.start();

        // One streaming track serves every audio path, A-law decoder output, G.726 and ADPCM; it
        // is sized at four times the minimum buffer for 8 kHz mono 16-bit and started now so later
        // write calls play as they arrive.
        int minBufferSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 4, AudioTrack.MODE_STREAM);
        audioTrack.play();

        // Creates the shared G.726 state used by onVoice and content for channel 2 and code type
        // 2.
        mBitstream_state_s = G726_32k.g726_init();


    }

    /**
     * Looks up every view and wires click handlers, configures the DWebView bridge, sizes the
     * real-time pager and records the screen size used for the ADAS line limits.
     */
    private void initViews() {
        mDWebView = (DWebView) findViewById(R.id.webview);
        mImageWelcome = (ImageView) findViewById(R.id.splash);
        mLayoutRealTime = (LinearLayout) findViewById(R.id.layout_realtime);
        mRealtimeViewPager = (CustomViewPager) findViewById(R.id.realtime_video_viewpager);
        mToggleRealtimePlay = (ToggleButton) findViewById(R.id.toggle_realtime_play);
        mImageViewTalkBack = (ImageView) findViewById(R.id.img_talk_back);

        mLayoutPlyback = (RelativeLayout) findViewById(R.id.layout_playback);
        mPlayBackSv = (SurfaceView) findViewById(R.id.playback_sv);
        mLayoutControl = (LinearLayout) findViewById(R.id.layout_control);

        mToggleBackVideoPlay = (ToggleButton) findViewById(R.id.toggle_fileback);
        mSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
        mNowTimeTv = (TextView) findViewById(R.id.tv_time_now);
        mEndTimeTv = (TextView) findViewById(R.id.tv_time_max);


        mPlaybackViewPager = (CustomViewPager) findViewById(R.id.playback_viewpager);
        rightTv = (TextView) findViewById(R.id.rightTv);
        leftTv = (TextView) findViewById(R.id.leftTv);

        ImageView iv_calibration = (ImageView) findViewById(R.id.img_calibration);
        mVerticalLine = findViewById(R.id.vertical_line);
        mHorizontalLine = findViewById(R.id.horizontal_line);
        mAdasLayout = (RelativeLayout) findViewById(R.id.layout_adas);
        mAdjustLineLayout = (LinearLayout) findViewById(R.id.adjustline_ll);
        mParameterSettingLayout = (LinearLayout) findViewById(R.id.parameter_setting_ll);
        mCameraMountingHeightEdt = (EditText) findViewById(R.id.et_camera_mounting_height);
        mCameraToTheBumperEdt = (EditText) findViewById(R.id.et_camera_to_the_bumper);
        mCameraAwayFromLeftWheelEdt = (EditText) findViewById(R.id.et_camera_away_from_left_wheel);
        mCameraDistanceFromRightWheelEdt = (EditText) findViewById(R.id.et_camera_distance_from_right_wheel);
        mCameraDistanceFromWheelEdt = (EditText) findViewById(R.id.et_camera_distance_from_wheel);
        Button btnNext = (Button) findViewById(R.id.btn_next);


        ImageView leftBtn = (ImageView) findViewById(R.id.iv_left);
        ImageView rightBtn = (ImageView) findViewById(R.id.iv_right);
        ImageView upBtn = (ImageView) findViewById(R.id.iv_up);
        ImageView downBtn = (ImageView) findViewById(R.id.iv_down);
        Button settingBtn = (Button) findViewById(R.id.setting_btn);

        leftBtn.setOnClickListener(onClickListener);
        rightBtn.setOnClickListener(onClickListener);
        upBtn.setOnClickListener(onClickListener);
        downBtn.setOnClickListener(onClickListener);
        settingBtn.setOnClickListener(onClickListener);


        mToggleBackVideoPlay.setOnClickListener(this);
        mToggleRealtimePlay.setOnClickListener(this);
        mImageViewTalkBack.setOnClickListener(this);
        iv_calibration.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        btnNext.setOnClickListener(this);

        // 允许加载本地文件

        mDWebView.getSettings().setAllowFileAccess(true);

        // A static switch that enables remote debugging for every WebView in the process, not only
        // this one.
        DWebView.setWebContentsDebuggingEnabled(true);
        // JsApi is built with this activity and registered in dsbridge's default namespace (null),
        // so page script reaches it without a prefix.
        mJsApi = new JsApi(this);
        mDWebView.addJavascriptObject(mJsApi, null);
        // Uses the nested client below, which cancels loads that report SSL errors.
        mDWebView.setWebViewClient(new mWebViewClient());

        mDWebView.getSettings().setDomStorageEnabled(true);                 // 允许开启本地存储
        mDWebView.getSettings().setUseWideViewPort(true);
        mDWebView.getSettings().setLoadWithOverviewMode(true);
        mDWebView.getSettings().setDefaultTextEncodingName("UTF-8");        // 设置页面编码

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        // Integer division happens first: screen height 1920 gives 1920 / 5 * 3 = 1152 px for the
        // tile pager.
        layoutParams.height = CommonUtil.getScreenHeight(this) / 5 * 3;
        mRealtimeViewPager.setLayoutParams(layoutParams);

        mPlayBackSv.setOnClickListener(this);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);


        // The recorder receives this activity as its stream listener; onRecording then forwards
        // each captured chunk to VoiceService.
        audioRecorder = new AudioRecorder(this);
        mPlaybackViewPager.setVisibility(View.GONE);
        rightTv.setText("2131165259>");
        rightTv.setVisibility(View.VISIBLE);
        SCREEN_WIDTH = CommonUtil.getScreenWidth(this);
        SCREEN_HEIGHT = CommonUtil.getScreenHeight(this);
    }

    /**
     * Builds and shows a two-button dialog; the positive button is labelled connect, and a null
     * cancel listener lets the negative button simply dismiss it.
     */
    public AlertDialog showAlert(int title, int mes, DialogInterface.OnClickListener
            confirmListener, DialogInterface.OnClickListener canelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getText(title))
                .setMessage(getResources().getText(mes))
                .setPositiveButton(getResources().getText(R.string.connect), confirmListener)
                .setNegativeButton(getResources().getText(R.string.cancel), canelListener).show();
        return dialog;
    }

    /**
     * Shows one toast at the first denied permission and stops; granted results trigger nothing,
     * and requestCode is not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.open_permissions, Toast.LENGTH_SHORT).show();
                return;
            }
        }

    }

    /**
     * Hides the welcome image on the UI thread once the page reports it has finished loading.
     */
    @Override
    public void onWebFinishLoad() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageWelcome.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Switches native panels for the tab number sent by the page. A running stream is closed
     * first, and reselecting the current tab returns early. Leaving real time unticks the toggle
     * and resets the tiles; leaving playback closes its stream. mFooterSelected changes before the
     * UI runnable, so later callbacks already see the new tab. A non-numeric num makes
     * Integer.parseInt throw.
     */
    @Override
    public void onHeaderViewToPlayView(final String num) {
        // 如果回放正在进行
        // 应该把回放关闭
        if (isPlay) {
            closeVideo();
        }
        // 视图退出实时监控时  重置控件
        final int selected = Integer.parseInt(num);
        if (mFooterSelected == selected) {
            return;
        }
        if (mFooterSelected == 3) {
            if (selected != 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToggleRealtimePlay.setChecked(false);
                        realTimeVideoPagers[mPagerSelected].defultBackground();
                        if (selected == 2 || selected == 4) {
                            mPlayBackSv.setVisibility(View.VISIBLE);
                            // Returning to playback or calibration places the SurfaceView above
                            // the window and marks it a media overlay so its frames draw over the
                            // surrounding layouts.
                            mPlayBackSv.setZOrderOnTop(true);
                            mPlayBackSv.setZOrderMediaOverlay(false);
                            mPlayBackSv.setZOrderMediaOverlay(true);
                        }
                    }
                });

            }
        }
        if (mFooterSelected == 2) {
            if (selected != 2) {
                closeVideo();
            }
        }
        mFooterSelected = selected;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tab 2 shows the surface with the file pager, tab 4 the surface with the
                // calibration overlay, tab 3 the real-time tiles; any other number hides all
                // three.
                mLayoutPlyback.setVisibility(selected == 2 || selected == 4 ? View.VISIBLE : View.GONE);
                mPlaybackViewPager.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                mAdasLayout.setVisibility(selected == 4 ? View.VISIBLE : View.GONE);
                mPlayBackSv.setVisibility(selected == 2 || selected == 4 ? View.VISIBLE : View.GONE);

                mLayoutRealTime.setVisibility(selected == 3 ? View.VISIBLE : View.GONE);

                // Restores the placeholder and clears the tag so that the first channel-0 frame
                // after switching resizes the surface through setWidthHeight.
                if (selected == 2 || selected == 4) {
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
                    mPlayBackSv.setTag(null);
                }

                if (selected == 3) {
                    mRealtimeViewPager.setCurrentItem(0);
                }

            }
        });


    }


    /**
     * Null clears the selected vehicle. Otherwise the channel list is parsed, and
     * setScanScroll(true) is used only with more than four channels, that is, more than one page.
     * On the UI thread the toggle turns red for an online vehicle (state 1 or 2) with non-zero ACC
     * unless it is the GPRS type, and any playing video is closed with its tiles reset.
     */
    @Override
    public void onGetVehicleInfo(Vehicle vehicle) {
        if (vehicle == null) {
            mVehicle = null;
            return;
        }

        channelList = getChannelList(vehicle.cameraLine);
        Log.i("onGetVehicleInfo",vehicle.cameraLine);
        if (channelList.length > 4) {
            mRealtimeViewPager.setScanScroll(true);
        } else {
            mRealtimeViewPager.setScanScroll(false);
        }
        mVehicle = vehicle;
        runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (mVehicle.state == 1 || mVehicle.state == 2) {
                    if (mVehicle.ACC ==0) {
                        mToggleRealtimePlay.setBackground(getDrawable(R.drawable.toggle_play));
                    }
                    else {
                        if (!"GPRS-部标".equals(mVehicle.type)){
                            mToggleRealtimePlay.setBackground(getDrawable(R.drawable.toggle_play_red));
                        }

                    }

                } else {
                    mToggleRealtimePlay.setBackground(getDrawable(R.drawable.toggle_play));
                }


                if (mFooterSelected == 3) {
                    mRealtimeViewPager.setCurrentItem(0);
                }

                mPlaybackViewPager.setCurrentItem(0);

                if (videoService.isPlay) {
                    closeVideo();
                    realTimeVideoPagers[mPagerSelected].defultBackground();
                }

            }
        });
    }

    /**
     * Marks registration as pending and calls register on a new thread, so the caller is not
     * blocked; the REGISTER reply in onData sets isRegist back to true.
     */
    @Override
    public void onGetUserInfo(User user) {
        if (user == null) {
            return;
        }
        dataService.isRegist = false;
        mUser = user;
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataService.register(mUser);
            }
        }).start();

    }

    /**
     * Drops the first and last character and splits on commas, so "[1,2,3]" gives {"1", "2", "3"}.
     * Callers parse elements with Integer.parseInt, so each must be a bare integer. Null, empty or
     * "[]" give one empty string, which onClick treats as no channels.
     */
    private String[] getChannelList(String chnnel) {
        if (chnnel != null && !"".equals(chnnel) && !"[]".equals(chnnel)) {
            chnnel = chnnel.substring(1, chnnel.length() - 1);
            String[] chnnelList = chnnel.split(",");
            return chnnelList;
        } else {
            return new String[]{""};
        }

    }

    /**
     * Starts live video for the vehicle chosen in the page. An empty terminal number returns
     * before anything changes; otherwise the vehicle becomes current and the real-time layout is
     * shown. If video is already playing, a different vehicle first has every open session and the
     * video socket closed. After the state and network checks, the tiles are marked loading and a
     * worker thread requests each channel of the current page.
     */
    @Override
    public void onPlayVideo(Vehicle vehicle) {
        Vehicle preVehicle = this.mVehicle;
        if ("".equals(vehicle.terminalNo)) {
            return;
        }

        channelList = getChannelList(vehicle.cameraLine);
        if (channelList.length > 4) {
            mRealtimeViewPager.setScanScroll(true);
        } else {
            mRealtimeViewPager.setScanScroll(false);
        }
        this.mVehicle = vehicle;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setVisibility(View.VISIBLE);
            }
        });

        if (TextUtils.isEmpty(vehicle.terminalNo)) {
            return;
        }

        this.mVehicle = vehicle;


        if (vehicle == null || TextUtils.isEmpty(vehicle.terminalNo)) {
            return;
        }

        // 关闭实时视频
        if (videoService.isPlay) {
            // 找对应通道号关闭

            if (preVehicle.vid == vehicle.vid) {
                // Picking the vehicle that is already streaming keeps the current stream and skips
                // the new request.
                return;
            }

            // Sessions are closed against preVehicle, the vehicle the streams were opened for, not
            // the newly selected one.
            for (int i = 0; i < session.length; i++) {
                if (!TextUtils.isEmpty(session[i])) {
                    dataService.realMediaCtrl(preVehicle, 0, session[i], mUser, codeType, chnnel[i]);
                }
            }
            if (videoService != null) {
                videoService.closeSocket();
                if (videoService.handler[0] != null) {
                    videoService.handler[0].removeCallbacksAndMessages(null);
                }
            }


        }


        this.mVehicle = vehicle;
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(getResources().getString(R.string.video_loading));
                        mToggleRealtimePlay.setTag(null);
                        mToggleRealtimePlay.setChecked(true);
                        for (int i = 0; i < 4; i++) {
                            realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                        }

                    }
                });
                new Thread() {
                    @Override
                    public void run() {
                        // The page index becomes the first channelList index of that page, 0 to 0,
                        // 1 to 4, 2 to 8. E.g. on page 1 with eight channels getPageChannelCount
                        // is 4, so indexes 4..7 are requested.
                        int num = mRealtimeViewPager.getCurrentItem() == 0 ? 0 : mRealtimeViewPager.getCurrentItem() == 1 ? 4 : mRealtimeViewPager.getCurrentItem() == 2 ? 8 : -1;
                        for (int i = 0; i < getPageChannelCount(); i++) {
                            try {
                                // The 250 ms pause separates the per-channel requests; it runs on
                                // this worker thread, not the UI thread.
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            dataService.realMediaReq(mUser, MainActivity.this.mVehicle, Integer.parseInt(channelList[num + i]), 0, 1);
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * While the page's search area is expanded, the real-time block moves down to 251 dp and the
     * pager is pulled up 162 dp; otherwise 90 dp and 0. The margins are computed here and applied
     * in the runnable, and on the real-time tab the block is also hidden while expanded.
     */
    @Override
    public void onSearchHight(final boolean hight) {
        final RelativeLayout.LayoutParams realTimeLayoutParams = (RelativeLayout.LayoutParams) mLayoutRealTime.getLayoutParams();
        realTimeLayoutParams.topMargin = DimensionUtils.dip2px(this, hight ? 251 : 90);

        final LinearLayout.LayoutParams viewPagerLayoutParams = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        viewPagerLayoutParams.topMargin = DimensionUtils.dip2px(this, hight ? -162 : 0);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setLayoutParams(realTimeLayoutParams);
                mRealtimeViewPager.setLayoutParams(viewPagerLayoutParams);
                // 防止从地图返回后  切换到设备列表时  实时视频又显示出来
                if (mFooterSelected == 3) {
                    if (hight) {
                        mLayoutRealTime.setVisibility(View.GONE);
                    } else {
                        mLayoutRealTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Slides the real-time block one screen width to the right over 400 ms when the drawer opens
     * and back when it closes; the animator is built here and started on the UI thread.
     */
    @Override
    public void onDrawIsShow(boolean isShow) {
        ObjectAnimator realTimeMove = null;
        if (isShow) {
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", 0, CommonUtil.getScreenWidth(this));
        } else {
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", CommonUtil.getScreenWidth(this), 0);
        }

        realTimeMove.setDuration(400);
        final ObjectAnimator finalRealTimeMove = realTimeMove;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalRealTimeMove.start();
            }
        });
    }

    /**
     * Requires a vehicle that is not the GPRS type, is online (state 1 or 2) and has ACC 0 before
     * sending the file search. The reply arrives in onData as REQUEST_TYPE_BACK_FILE_SEARCH, which
     * dismisses the loading dialog shown here; any playing stream is closed first.
     */
    @Override
    public void onVideoFileSearch(Search search) {
        if (mVehicle == null) {
            ToastUtil.showShort(R.string.select_vehicle);
            return;
        }
        mSearch = search;
        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort(R.string.cannot_play_video);
            return;
        }
        // 判断在线离线
        if (mVehicle.state != 1 && mVehicle.state != 2) {
            ToastUtil.showShort(R.string.device_offline);
            return;
        }
        if (mVehicle.ACC != 0) {
            ToastUtil.showShort(R.string.device_acc_offline);
            return;
        }
        dataService.videoFileSearch(mSearch, mVehicle, mUser);
        mSearch = null;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoService.isPlay) {
                    closeVideo();
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
                }
                showProgressDialog(getResources().getString(R.string.video_loading));
            }
        });
    }

    /**
     * Needs a network connection, then offers three navigation apps in a popup; each button
     * launches its app if installed, otherwise shows a toast. Only the first passes the user's
     * position peoLatLng as the origin; the other two pass 0, 0.
     */
    @Override
    public void onNavigation(final LocationInfo locationInfo, final LatLng peoLatLng) {
        if (!CommonUtil.isNetworkConnected(this)) {
            ToastUtil.showShort(R.string.network_abnormal);
            return;
        }

        mPhotoPopupWindow = new PhotoPopupWindow(this, new View.OnClickListener() {
            public void onClick(View v) {
                // 高德导航

                if (MapUtil.isGdMapInstalled()) {
                    MapUtil.openGaoDeNavi(MainActivity.this, peoLatLng.latitude, peoLatLng.longitude, null, locationInfo.lat, locationInfo.lon, locationInfo.address);
                } else {
                    Toast.makeText(MainActivity.this, "尚未安装高德地图", Toast.LENGTH_SHORT).show();
                }


            }

        }, new View.OnClickListener() {

            public void onClick(View v) {
                // 百度导航

                if (MapUtil.isBaiduMapInstalled()) {
                    MapUtil.openBaiDuNavi(MainActivity.this, 0, 0, null, locationInfo.lat, locationInfo.lon, locationInfo.address);
                } else {
                    Toast.makeText(MainActivity.this, "尚未安装百度地图", Toast.LENGTH_SHORT).show();
                }

            }

        }, new View.OnClickListener() {
            public void onClick(View v) {
                // 腾讯地图导航
                if (MapUtil.isTencentMapInstalled()) {
                    // 跳转到腾讯地图
                    MapUtil.openTencentMap(MainActivity.this, 0, 0, null, locationInfo.lat, locationInfo.lon, locationInfo.address);
                } else {
                    Toast.makeText(MainActivity.this, "尚未安装腾讯地图", Toast.LENGTH_SHORT).show();
                }
            }

        });


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 显示窗口
                LayoutInflater inflaterDl = LayoutInflater.from(MainActivity.this);
                // The main layout is inflated again only to give showAtLocation a view to anchor
                // the popup to.
                @SuppressLint("InflateParams") View rootview = inflaterDl.inflate(R.layout.activity_main, null);

                mPhotoPopupWindow.showAtLocation(rootview, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * Without the microphone permission the request is made and the method returns, so intercom
     * must be triggered again after granting; with it, talk-back opens for the current vehicle.
     */
    @Override
    public void onIntercom() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, R.string.open_microphone, Toast.LENGTH_SHORT).show();
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
            return;
        }
        openTalkBack(mVehicle);
    }

    /**
     * Switches the web view to the page copy under the download folder of IContants.FILE_PATH.
     */
    @Override
    public void onToView() {
        mDWebView.loadUrl("file://" + IContants.FILE_PATH + "/download/dist" + "/index.html");
    }

    /**
     * Hides the live-play toggle when isRealTime is false and the talk-back button when isBackTime
     * is false, showing each otherwise.
     */
    @Override
    public void onGetPermissions(final boolean isRealTime, final boolean isBackTime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isRealTime) {
                    mToggleRealtimePlay.setVisibility(View.GONE);
                } else {
                    mToggleRealtimePlay.setVisibility(View.VISIBLE);
                }

                if (!isBackTime) {
                    mImageViewTalkBack.setVisibility(View.GONE);
                } else {
                    mImageViewTalkBack.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * A bad Base64 string throws inside the try and undecodable image bytes make decodeByteArray
     * return null; either way bitmap stays null and nothing is saved.
     */
    @Override
    public void onSaveQrcode(String qrcodeData) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = Base64.decode(qrcodeData, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("saveQrcode", "saveQrcode: " + bitmap);
        if (bitmap != null) {
            MainActivity.this.saveImageToGallery(bitmap);
        }
    }

    /**
     * Ends the process after one second on a separate thread, so the calling bridge callback
     * returns before exit.
     */
    @Override
    public void onQuitProgram() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(1000);
                System.exit(0);
            }
        }).start();
    }

    /**
     * Asks for sensor landscape only when currently portrait and for sensor portrait only when
     * currently not portrait, so a request matching the present orientation does nothing.
     */
    @Override
    public void onHorizontalOff(boolean isHorizontalOff) {
        if (isHorizontalOff) {
            if (isScreenOriatationPortrait()) {
                // 横屏
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            if (!isScreenOriatationPortrait()) {
                // 竖屏
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }


    private boolean isScreenOriatationPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Writes a JPEG at quality 100, named by the current millisecond time, into a fixed folder
     * under external storage, creating it if needed. Open or write failures return before the scan
     * broadcast and the success toast.
     */
    public void saveImageToGallery(Bitmap bmp) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The scan broadcast asks the media scanner to index the new file so gallery apps list it.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath()))));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "图片保存成功", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Central dispatcher for DataService replies. Each message is parsed as a JSON map, and its
     * session is looked up in dataService.typeMap to find which request it answers; an unknown
     * session becomes type 0 and falls to the default branch. A talk acceptance is checked before
     * the switch because it is recognised by session, not by type.
     */
    @Override
    public void onData(String json) {
        LogUtil.i("接收到数据:" + json);
        // 处理粘包：解析失败的数据接到下一段前面；新的一条（以 { 开头）不接，坏的那条就丢掉
        String jsonData = json;
        // E.g. '{"a":' fails and is kept; the next chunk '1}' does not start with '{', so it is
        // appended to form '{"a":1}', which parses and clears errStr.
        if (errStr != null && !json.startsWith("{")) {
            jsonData = errStr + json;
        }

        Map<String, Object> pro = null;
        try {
            pro = new Gson().fromJson(jsonData, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            errStr = null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            errStr = jsonData;
        }

        // A failed parse leaves pro null, so this fragment is only kept for the next call.
        if (pro == null) {
            return;
        }
        // Gson parses JSON numbers in a map as Double, which is why status values below are
        // compared after casting to Double.
        Integer type = dataService.typeMap.get(pro.get("session"));
        type = type == null ? 0 : type;
        // 找出对应的viewPager 进行视频播放

        if (pro.get("session").equals(mTalkSession) && (Double) pro.get("status") == 1 && !"关闭对讲成功".equals(pro.get("info"))) {
            // Status 1 for the talk session, other than the close confirmation, means the talk was
            // accepted: audio starts on the address and channel saved from the talk-back reply and
            // the dialog timer starts ticking each second.
            openVoice(mVoiceAddress, mChannel);

            mTalkTimeTimer.schedule(mTalkTimerTask, 0, 1000);
            isOnChat = true;
        }
        switch (type) {
            case DataService.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN:

                if ("打开成功".equals(pro.get("info"))) {
                    isOpen = true;
                }
                // Status 2 carries the stream address, whose second '_' field is the channel
                // number; its position in channelList, via CommonUtil.indexOf, is folded into a
                // tile 0-3. E.g. channels 1..12 and address "x_10_y" give index 9, minus 8, tile
                // 1.
                if ((Double) pro.get("status") == 2) {
                    // 获取视频地址
                    String address = (String) ((LinkedTreeMap) pro.get("media_address")).get("video_address");
                    String numStr = address.split("_")[1];
                    String[] split = address.split("_");

                    int lastNum = Integer.parseInt(numStr);
                    int num = CommonUtil.indexOf(channelList, lastNum);

                    isPlay = true;
                    // The fold assumes index 8 upward sits on page 2 and 4-7 on page 1;
                    // session[num] must be in 0..3 for the write below.
                    if (num > 7) {
                        num = num - 8;
                    } else if (num > 3) {
                        num = num - 4;
                    }
                    session[num] = (String) pro.get("session");
                    openVideo(address, num);
                    LogUtil.i("onDataChnnel", num + "");
                    // Inside this case type equals REQUEST_TYPE_REAL_TIME_VIDEO_OPEN, so the
                    // suffix is 0; e.g. "x_10_y" is stored as "x_10_0".
                    openedVideo[num] = split[0] + "_" + split[1] + "_" + (type != DataService.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN ? 2 : 0);

                } else {
                    // Any status other than 1 or 2 is treated as an error: the loading dialog
                    // closes, the info text is shown on all four tiles of the current page, and on
                    // the playback tab it is also toasted.
                    if ((Double) pro.get("status") != 1) {
                        final String info = (String) pro.get("info");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                cancelProgressDialog();
                            }
                        });

                        for (int i = 0; i < 4; i++) {
                            realTimeVideoPagers[mRealtimeViewPager.getCurrentItem()].setInfo(i, info);
                        }

                        if (mFooterSelected == 2) {
                            Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
                        }

                    }
                }
                break;
            case DataService.REQUEST_TYPE_REAL_TIME_VIDEO_CTRL:
                break;
            // The registration reply only restores isRegist; its info text is read but not shown.
            case DataService.REQUEST_TYPE_REGISTER: {
                dataService.isRegist = true;
                String info = (String) pro.get("info");
                break;
            }
            case DataService.REQUEST_TYPE_BACK_FILE_SEARCH:
                // 播放回放



                BackFile bf = new Gson().fromJson(jsonData, BackFile.class);
                // The whole message is parsed again as BackFile; a non-empty listFile fills the
                // file pager and switches to it, while an empty or missing one shows a no-data
                // toast.
                if (bf.listFile != null && bf.listFile.size() > 0) {
                    BackFilePager backFilePager = (BackFilePager) mPlayBackPagers[1];
                    backFilePager.updateData(bf.listFile);
                    mPlaybackViewPager.setCurrentItem(1);
                } else {
                    ToastUtil.showShort(R.string.data_null);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });
                break;
            // Playback open reply: the same open and error handling as real time, but the channel
            // number itself, not its channelList position, selects the slot.
            case DataService.REQUEST_TYPE_BACK_FILE_OPEN:

                if ("打开成功".equals(pro.get("info"))) {
                    isOpen = true;
                }
                if ((Double) pro.get("status") == 2) {
                    // 获取视频地址
                    String address = (String) ((LinkedTreeMap) pro.get("media_address")).get("video_address");
                    String numStr = address.split("_")[1];
                    String[] split = address.split("_");
                    int lastNum = Integer.parseInt(numStr);
                    // Channel numbers are folded to 1-4 and used as slot lastNum-1: values of 128
                    // or more lose 127, then 8 and 4 are taken off while larger. E.g. 130 gives 3,
                    // slot 2; 11 gives 3, slot 2.
                    if (lastNum >= 128) {
                        lastNum = lastNum - 127;
                    }
                    if (lastNum > 8) {
                        lastNum = lastNum - 8;
                    }
                    if (lastNum > 4) {
                        lastNum = lastNum - 4;
                    }
                    isPlay = true;
                    session[lastNum - 1] = (String) pro.get("session");
                    openVideo(address, lastNum - 1);
                    // Case labels in a switch are distinct, so type differs from
                    // REQUEST_TYPE_REAL_TIME_VIDEO_OPEN here and the suffix is 2.
                    openedVideo[lastNum - 1] = split[0] + "_" + split[1] + "_" + (type != DataService.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN ? 2 : 0);

                } else {
                    if ((Double) pro.get("status") != 1) {
                        // 关闭视频
                        closeVideo();

                        final String info = (String) pro.get("info");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                cancelProgressDialog();
                            }
                        });
                        if (mFooterSelected == 2) {
                            Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            // 对讲请求返回
            case DataService.REQUEST_TYPE_REAL_TIME_TALK_BACK:
            {
                // Saves the talk session and audio address; voice starts only when a later
                // status-1 message for this session is seen above the switch.
                mTalkSession = (String) pro.get("session");
                mVoiceAddress = (String) ((LinkedTreeMap) pro.get("media_address")).get("audio_address");
                if ("GA系列".equals(mVehicle.type)) {
                    mChannel = 1;
                } else {
                    mChannel = 36;
                }
                break;
            }
            //获取Adas参数返回
            case DataService.REQUEST_TYPE_ADAS_PARAM:
                // Places the calibration lines by scaling the device's centre point from the
                // 720x576 grid to SCREEN_WIDTH and the surface height, then fills the five
                // distance fields with the stored values.
                mAdasParam = new Gson().fromJson(jsonData, AdasParam.class);
                if (mAdasParam == null) break;
                // 设置表格线条的位置
                TranslationX = CommonUtil.getScreenX(SCREEN_WIDTH, 720, mAdasParam.getCenterX());
                TranslationY = CommonUtil.getScreenY(mPlayBackSv.getHeight(), 576, mAdasParam.getCenterY());
                Log.i("AdasParam", new Gson().toJson(mAdasParam) + "----------" +
                        "TranslationX is" + TranslationX + "---TranslationY is" + TranslationY);
                mVerticalLine.setTranslationX(TranslationX);
                mHorizontalLine.setTranslationY(TranslationY);

                // 设置数值
                mCameraMountingHeightEdt.setText("" + mAdasParam.getCameraInstallHeight());
                mCameraToTheBumperEdt.setText("" + mAdasParam.getCameraToBumperDistance());
                mCameraAwayFromLeftWheelEdt.setText("" + mAdasParam.getCameraToLeftWheelDistance());
                mCameraDistanceFromRightWheelEdt.setText("" + mAdasParam.getCameraToRightWheelDistance());
                mCameraDistanceFromWheelEdt.setText("" + mAdasParam.getCameraToAxleDistance());
                break;
            case DataService.SET_TYPE_ADAS_PARAM:
                cancelProgressDialog();
                break;
            // Replies with no specific case close the loading dialog; status 17 additionally
            // closes the open video with a long toast, and on the playback tab the info text is
            // toasted as well.
            default: {
                final String info = (String) pro.get("info");
                if (Double.valueOf(17).equals(pro.get("status"))) {
                    closeVideo();
                    Toast.makeText(this, info, Toast.LENGTH_LONG).show();
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        cancelProgressDialog();
                    }
                });
                if (mFooterSelected == 2) {
                    Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Receives each packet from VideoService together with a size field that is also used as a
     * timestamp or channel marker. Playback frames update the clock and go to content; real-time
     * packets go to content as audio or to the current pager as video, with the first frame
     * dismissing the loading dialog.
     */
    @Override
    public void onVideo(byte[] buf, int size, int channel) {
        LogUtil.i("接收到Channel", channel + "-----" + size);
        // Sizes between 20 and 1e9, other than 0x80 and 0x81, become absolute seconds:
        // begintime/1000 + size/1000 + 28800 + prePos. E.g. begintime 200,000,000 ms, size 12,000
        // and prePos 0 give 228,812.
        if (size > 20 && size < 1000000000 && size != 0x00000080 && size != 0x00000081) {
            long fileptime = mListFile.begintime / 1000;
            size = (int) (fileptime + size / 1000 + 28800 + prePos);
        }
        // Once playing stops, pending frame messages in the service's handler are dropped along
        // with this packet.
        if (!videoService.isPlay) {
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
            return;
        }
        // 回放
        if (mFooterSelected == 2) {
            // Only the converted timestamps exceed 100,000 here; channel 0 drives the clock, e.g.
            // 228,812 - 28,800 - 200,000 = 12 s played.
            if (size > 100000) {
                if (channel == 0) {
                    int playTime = size - 28800;
                    int starttime = (int) (mListFile.begintime / 1000);
                    playTime = playTime - starttime;
                    Message msg = new Message();
                    msg.what = PLAY_BACK_TIME;
                    msg.obj = playTime;
                    handler.sendMessage(msg);
                }

                isOpen = true;
                content(channel, size, 20, buf, true);
                return;

            }
        }

        // Size-2 packets during calibration and packets of at least 0x80 on channels 1 to 3 are
        // passed to content, which plays channel 0 as video and 1 to 3 as audio.
        if (size == 2 && isAdasVideo) {
            content(channel, size, 20, buf, true);
        }

        if (size >= 0x00000080 && channel == 3) {
            content(channel, size, 20, buf, true);
        } else if (size >= 0x00000080 && channel == 1) {
            content(channel, size, 20, buf, true);
        } else if (size >= 0x00000080 && channel == 2) {
            content(channel, size, 20, buf, true);
        }


        // The size is then treated as a channel number, looked up in channelList and folded to a
        // tile 0-3 as in onData; an index below 0 draws nothing.
        int pagerChannel = CommonUtil.indexOf(channelList, size);

        if (pagerChannel > 7) {
            pagerChannel = pagerChannel - 8;
        } else if (pagerChannel > 3) {
            pagerChannel = pagerChannel - 4;
        }

        // The first frame after a request dismisses the loading dialog; setting the tag keeps
        // later frames from doing it again until closeVideo or a new request clears it.
        if (mToggleRealtimePlay.getTag() == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelProgressDialog();
                }
            });
            // 主要用于区分加载提示和控件点击弹出焦点
            mToggleRealtimePlay.setTag(false);
        }

        LogUtil.i("channel", pagerChannel + "");
        if (pagerChannel >= 0) {
            // Frames are drawn on the pager of mPagerSelected, the page whose channels were last
            // requested.
            realTimeVideoPagers[mPagerSelected].content(channel, pagerChannel, 20, buf);
        }

    }

    // 接收到音频数据
    @Override
    public void onVoice(byte[] voice, int size, int codeType) {

        // codeType selects the codec: 1 is A-law through mMcVoice, 2 G.726 and 3 ADPCM decoded
        // into a fresh 1520-byte array, whose returned length is written to audioTrack; -1 and any
        // other value drop the packet.
        if (codeType == -1) {
            return;
        }

        int outsize = 1520;
        byte[] output = new byte[outsize];
        if (codeType == 1) {
            playAudio(mMcVoice, voice);
            return;
        } else {
            if (codeType == 2) {
                outsize = G726_32k.decoder(mBitstream_state_s, output, voice, 0, voice.length);
            } else if (codeType == 3) {
                outsize = Adpcm.decoder(voice, 0, voice.length, output);
            } else {
                return;
            }

            audioTrack.write(output, 0, outsize);
        }
    }


    /**
     * Feeds one A-law packet if an input buffer is free right now (timeout 0), otherwise the
     * packet is dropped. It then drains every output buffer already decoded into audioTrack;
     * render is true, which for a codec configured without a surface just returns the buffer.
     */
    public void playAudio(MediaCodec mediaCodec, byte[] g711_data) {


        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        audioInputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = inputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();

            audioInputBuffer.put(g711_data, 0, g711_data.length);
            mediaCodec.queueInputBuffer(audioInputBufferIndex, 0, g711_data.length, System.currentTimeMillis() / 1000, 0);

        }

        // 取出解码后的 PCM 数据写入 AudioTrack
        audioOutputBuffers = mediaCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        // dequeueOutputBuffer returns a negative code when nothing is ready or the format or
        // buffers changed, which ends this loop.
        while (audioOutputBufferIndex >= 0) {
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            mediaCodec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        }


    }

    /**
     * Working state of playAudio kept as fields rather than locals; every call overwrites it.
     */
    private ByteBuffer audioInputBuffer;
    private ByteBuffer audioOutputBuffer;
    private byte[] audioPcmData;
    private int audioInputBufferIndex;
    private int audioOutputBufferIndex;
    private ByteBuffer[] audioOutputBuffers;

    /**
     * Hands the talk-back audio address and channel to VoiceService, which opens the voice link.
     */
    private void openVoice(String address, int channel) {
        voiceService.start(channel, address);
    }

    /**
     * Click handler for the native controls wired in initViews and setWidthHeight; each case below
     * owns one control.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Enters calibration: flags ADAS video so size-2 packets are drawn, requests the
            // camera stream and the stored ADAS parameters, whose reply positions the lines, tells
            // the page and switches the panels to tab 4.
            case R.id.img_calibration:
                if (mVehicle == null) {
                    return;
                }
                isAdasVideo = true;
                dataService.realMediaReq(mUser, mVehicle, 2, 1, 0);
                dataService.getAdasParam(mVehicle, 2, mUser);
                showProgressDialog(getResources().getString(R.string.video_loading));
                mDWebView.callHandler("EnterAdasCalibration", new OnReturnValue<Boolean>() {
                    @Override
                    public void onValue(Boolean retValue) {
                    }
                });

                onHeaderViewToPlayView("4");
                break;

            // Tapping the surface toggles the control bar only while a stream is open, and each
            // tap restarts the 5 s auto-hide. closeVideo calls performClick after clearing isOpen,
            // so that call leaves the bar alone.
            case R.id.playback_sv:
                if (!isOpen) {
                    return;
                }
                mLayoutControl.setVisibility(mLayoutControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5 * 1000);
                break;
            case R.id.btn_next:
                mParameterSettingLayout.setVisibility(View.GONE);
                mAdjustLineLayout.setVisibility(View.VISIBLE);
                break;
            // The toggle only sets isPlay; in playback content() loops until isPlay is true, so
            // unticking it pauses decoding of playback frames.
            case R.id.toggle_fileback:
                // 如果是在播放中  则停止
                isPlay = ((ToggleButton) v).isChecked();
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5 * 1000);
                break;
            // Ticking starts all channels of the current page: it needs a vehicle and a non-empty
            // first channel, then after the checks requests each channel 250 ms apart inside the
            // UI runnable. Unticking closes every stream and resets the tiles. Either way the four
            // tiles' play state follows the toggle afterwards.
            case R.id.toggle_realtime_play:
                int totalHeight = mRealtimeViewPager.getHeight();

                ToggleButton tb = (ToggleButton) v;
                boolean isChecked = tb.isChecked();
                LogUtil.i("onCheckedChanged");
                if (isChecked) {

                    if (mVehicle == null) {
                        ToastUtil.showShort(R.string.select_vehicle);
                        tb.setChecked(false);
                        return;
                    }

                    if ("".equals(channelList[0]) || channelList.length <= 0) {
                        return;
                    }

                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showProgressDialog(getResources().getString(R.string.video_loading));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    mToggleRealtimePlay.setTag(null);

                                    int num = mRealtimeViewPager.getCurrentItem() == 0 ? 0 : mRealtimeViewPager.getCurrentItem() == 1 ? 4 : mRealtimeViewPager.getCurrentItem() == 2 ? 8 : -1;
                                    // 这里是请求双码流
                                    for (int i = 0; i < getPageChannelCount(); i++) {
                                        try {
                                            Thread.sleep(250);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (videoService.isPlay) {
                                            realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                                        }
                                        dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(channelList[num + i]), 0, 1);
                                    }
                                }
                            });
                        }
                    });

                } else {
                    if (!isChecked) {
                        closeVideo();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                realTimeVideoPagers[mPagerSelected].defultBackground();

                            }
                        });

                    }
                }

                for (int i = 0; i < 4; i++) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i, isChecked);
                }

                break;
            // 开启对讲
            case R.id.img_talk_back:
                // Same permission flow as onIntercom: request and return when the microphone is
                // not granted, otherwise open talk-back for the current vehicle.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, R.string.open_microphone, Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
                    return;
                }
                openTalkBack(mVehicle);
                break;

        }
    }

    /**
     * Closes the calibration stream on channel 2 with an empty session and clears the ADAS flag.
     * Both lines go back to offset 0, outside the arrow range, so the arrows do nothing until the
     * next parameter reply moves them.
     */
    @Override
    public void onExitAdasCalibration() {
        dataService.realMediaCtrl(mVehicle, 0, "", mUser, 1, 2);
        isAdasVideo = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mVerticalLine.setTranslationX(0);
                mHorizontalLine.setTranslationY(0);
                mParameterSettingLayout.setVisibility(View.VISIBLE);
                mAdjustLineLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Channels on the current page: fewer than 4 in total gives the total on any page; with 8 or
     * more, page 2 gets the remainder and pages 0 and 1 get 4; with 4 to 7, page 0 gets 4, page 1
     * the remainder and page 2 none. E.g. 6 channels give 4 then 2; 10 channels give 2 on page 2.
     */
    private int getPageChannelCount() {
        int num = channelList.length < 4 ? channelList.length : (channelList.length >= 8 ? (mRealtimeViewPager.getCurrentItem() == 2 ? channelList.length - 8 : 4) : (mRealtimeViewPager.getCurrentItem() == 0 ? 4 : (mRealtimeViewPager.getCurrentItem() == 1 ? channelList.length - 4 : 0)));
        return num;
    }


    /**
     * Builds the floating ball's view in code: a rounded tinted box with the talk logo and a time
     * label that the talk timer updates each second. Tapping it hides the ball and reopens the
     * talk dialog.
     */
    private void initFloatView() {
        int talk_gif = getResources().getColor(R.color.talk_gif);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(15);
        shape.setColor(talk_gif);
        shape.setBounds(15, 15, 15, 15);

        mLinearLayout = new LinearLayout(getApplicationContext());
        mLinearLayout.setBackgroundColor(getResources().getColor(R.color.talk_gif));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        // This drawable replaces the plain background colour set two lines above, giving the
        // rounded corners.
        mLinearLayout.setBackgroundDrawable(shape);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(100, 100);
        mLinearLayout.setLayoutParams(mainParams);


        ImageView iv = new ImageView(getApplicationContext());
        iv.setImageResource(R.mipmap.talk_logo);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(80, 80);
        mLinearLayout.addView(iv, ivParams);

        mTvShowTlakTime = new TextView(getApplicationContext());
        mTvShowTlakTime.setText("00:00");
        mTvShowTlakTime.setGravity(Gravity.CENTER);
        mTvShowTlakTime.setTextSize(12);
        mTvShowTlakTime.setTextColor(getResources().getColor(R.color.antique_white));

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(mTvShowTlakTime, tvParams);
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });
    }

    /**
     * Registers the floating window once at start-up; FloatWindow.get() elsewhere shows or hides
     * it when the talk dialog is minimised or restored, and onDestroy destroys it.
     */
    @SuppressLint("WrongConstant")
    private void showFloatView() {
        FloatWindow.with(getApplicationContext())
                .setView(mLinearLayout)
                .setWidth(130)                               //设置浮球宽高
                .setHeight(130)
                .setX(100)
                .setY(100)
                .setDesktopShow(true)                        //桌面显示
                .setFilter(false, MainActivity.class, GPSNaviActivity.class, AmapRouteActivity.class)
                .setMoveType(3, 50, 50)
                .setMoveStyle(500, new BounceInterpolator())
                .setViewStateListener(mViewStateListener)    //监听浮球状态
                .setPermissionListener(mPermissionListener)  //监听权限申请结果
                .build();
    }

    /**
     * @Description : 打开对讲，并发送请求对讲命令
     */
    public void openTalkBack(Vehicle vehicle) {
        // The argument replaces the current vehicle. Talk-back is refused for an offline vehicle,
        // the GPRS type or non-zero ACC; otherwise the ball is hidden and the dialog shown on the
        // UI thread.
        this.mVehicle = vehicle;
        if (mVehicle != null && mVehicle.terminalNo != null) {
            // 判断在线离线
            if (mVehicle.state != 1 && mVehicle.state != 2) {
                ToastUtil.showShort(R.string.device_offline);
                return;
            }

            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort(R.string.device_cant_talk);
                return;
            }
            if (mVehicle.ACC != 0) {
                ToastUtil.showShort(R.string.device_acc_offline);
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatWindow.get().hide();
                    showDialogTalkBack();
                }
            });

        } else {
            ToastUtil.showShort(R.string.select_vehicle);
        }
    }

    /**
     * An existing dialog is shown again, so minimising and restoring keeps the same call. The
     * first call sends the talk request and builds a full-screen dialog, starts recording if the
     * recorder reports not ready, and prepares a per-second timer task that onData schedules once
     * the talk is accepted.
     */
    private void showDialogTalkBack() {
        if (mDialogTalkBack != null) {
            mDialogTalkBack.show();
            return;
        }
        dataService.realTalkBack(mUser, mVehicle, 2);
        mDialogTalkBack = new Dialog(this, R.style.edit_AlertDialog_style);
        mDialogTalkBack.setContentView(R.layout.dialog_show_talk_back);
        ivToFloatView = mDialogTalkBack.findViewById(R.id.ivToFloatView);
        tvShowTalkTime = mDialogTalkBack.findViewById(R.id.tvShowTalkTime);
        btnStopTalk = mDialogTalkBack.findViewById(R.id.btnStopTalk);
        mTalkTimeStatus = mDialogTalkBack.findViewById(R.id.tvShowTalkStatus);
        tvShowTalkTime.setText(R.string.connecting);
        btnStopTalk.setText(R.string.hang_up);
        ivToFloatView.setOnClickListener(clickListener);
        btnStopTalk.setOnClickListener(clickListener);

        mGifView = mDialogTalkBack.findViewById(R.id.test_gif);
        Glide.with(this).load(R.drawable.talk_gif).into(mGifView);
        mDialogTalkBack.setCanceledOnTouchOutside(true);
        Window win = mDialogTalkBack.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        mDialogTalkBack.onWindowAttributesChanged(lp);
        mDialogTalkBack.show();
        mTalkTimeTimer = new Timer();
        // Recording starts only from the not-ready state, so reopening while a recording runs does
        // not create a second file.
        if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
            //创建录音文件
            String fileName = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
            audioRecorder.createDefaultAudio(fileName);
            //开始录音
            audioRecorder.startRecord();
        }

        // The counter lives in the task, and each dialog build creates a new task, so a fresh call
        // counts from zero; both labels are updated together on the UI thread.
        mTalkTimerTask = new TimerTask() {
            int seconds = 0;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        seconds++;
                        tvShowTalkTime.setText(CommonUtil.getStringTime(seconds));
                        mTvShowTlakTime.setText(CommonUtil.getStringTime2(seconds));
                    }
                });
            }
        };
    }

    /**
     * Hands the stream address and tile index to VideoService, which opens the video link for that
     * tile.
     */
    private void openVideo(String address, int channel) {
        videoService.start(channel, address);
    }

    /**
     * Opens one tile on demand. If video is already playing the tile is only marked playing.
     * Otherwise page offset plus tile index selects the channel, e.g. page 1 tile 2 requests
     * channelList[6]; a tile at or past the list length, or page 2 with fewer than 8 channels,
     * shows a no-video toast.
     */
    public void openVideo(final int channel) {

        if (mVehicle == null) {
            ToastUtil.showShort(R.string.select_vehicle);
            return;
        }
        if (dataService.isRegist) {
            dataService.register(mUser);
        }


        if (videoService.isPlay) {
            mToggleRealtimePlay.setChecked(true);
            realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
            return;
        }

        // Page index 0, 1 or 2 maps to offset 0, 4 or 8; it stays -1 for any other page.
        int i = -1;
        if (mRealtimeViewPager.getCurrentItem() == 0) {
            i = 0;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            i = 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
            i = 8;
        }


        // 如果当前是第三个ViewPager且 通道号小于8(如果数量小于8说明没有对应视频号)
        if ((i == 8 && channelList.length < 8) || channel >= channelList.length) {
            ToastUtil.showShort(R.string.channel_not_video);
            return;
        }

        // 判断状态
        final int finalI = i;
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(getResources().getString(R.string.video_loading));
                mToggleRealtimePlay.setChecked(true);
                realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);

                dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(channelList[finalI + channel]), 0, 1);

            }
        });

    }

    /**
     * Gate for stream requests: with no vehicle it returns silently, and the GPRS type or an
     * offline state return with a toast. Non-zero ACC sends command 7 for the vehicle through the
     * page's CommandDown handler and toasts, but the request still goes on. The action then runs
     * at once on Wi-Fi or after earlier consent, else after the mobile-data prompt is confirmed.
     */
    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener) {
        // 如果没有车辆信息   则所有功能无法使用

        if (mVehicle == null) {
            return;
        }

        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort(R.string.cannot_play_video);
            return;
        }


        // 判断在线离线
        if (mVehicle.state != 1 && mVehicle.state != 2) {
            ToastUtil.showShort(R.string.device_offline);
            return;
        }
        // The command parameters are the vehicle id, terminal number, cmd 7 and an empty message,
        // passed to the page as a one-element JSON array.
        if (mVehicle.ACC != 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("vehicleId", "" + mVehicle.vid);
            params.put("terminalNo", mVehicle.terminalNo);
            params.put("cmd", "7");
            params.put("commandMsg", "");
            Log.i("dfdf", "checkVehicleStateAndIsWifi: " + new JSONObject[]{new JSONObject(params)});


            mDWebView.callHandler("CommandDown", new JSONObject[]{new JSONObject(params)}, new OnReturnValue<Object>() {
                @Override
                public void onValue(Object retValue) {

                }
            });

            ToastUtil.showShort(R.string.acc_close_play);
        }


        // 判断网络流量
        if (isWifiPay) {
            // A null dialog and which 1 are passed when no prompt was shown; every action given to
            // this method ignores both arguments.
            onClickListener.onClick(null, 1);
        } else if (!WifiSupport.isWifi(getApplicationContext())) {
            showAlert(R.string.mobile_traffic_watching, R.string.continue_playing, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    isWifiPay = true;
                    onClickListener.onClick(dialog, which);
                }
            }, null);
        } else {
            onClickListener.onClick(null, 1);
        }
    }


    /**
     * 取消加载动画
     */
    public void cancelProgressDialog() {
        // Does nothing when the dialog was never built or is not showing, and exceptions from
        // dismiss are only logged. A queued TIMEOUT stays queued, but it acts only while the
        // dialog shows.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 显示加载动画
     */
    public void showProgressDialog(String message) {
        // One dialog is built lazily and reused. If it is already showing, the call returns
        // without changing the message or restarting the timeout; otherwise the spinner and
        // message are set and the dialog shown.
        if (progressDialog == null)
            progressDialog = new Dialog(this, R.style.progress_dialog);
        if (progressDialog.isShowing()) return;

        progressDialog.setContentView(R.layout.dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView imgView = progressDialog.findViewById(R.id.id_iv_loading);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        imgView.setVisibility(View.VISIBLE);
        imgView.setAnimation(animation);
        imgView.animate();
        TextView textView = progressDialog.findViewById(R.id.id_tv_loadingmsg);
        textView.setText(message);
        progressDialog.show();

        // Re-arms the 30 s load timeout each time the dialog is newly shown; the TIMEOUT case in
        // handleMessage acts only if the dialog is still up then.
        handler.removeMessages(TIMEOUT);
        handler.sendEmptyMessageDelayed(TIMEOUT, 30 * 1000);
    }


    /**
     * Acts only while video is playing: closes it, resets the visible surface or tiles, sends a
     * close for every session slot and unbinds the three services once. With no video playing, the
     * services stay bound through onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // 返回加载图片
        if (videoService != null && videoService.isPlay) {
            closeVideo();
            if (mFooterSelected == 3) {
                realTimeVideoPagers[0].defultBackground();
            } else if (mFooterSelected == 2) {
                mPlayBackSv.setTag(null);
                mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);
            }

            if (mVehicle != null) {
                for (int i = 0; i < session.length; i++) {
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
                }
            }
            // 关闭服务
            if (!isUnbind) {
                // isUnbind keeps onDestroy from unbinding a second time; unbindService throws
                // IllegalArgumentException for a connection that is no longer bound.
                unbindService(dataConnection);
                unbindService(videoConnection);
                unbindService(voiceConnection);
                isUnbind = true;
            }
        }
    }

    /**
     * Tears down whatever stream is open: closes the video socket, drops queued frame messages and
     * clears isPlay on the service, then sends a close for each session slot of the current page.
     * Slots are nulled, tile ids cleared and isOpen reset, and the toggle is unticked and its tag
     * cleared so the next first frame dismisses the loading dialog again.
     */
    private void closeVideo() {
        int num = mRealtimeViewPager.getCurrentItem() == 0 ? 0 : mRealtimeViewPager.getCurrentItem() == 1 ? 4 : mRealtimeViewPager.getCurrentItem() == 2 ? 8 : -1;
        if (videoService != null) {
            videoService.closeSocket();
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
            videoService.isPlay = false;
        }

        for (int i = 0; i < getPageChannelCount(); i++) {
            if (!TextUtils.isEmpty(session[i])) {
                // 关闭
                if (mFooterSelected == 2 && mListFile != null) {
                    dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                } else {
                    // 关闭视频服务要判断是那次服务
                    // 也就是判断当前页面是那个
                    if (mFooterSelected == 3) {
                        // Real-time tab: the channel is recovered from the page offset, e.g. page
                        // 1 tile 2 closes channelList[6]; playback with a file sends the
                        // recorded-file control 2 instead, and other tabs send both kinds with
                        // chnnel[i].
                        dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, Integer.parseInt(channelList[num + i]));
                    } else {
                        if (mListFile != null) {
                            dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                        }
                        dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
                    }

                }
                // Nulling the slot makes later loops skip it, so each session is closed once.
                session[i] = null;
            }
        }
        openedVideo = new String[]{"", "", "", ""};
        isOpen = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToggleRealtimePlay.setChecked(false);
                // Runs on the UI thread after isOpen was cleared above, so the surface click
                // reaches onClick and returns without toggling the control bar.
                mPlayBackSv.performClick();
            }
        });
        mToggleRealtimePlay.setTag(null);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Switches real-time pages: updates the arrow labels, then, with a vehicle, closes the socket
     * and each session of the previous page using channel numbers offset + i + 1, marks the new
     * page's tiles as playing and requests each channel of the new page 250 ms apart.
     * mPagerSelected changes only at the end.
     */
    @Override
    public void onPageSelected(int position) {
        int pageOffset = -1;
        int num = -1;
        if (position == 0) {
            pageOffset = 0;
            leftTv.setVisibility(View.GONE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("2131165250>");
        } else if (position == 1) {
            pageOffset = 4;
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("2131165257>");
            leftTv.setText("<2131165259");
        } else if (position == 2) {
            pageOffset = 8;
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.GONE);
            leftTv.setText("<2131165250");
        }
        if (mVehicle == null) {
            ToastUtil.showShort(R.string.select_vehicle);
            return;
        }

        videoService.handler[0].removeCallbacksAndMessages(null);

        videoService.closeSocket();

        mToggleRealtimePlay.setTag(null);

        if (mPagerSelected == 0) {
            num = 0;
        } else if (mPagerSelected == 1) {
            num = 4;
        } else if (mPagerSelected == 2) {
            num = 8;
        }
        realTimeVideoPagers[mPagerSelected].defultBackground();
        for (int i = 0; i < 4; i++) {
            // num is the offset of the page being left, so i + 1 gives channels 1-4, 5-8 or 9-12
            // for the previous page's four tiles.
            dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, num + i + 1);
            realTimeVideoPagers[position].controlPlay(i, true);
        }
        session = new String[]{null, null, null, null};
        // 这里是请求双码流
        for (int i = 0; i < getPageChannelCount(); i++) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // During this loop mPagerSelected still names the previous page, so the play marks
            // here go to that pager.
            if (videoService.isPlay) {
                realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
            }
            dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(channelList[pageOffset + i]), 0, 1);

        }

        showProgressDialog(getResources().getString(R.string.video_loading));
        // Only now does the new page become current for onVideo drawing and later closes.
        mPagerSelected = position;


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Sends a close for every session slot when a vehicle is set, stops the heartbeat chain,
     * unbinds the services unless onStop already did and destroys the floating window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVehicle != null) {
            for (int i = 0; i < session.length; i++) {
                dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
            }
        }
        handler.removeMessages(HEARTBEAT);
        if (!isUnbind) {
            unbindService(dataConnection);
            unbindService(videoConnection);
            unbindService(voiceConnection);
        }
        FloatWindow.get().hide();
        FloatWindow.destroy();
    }


    /**
     * Each recorded chunk goes straight to VoiceService for the current vehicle; size and
     * frameLength are ignored.
     */
    @Override
    public void onRecording(byte[] data, int size, int frameLength) {
        voiceService.sendVoiceMsg(data, mVehicle);
    }

    @Override
    public void finishRecord() {
    }

    @Override
    public void onScreen(boolean isFull, int position) {
    }

    /**
     * Plays one recorded file: stops any current stream, then after the checks requests the file,
     * ticks the play toggle and sets the seek bar range to the file length in seconds. mListFile
     * is set here, and onVideo and controlBackVideo read it afterwards.
     */
    public void requestBackFile(final BackFile.ListFile listFile) {

        if (videoService.isPlay) {
            closeVideo();
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);

        }

        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataService.videoFile(listFile, mVehicle, mUser);
                mToggleBackVideoPlay.setChecked(true);

                // Each time is truncated to whole seconds before subtracting; e.g. begin 0 ms and
                // end 125,000 ms give max 125 and the end label 02:05.
                int time = (int) (listFile.endtime / 1000 - listFile.begintime / 1000);
                int min = time / 60;
                int second = time % 60;

                String minStr = min < 10 ? "0" + min : min + "";
                String secStr = second < 10 ? "0" + second : second + "";

                String format = minStr + ":" + secStr;
                mEndTimeTv.setText(format);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(time);
                mListFile = listFile;
                showProgressDialog(getResources().getString(R.string.video_loading));
            }
        });


    }

    /**
     * Queues one H.264 unit, waiting up to 10 ms (10000 µs) for a free input buffer and dropping
     * the unit if none frees, then releases every ready output buffer with render true so frames
     * show on the configured surface.
     */
    public static void playVideo(MediaCodec mediaCodec, byte[] h264_data) {
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();

        // A negative index means no input buffer freed within the wait, so the data is skipped.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(h264_data, 0, h264_data.length);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, h264_data.length, System.currentTimeMillis() / 1000, 0);

        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        // Drains all output buffers ready now; a negative return, including format or
        // buffer-change codes, ends the loop.
        while (outputBufferIndex >= 0) {
            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

        }

    }

    /**
     * Synchronized, so packets are decoded one at a time. On the playback tab it loops until
     * isPlay is true, holding the lock while it waits. Channel 0 is video; channels 1 to 3 are
     * A-law, G.726 and ADPCM audio, each played only when isH264 is true.
     */
    public synchronized void content(int channel, int size, int type, final byte[] content, final boolean isH264) {
        // 如果回放时没有握手成功则一直死等,
        while (!isPlay && mFooterSelected == 2) {
            Log.i("onPause", "onPause");
        }
        // Unlisted channels fall out of the switch without playing anything.
        switch (channel) {
            case 0:
                if (mPlayBackSv.getTag() == null) {
                    setWidthHeight(mPlayBackSv, 20);
                }

                try {
                    // The 58 ms pause before each video frame paces playback to about 17 frames
                    // per second (1000 / 58 ≈ 17.2).
                    Thread.sleep(58);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                playVideo(mMediaCodec, content);
                break;
            case 1:
                if (isH264)
                    playAudio(mMcVoice, content);
                break;
            case 2:
            case 3:

                if (!isH264)
                    break;

                int outsize = 1280;
                byte[] output = new byte[outsize];
                if (channel == 2) {
                    outsize = G726_32k.decoder(mBitstream_state_s, output, content, 0, content.length);
                } else if (channel == 3) {
                    outsize = Adpcm.decoder(content, 0, content.length, output);
                } else {
                    return;
                }

                audioTrack.write(output, 0, outsize);

                break;
        }

    }


    /**
     * Maps a resolution code to a video aspect, resizes the surface, dismisses the loading dialog
     * and removes the placeholder background two seconds later. Unmatched codes keep width and
     * height 1, an aspect of 1.
     */
    private void setWidthHeight(final SurfaceView sv, int type) {

        LogUtil.i("type:" + type);

        double finalVideoWidth = 1;
        double finalVideoHeight = 1;
        switch (type) {

            case 6:
                finalVideoWidth = 192;
                finalVideoHeight = 108;
                break;
            case 0:
            case 1:
                finalVideoWidth = 176;
                finalVideoHeight = 120;
                break;
            case 2:
                finalVideoHeight = 120;
                finalVideoWidth = 352;
                break;
            case 3:
                finalVideoHeight = 240;
                finalVideoWidth = 352;
                break;
            case 4:
            case 5:
                finalVideoHeight = 120;
                finalVideoWidth = 213.3;
                break;


            case 18:
                finalVideoHeight = 240;
                finalVideoWidth = 320;
                break;
            case 19:
                finalVideoHeight = 160;
                finalVideoWidth = 240;
                break;
            case 20:
                finalVideoHeight = 240;
                finalVideoWidth = 352;
                break;
            default:
                break;
        }
        final double finalVideoHeight1 = finalVideoHeight;
        final double finalVideoWidth1 = finalVideoWidth;
        new Thread() {
            //开启线程
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = sv.getLayoutParams();
                        // Code 20, the one content passes, is 352x240: full width minus 5 px and
                        // height width*240/352, e.g. 1080 wide gives 1075 by 736. Code 21 shrinks
                        // the surface to 1x1 and other codes use half the width.
                        if (type == 20) {
                            params.width = CommonUtil.getScreenWidth(MainActivity.this) - 5;
                            params.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) * (finalVideoHeight1 / finalVideoWidth1));
                        } else if (type == 21) {
                            params.width = 1;
                            params.height = 1;
                        } else {
                            params.width = CommonUtil.getScreenWidth(MainActivity.this) / 2 - 5;
                            params.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) / 2 * (finalVideoHeight1 / finalVideoWidth1));
                        }
                        cancelProgressDialog();
                        sv.setLayoutParams(params);
                        sv.setVisibility(View.VISIBLE);
                        mLayoutControl.setOnClickListener(MainActivity.this);
                    }
                });
                try {

                    // The placeholder is removed two seconds after the resize, on a separate
                    // thread so the UI thread is not held during the wait.
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sv.setBackground(null);
                    }
                });
            }

        }.start();

        // The tag is set right away, before the UI work runs, so the following frames in content()
        // do not start another resize.
        sv.setTag(false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Dragging stops the stream; removeCallbacksAndMessages(null) then clears every queued message
     * of this handler, HEARTBEAT and TIMEOUT included.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (videoService.isPlay) {
            closeVideo();
            handler.removeCallbacksAndMessages(null);
        }
        handler.removeMessages(CONTROL_HINT);
    }

    /**
     * Requests the file from the dragged position, stores that position in prePos so onVideo
     * offsets the clock, shows loading and resets the surface so the next frame resizes it.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        controlBackVideo(seekBar.getProgress());
        prePos = seekBar.getProgress();
        showProgressDialog(getResources().getString(R.string.video_loading));

        // 拖动文件至控制消失时间延迟
        handler.removeMessages(CONTROL_HINT);
        handler.sendEmptyMessageDelayed(CONTROL_HINT, 5 * 1000);

        mPlayBackSv.setTag(null);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_300);

    }


    // 拖拽视频
    private void controlBackVideo(int progress) {
        // Seeks by requesting a copy of the current file, so mListFile keeps its original begin
        // time, which onVideo still uses as the clock base.
        BackFile.ListFile cloneFile = (BackFile.ListFile) mListFile.clone();
        if (cloneFile == null) {
            return;
        }
        // progress is in seconds, so it is multiplied by 1000 to match begintime in milliseconds;
        // e.g. progress 30 adds 30,000 ms.
        cloneFile.begintime = cloneFile.begintime + progress * 1000;
        dataService.videoFile(cloneFile, mVehicle, mUser);
        mToggleBackVideoPlay.setChecked(true);
    }

    /**
     * Back is forwarded to the page's PageGoBack handler; only when it answers true does the
     * two-press exit apply, e.g. presses 1.5 s apart finish the activity, 3 s apart only show the
     * hint again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mDWebView.callHandler("PageGoBack", new OnReturnValue<Boolean>() {
                @Override
                public void onValue(Boolean retValue) {
                    if (retValue) {
                        if ((System.currentTimeMillis() - exitTime) > 2000) {
                            ToastUtil.showShort(R.string.exit_program);
                            exitTime = System.currentTimeMillis();
                        } else {
                            finish();
                        }
                    }
                }
            });
        }
        return false;
    }

    /**
     * Cancels any page load that reports an SSL error instead of proceeding with it.
     */
    private class mWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }


    /**
     * @Description : 检查更新版本信息
     */
    private void checkUpdate() {
        // Asks the update endpoint on port 8411 of IContants.ADDRESS for version data. The reply
        // is cut at the first "</address>", its first 8 characters are dropped and the rest split
        // on commas, giving the version in field 1 and the download URL in field 2.
        TrackingRequest.sendRecordRequest(this, "http://" + IContants.ADDRESS + ":8411/", "", null, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(final String xmlStr) {
                // 获取更新的最新版本信息
                String address = xmlStr.split("</address>")[0];
                address = address.substring(8);
                String[] pro = address.split(",");
                // Versions are compared as numbers with the dots removed, e.g. 1.2.3 becomes 123,
                // so a server version 1.2.4 (124) triggers the prompt; Long.valueOf throws on
                // anything left that is not a digit.
                String newVersion = pro[1].replace(".", "").trim();
                long newVersionValue = Long.valueOf(newVersion);
                final String downloadUrl = pro[2];
                String curVersionName = CommonUtil.getCurrentVersionName(MainActivity.this);
                long curVersionValue = Long.valueOf(curVersionName.replace(".", "").trim());

                if (curVersionValue < newVersionValue) {
                    showPopupWindow(R.string.warm_prompt, R.string.new_version, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                            intent.putExtra("downloadUrl", downloadUrl);
                            // The name passed is the URL's last segment including its leading
                            // slash, e.g. "/app.apk" for a URL ending in /app.apk.
                            intent.putExtra("apkName", downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                            DownloadReceiver receiver = new DownloadReceiver(new Handler());
                            intent.putExtra("receiver", receiver);
                            startService(intent);
                            mPwCommonDialog.dismiss();
                            // Restores full window opacity, undoing the 0.2 dimming that
                            // showPopupWindow applied.
                            WindowManager.LayoutParams lp = MainActivity.this.getWindow().getAttributes();
                            lp.alpha = 1.0f;
                            MainActivity.this.getWindow().setAttributes(lp);
                            mPwCommonDialog.dismiss();
                            ToastUtil.showShort(R.string.background_download);
                        }
                    });
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String error) {
                System.out.println(error);
            }
        });
    }

    /**
     * Shows a centred confirm and cancel popup at 90% of the screen width and dims the activity
     * window; cancel restores the opacity itself, and a confirm listener must restore it too.
     */
    private void showPopupWindow(int title, int content, View.OnClickListener listener) {
        views = View.inflate(this, R.layout.dialog_common, null);
        mPwCommonDialog = new PopupWindow(views, (int) (CommonUtil.getScreenWidth(this) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        mTvTitle = views.findViewById(R.id.dialog_common_title_tv);
        mTvContent = views.findViewById(R.id.dialog_common_content_tv);
        mTvCancle = views.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure = views.findViewById(R.id.dialog_common_certain_tv);
        mPwCommonDialog.setOutsideTouchable(false);

        mPwCommonDialog.setFocusable(false);
        mPwCommonDialog.setContentView(views);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Lowers the whole activity window's alpha to 0.2 while the popup is open.
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);

        mPwCommonDialog.showAtLocation(views, Gravity.CENTER, 0, 0);


        mTvTitle.setText(getResources().getText(title));
        mTvContent.setText(getResources().getText(content));
        mTvSure.setText(getResources().getText(R.string.confirm));
        mTvCancle.setText(getResources().getText(R.string.cancel));
        mTvSure.setOnClickListener(listener);
        mTvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPwCommonDialog.dismiss();
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Downloads the file named apkName through CommonUtil and, on success, turns the confirm
     * button into an install button that launches the package installer for that file.
     */
    private void downloadApk(String downloadUrl) {
        CommonUtil.DownLoadFile(downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                mTvSure.setEnabled(true);
                mTvSure.setText(R.string.install);
                mTvSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //通过Intent安装APK文件
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File apkFile = new File(IContants.FILE_PATH + "/" + apkName);

                        if (!apkFile.exists()) return;

                        // From Android 7 the file is shared through a FileProvider content URI
                        // with read permission; from Android 8 the app must also be allowed to
                        // install packages, otherwise the user is sent to that settings page and
                        // the install stops here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.galravio.bysk_xingyusk.fileProvider", apkFile);
                            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                boolean b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getPackageManager().canRequestPackageInstalls() : true;
                                if (!b) {
                                    ToastUtil.showShort(R.string.allow_install);
                                    startInstallPermissionSettingActivity();
                                    return;
                                }
                            }
                        } else {
                            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        // Deletes the IContants.FILE_PATH folder with its contents, then starts
                        // the install intent.
                        File folder = new File(IContants.FILE_PATH);
                        if (folder.exists()) {
                            CommonUtil.deleteDirWihtFile(folder);
                        }
                        startActivity(intent);
                    }
                });
            }

            // Progress is current / total * 100 * 1000 rounded, and v / 1000 recovers the whole
            // percentage; e.g. 512 of 1024 bytes gives 50000, then 50.
            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                //设置提示
                int v = Math.round((float) current / total * 100 * 1000);
                mTvContent.setText(v / 1000 + 2131165247 + "%");
            }

            // On failure the button is re-enabled and relabelled retry, and the content text shows
            // the download failure.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                mTvSure.setEnabled(true);
                mTvContent.setText(R.string.download_fail);
                mTvSure.setText(R.string.retry);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                mTvSure.setEnabled(true);
            }

            @Override
            public void onFinished() {
                mTvSure.setEnabled(true);
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * @Description : SDK版本8.X   安装未知应用跳转
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Opens the system page where the user allows a package to install unknown apps; the
        // package name here is fixed, so it must match the installed package for the page to
        // target this app.
        Uri packageURI = Uri.parse("package:" + "com.galravio.bysk_xingyusk");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
