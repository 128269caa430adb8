package com.galravio.bysk.launcher;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galravio.bysk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动器：在 Robolectric 中运行 MainActivity。它只扮演 Android（AppHost）与 H5 页面的部分：
 * 从 launch.calls 文件逐行读取页面的桥调用（"方法名 JSON参数"），像页面脚本那样在桥线程上交给 DWebView；
 * 另有 "wait 秒数"、"click 视图id名"（用户点击原生控件）与 "item 序号"（点窗口里列表的一项，如回放文件）。
 * 运行 launch.seconds 秒，打印应用日志，最后把窗口截图存为 launch.screenshot（PNG）。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 20);
        AppHost.prepare();
        MainActivity activity = AppHost.startMain();
        AppHost.gpsFix(22.543, 114.058);

        File calls = new File(System.getProperty("launch.calls", "launcher/calls.txt"));
        for (String line : calls.exists() ? Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)
                : Collections.<String>emptyList()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "null";
            System.out.println("launcher> " + line);
            if ("wait".equals(parts[0])) {
                AppHost.idle(activity, (long) (Double.parseDouble(arg) * 1000));
            } else if ("click".equals(parts[0])) {
                activity.findViewById(activity.getResources().getIdentifier(arg, "id", activity.getPackageName()))
                        .performClick();
                AppHost.idle(activity, 300);
            } else if ("item".equals(parts[0])) {
                ListView list = shownList(activity.getWindow().getDecorView());
                int position = Integer.parseInt(arg);
                list.performItemClick(list, position, position);
                AppHost.idle(activity, 300);
            } else {
                try {
                    System.out.println("launcher> " + parts[0] + " -> " + AppHost.call(activity, parts[0], arg));
                } catch (RuntimeException e) {
                    e.printStackTrace(System.out);
                }
            }
        }
        AppHost.idle(activity, Math.max(0, end - System.currentTimeMillis()));
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("launcher> started activity: " + started);
        }
        File shot = new File(System.getProperty("launch.screenshot", "target/screenshot.png"));
        AppHost.screenshot(activity, shot);
        System.out.println("launcher> screenshot: " + shot.getAbsolutePath());
    }

    /** 窗口里显示着的第一个列表 */
    private static ListView shownList(View view) {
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
