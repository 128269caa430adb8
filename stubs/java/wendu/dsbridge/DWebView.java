package wendu.dsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the DSBridge library's DWebView, written from its callers in this app
 * (MainActivity, WebViewPager, JsApi); not the library's code. Its own small protocol:
 * page to Java: _dsbridge.call(method, argJson, callbackId) runs the registered object's
 * {@code @JavascriptInterface} method ("ns.method" or, for a null namespace, "method") with the
 * parsed argument. A one-argument method's return comes back at once as the JSON text [value];
 * a two-argument method gets a CompletionHandler, whose value reaches the page as
 * window.__dsbCallback(callbackId, [value]).
 * Java to page: callHandler runs window.__dsbHandlers[name](args...) and hands its result to OnReturnValue.
 */
public class DWebView extends WebView {

    private static final String TAG = "DWebView";

    private final Map<String, Object> objects = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsBridge(), "_dsbridge");
    }

    /** The page's _dsbridge object; public so that it can be reached by reflection too. */
    public class JsBridge {
        // Runs on the WebView's bridge thread; the called method runs there too.
        @JavascriptInterface
        public String call(String method, String argJson, int callbackId) {
            return DWebView.this.call(method, argJson, callbackId);
        }
    }

    public void addJavascriptObject(Object object, String namespace) {
        objects.put(namespace == null ? "" : namespace, object);
    }

    /**
     * Calls a registered method as the page's script does (callback id 0, which the page's
     * script only logs); returns the JSON text [value] of a one-argument method's return.
     */
    public String call(String method, String argJson) {
        return call(method, argJson, 0);
    }

    private String call(String method, String argJson, final int callbackId) {
        int dot = method.lastIndexOf('.');
        Object target = objects.get(dot < 0 ? "" : method.substring(0, dot));
        String name = method.substring(dot + 1);
        if (target == null) {
            Log.e(TAG, "no object for " + method);
            return null;
        }
        try {
            Object arg = argJson == null ? null : new JSONTokener(argJson).nextValue();
            if (arg == JSONObject.NULL) {
                arg = null;
            }
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                if (m.getParameterTypes().length == 2) {
                    m.invoke(target, arg, new CompletionHandler<Object>() {
                        @Override
                        public void complete(Object retValue) {
                            runJs("window.__dsbCallback(" + callbackId + "," + toJson(retValue) + ")", null);
                        }
                    });
                    return null;
                }
                return toJson(m.invoke(target, arg));
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (JSONException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        Log.e(TAG, "no @JavascriptInterface method " + method);
        return null;
    }

    public <T> void callHandler(String method, OnReturnValue<T> handler) {
        callHandler(method, null, handler);
    }

    public <T> void callHandler(String method, Object[] args, final OnReturnValue<T> handler) {
        String argList = new JSONArray(Arrays.asList(args == null ? new Object[0] : args)).toString();
        String script = "(function(h){return h ? [h.apply(null," + argList + ")] : null})"
                + "(window.__dsbHandlers && window.__dsbHandlers[" + JSONObject.quote(method) + "])";
        runJs(script, new ValueCallback<String>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onReceiveValue(String result) {
                Object value;
                try {
                    value = new JSONArray(result).opt(0);
                } catch (JSONException e) {
                    Log.e(TAG, "no page handler " + method + ": " + result);
                    return;
                }
                handler.onValue(value == JSONObject.NULL ? null : (T) value);
            }
        });
    }

    private static String toJson(Object value) {
        return new JSONArray().put(JSONObject.wrap(value)).toString();
    }

    // WebView methods belong to the main thread; page answers arrive there too.
    private void runJs(final String script, final ValueCallback<String> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, callback);
            }
        });
    }
}
