package com.galravio.bysk.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.galravio.bysk.MainActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.service.VoiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import wendu.dsbridge.DWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * 在 Robolectric 中扮演 Android 系统的部分（启动器与测试共用）：授予权限（含悬浮窗）、绑定服务、网络类型、GPS 定位、麦克风、
 * 放得下一整帧的 H.264 解码缓冲、创建/销毁可见 SurfaceView 的 surface、运行被 startService 启动的服务，并让主线程随真实时间前进。
 */
public final class AppHost {

    /** 已绑定的服务实例，按类查找 */
    public static final Map<Class<?>, Service> SERVICES = new HashMap<>();
    /**
     * SurfaceViews that have received surfaceCreated and no surfaceDestroyed since; syncSurfaces
     * compares each view's visibility with its membership here, so callbacks fire only on a
     * change.
     */
    private static final Set<SurfaceView> CREATED = new HashSet<>();
    /** 每个线程送进 H.264 解码器的画面数 */
    public static final Map<Thread, Integer> PICTURES = new ConcurrentHashMap<>();

    private AppHost() {
    }

    /**
     * The Application Robolectric created for the running test; every helper reaches system
     * services through it.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * 启动前：授予清单申请的权限（含安装未知应用）、注册三个服务的 binder、Wi-Fi 网络，以及设备的 H.264 解码器：
     * 它像设备上的一样收得下一整帧（Robolectric 默认的输入缓冲只有 512 字节），数着每个线程送进的画面；
     * 还有设备的 G.711 A-law 解码器（Robolectric 默认原样输出）
     */
    public static void prepare() throws Exception {
        // Clearing the static maps lets prepare() run again for a fresh session without stale
        // services, surfaces or counts.
        SERVICES.clear();
        CREATED.clear();
        PICTURES.clear();
        // Input and output buffers are 1 << 18 = 262144 bytes each; the callback copies the input
        // unchanged and counts one picture per call for the current thread.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> {
            int n = PICTURES.merge(Thread.currentThread(), 1, Integer::sum);
            // Logs on the 1st, 76th, 151st picture and so on, one line per 75 pictures.
            if (n % 75 == 1) {
                Log.i("MediaCodec", "video/avc: " + n + " pictures decoded (" + Thread.currentThread().getName() + ")");
            }
            out.put(in);
        }));
        // 设备的 G.711 A-law 解码器：每个 A-law 字节解成一个 16 位小端 PCM 采样
        ShadowMediaCodec.addDecoder("audio/g711-alaw", new ShadowMediaCodec.CodecConfig(1 << 10, 1 << 11, (in, out) -> {
            out.order(ByteOrder.LITTLE_ENDIAN);
            while (in.hasRemaining()) {
                // The byte is XORed with 0x55, then bits 4-6 give the segment and the low four
                // bits the mantissa, shifted up with 8 added; e.g. input 0xD5 gives a = 0x80, seg
                // 0, pcm 8.
                int a = (in.get() ^ 0x55) & 0xFF, seg = (a >> 4) & 7, pcm = (a & 0x0F) << 4 | 8;
                // Segments above 0 add the leading bit 0x100 and scale by 2^(seg-1); e.g. a = 0x35
                // has seg 3 and pcm 0x58, giving 0x158 << 2 = 1376.
                pcm = seg == 0 ? pcm : (pcm | 0x100) << (seg - 1);
                // Bit 7 set gives a positive sample, so 0xD5 decodes to +8 and 0x55 (a = 0) to -8.
                out.putShort((short) ((a & 0x80) != 0 ? pcm : -pcm));
            }
        }));
        // Grants every permission the manifest requests, read back through PackageManager, so
        // runtime permission checks in the app pass.
        shadowOf(app()).grantPermissions(app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // 用户也允许了它安装未知来源的应用（REQUEST_INSTALL_PACKAGES）
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // SYSTEM_ALERT_WINDOW 由用户在设置中允许：悬浮窗可以显示
        ShadowSettings.setCanDrawOverlays(true);
        // Replaces the default AudioRecord source with the paced sine-wave source.
        microphone();
        // Each bind creates the service and registers its binder; see bind.
        bind(DataService.class);
        bind(VideoService.class);
        bind(VoiceService.class);
        // Starts on Wi-Fi; network() can switch to mobile later.
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * The unchecked cast holds because bind stores each instance under its own class; a class that
     * was never bound gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        return (T) SERVICES.get(cls);
    }

    /**
     * setupService creates the service, then its onBind(null) binder is registered so a
     * bindService with an Intent naming cls connects to this same instance, which SERVICES also
     * keeps for direct access.
     */
    private static void bind(Class<? extends Service> cls) {
        Service service = Robolectric.setupService(cls);
        SERVICES.put(cls, service);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls),
                new ComponentName(app(), cls), service.onBind(null));
    }

    /** 当前网络：ConnectivityManager.TYPE_WIFI 或 TYPE_MOBILE */
    public static void network(int type) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Replaces the active NetworkInfo with a connected, available one of the given type and
        // subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** 设备 GPS 给出一次定位 */
    public static void gpsFix(double lat, double lon) {
        LocationManager lm = app().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // Stamped with the current wall-clock and boot-relative time, so the fix is current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The GPS provider is enabled first, then the fix is delivered through the shadow.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
    }

    /** 主线程与真实时间一同前进 millis 毫秒，期间维护 surface、运行被启动的服务 */
    public static void idle(Activity activity, long millis) {
        // A condition that is never true makes waitFor run until the time is up.
        waitFor(activity, millis, () -> false);
    }

    /** 让主线程前进直到条件成立或超时，返回条件是否成立 */
    public static boolean waitFor(Activity activity, long timeoutMillis, BooleanSupplier condition) {
        // Each pass advances the looper 20 ms and sleeps 20 ms, so emulated and real time move
        // together; the condition is checked after one pass even when timeoutMillis is 0.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Order matters: the looper runs first, surfaces then follow any visibility change it
            // made, services it started run next, and only then is the condition checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            syncSurfaces(activity.getWindow().getDecorView());
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }

    /** 可见的 SurfaceView 得到 surface，不可见的失去它，如同系统所做 */
    public static void syncSurfaces(View view) {
        // Recurses depth-first through ViewGroups; a SurfaceView is treated as a leaf.
        if (view instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) view;
            boolean shown = sv.isShown();
            // Acts only when visibility differs from the recorded state, so repeated passes fire
            // no duplicate callbacks.
            if (shown != CREATED.contains(sv)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
                // Iterates over a copy so a callback may add or remove callbacks on the holder
                // during dispatch.
                for (SurfaceHolder.Callback callback : new HashSet<>(holder.getCallbacks())) {
                    if (shown) {
                        callback.surfaceCreated(holder);
                        // surfaceChanged follows surfaceCreated with RGBA_8888 and the view's
                        // current size.
                        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, sv.getWidth(), sv.getHeight());
                    } else {
                        callback.surfaceDestroyed(holder);
                    }
                }
                // Recorded after the callbacks, matching what they were told.
                if (shown) {
                    CREATED.add(sv);
                } else {
                    CREATED.remove(sv);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                syncSurfaces(group.getChildAt(i));
            }
        }
    }

    /** 运行被 startService 启动的服务（如 DownloadService） */
    private static void runStartedServices() {
        Intent intent;
        // Drains every intent passed to startService; each becomes a new service instance that is
        // created and given one start command with flags 0 and startId 1.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // An intent naming a class that cannot be loaded stops the run.
                throw new IllegalStateException(e);
            }
        }
    }

    /** 从启动器 intent 启动 MainActivity，并让它跑过启动 */
    public static MainActivity startMain() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible; the 500 ms idle
        // lets posted startup work run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(activity, 500);
        return activity;
    }

    /**
     * 像页面脚本那样调用桥：调用在 WebView 的桥线程上到达，主线程照常运转；返回页面收到的 JSON 结果，
     * 方法抛出的异常照样抛出
     */
    public static String call(Activity activity, String method, String argJson) {
        DWebView page = (DWebView) activity.findViewById(R.id.webview);
        AtomicReference<Object> result = new AtomicReference<>();
        // page.call runs on its own JavaBridge thread while this thread keeps pumping the main
        // looper, so a bridge method that posts to the main thread and waits can complete.
        Thread bridge = new Thread(() -> {
            try {
                result.set(page.call(method, argJson));
            } catch (RuntimeException e) {
                // Runtime exceptions are carried back through result and rethrown on the caller's
                // thread.
                result.set(e);
            }
        }, "JavaBridge");
        bridge.start();
        // Waits up to 10 s for the bridge thread to end; if it is still running, result is still
        // empty and null is returned.
        waitFor(activity, 10000, () -> !bridge.isAlive());
        // The extra 300 ms lets asynchronous replies posted by the method reach the page.
        idle(activity, 300);
        if (result.get() instanceof RuntimeException) {
            throw (RuntimeException) result.get();
        }
        return (String) result.get();
    }

    /** 用户能点到的视图：按 id 名在各窗口（活动、对话框）中找显示着的，后打开的窗口优先 */
    public static View view(Activity activity, String idName) {
        // The id is resolved from its name at runtime, so scripts can use layout id names.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // Windows are scanned from the last added, so a shown view in a dialog or popup wins over
        // one with the same id beneath it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view shown with id " + idName);
    }

    /** 麦克风：按实时节奏给出 8 kHz 16 位的 400 Hz 正弦（默认的 AudioRecord 替身不等待，录音线程会空转） */
    public static ShadowAudioRecord.AudioRecordSource microphone() {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index, kept across reads so the sine continues without a phase jump
            // between buffers.
            private long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // size bytes are size/2 samples, and at 8000 samples per second that takes
                    // size/16 ms; e.g. 640 bytes sleep 40 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                ByteBuffer pcm = ByteBuffer.wrap(buffer, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < size / 2; i++) {
                    // Amplitude 8000 of 32767; 400 Hz at 8 kHz repeats every 20 samples.
                    pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 400 * sample++ / 8000)));
                }
                // Reports the whole request as read; only an interrupt returns 0.
                return size;
            }
        };
        ShadowAudioRecord.setSource(source);
        return source;
    }

    /** 把窗口画成 PNG */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // createBitmap needs a laid-out decor view with nonzero width and height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare file name a parent, so missing directories can be created.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
