/*
 * Runs one scripted session as a JUnit test: prepares AppHost, starts MainActivity, gives a GPS
 * fix, then replays each line of the calls file, pumping the looper after every step and printing
 * what reached the page and any toast. When the lines are done it idles out the rest of
 * launch.seconds, lists activities the app started and saves a screenshot. The system properties
 * launch.seconds, launch.calls and launch.screenshot set the duration and paths, each with a
 * default.
 */
package com.galravio.bysk.launcher;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.galravio.bysk.MainActivity;
import com.galravio.bysk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动器：在 Robolectric 中运行 MainActivity。它只扮演 Android（AppHost）与 H5 页面的部分：
 * 从 launch.calls 文件逐行读取页面的桥调用（"方法名 JSON参数"），像页面脚本那样在桥线程上交给 DWebView；
 * 另有 "wait 秒数"、"click 视图id名"（用户点击原生控件，也在对话框与弹出窗口里找）、"item 序号"（点窗口里列表的一项，
 * 如回放文件）与 "back true|false"（返回键，页面的 PageGoBack 按参数作答）；每行之后打印其间交给页面的脚本与吐司。
 * 运行 launch.seconds 秒，打印应用日志，最后把窗口截图存为 launch.screenshot（PNG）。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // App logs go to stdout, interleaved with the launcher lines.
        ShadowLog.stream = System.out;
        // The deadline is taken before setup, so startup and all call lines count toward
        // launch.seconds (default 20).
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 20);
        AppHost.prepare();
        MainActivity activity = AppHost.startMain();
        AppHost.gpsFix(22.543, 114.058);

        String script = null;
        // When the calls file is missing, no lines run, only the idle period.
        File calls = new File(System.getProperty("launch.calls", "launcher/calls.txt"));
        for (String line : calls.exists() ? Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)
                : Collections.<String>emptyList()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first whitespace run into command and argument; a missing argument
            // becomes the string null, so bridge methods receive JSON null.
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "null";
            System.out.println("launcher> " + line);
            if ("wait".equals(parts[0])) {
                // Fractional seconds are allowed: wait 1.5 idles 1500 ms.
                AppHost.idle(activity, (long) (Double.parseDouble(arg) * 1000));
            } else if ("click".equals(parts[0])) {
                AppHost.view(activity, arg).performClick();
                AppHost.idle(activity, 300);
            } else if ("item".equals(parts[0])) {
                ListView list = shownList(activity.getWindow().getDecorView());
                int position = Integer.parseInt(arg);
                // The position is also passed as the row id.
                list.performItemClick(list, position, position);
                AppHost.idle(activity, 300);
            } else if ("back".equals(parts[0])) {
                // Robolectric 的 WebView 不运行页面脚本：按 "back true|false" 的参数替页面回答 PageGoBack
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // The short idle lets the activity issue its script before the stored callback is
                // answered with the argument wrapped as a JSON array, e.g. [true].
                AppHost.idle(activity, 100);
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascriptCallback()
                        .onReceiveValue("[" + arg + "]");
                AppHost.idle(activity, 300);
                // Shows whether the answer made the activity finish.
                System.out.println("launcher> finishing: " + activity.isFinishing());
            } else {
                try {
                    System.out.println("launcher> " + parts[0] + " -> " + AppHost.call(activity, parts[0], arg));
                } catch (RuntimeException e) {
                    // Bridge exceptions are printed and the script goes on to the next line.
                    e.printStackTrace(System.out);
                }
            }
            // 原生端交给页面的脚本（异步回复、callHandler）：每次都是新建的字符串，按引用比较
            String now = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript();
            if (now != script) {
                System.out.println("launcher> to page: " + now);
                script = now;
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("launcher> toast: " + ShadowToast.getTextOfLatestToast());
                // Reset so the same toast is not printed again after the next line.
                ShadowToast.reset();
            }
        }
        // Clamped at 0; when the lines overran the deadline, waitFor still makes one pump pass.
        AppHost.idle(activity, Math.max(0, end - System.currentTimeMillis()));
        Intent started;
        // Drains and prints every Intent the app passed to startActivity.
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("launcher> started activity: " + started);
        }
        File shot = new File(System.getProperty("launch.screenshot", "target/screenshot.png"));
        AppHost.screenshot(activity, shot);
        System.out.println("launcher> screenshot: " + shot.getAbsolutePath());
    }

    /** 窗口里显示着的第一个列表 */
    private static ListView shownList(View view) {
        // Depth-first in child order, returning the first shown ListView, or null if there is
        // none.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = shownList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
