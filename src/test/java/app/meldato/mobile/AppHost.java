/*
 * Tests run MainActivity under Robolectric with this class shadowing WebView. Every script the app
 * evaluates in the WebView is kept in order in the static toPage list. call posts a plugin message
 * through the registered "androidBridge" interface, then polls toPage for the fromNative script
 * that carries the same callbackId. toPage and webContentsDebugging are static and shared, so each
 * test must call start first to clear them; post, call and answers only work on an activity that
 * start returned.
 */
package app.meldato.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as Android does, plays the device's WebView provider, and plays the page's part of
 * Capacitor's bridge: it posts what the JavaScript bridge posts and reads what the bridge sends back.
 */
@Implements(WebView.class)
public class AppHost extends ShadowWebView {
    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so answers can loop over it while
     * evaluateJavascript keeps adding scripts.
     */
    static final List<String> toPage = new CopyOnWriteArrayList<>();
    /**
     * Holds the last value the app passed to WebView.setWebContentsDebuggingEnabled; start resets
     * it to false.
     */
    static boolean webContentsDebugging;

    /**
     * Replaces the real static call, so nothing is enabled: the value is only recorded for tests
     * to compare.
     */
    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        webContentsDebugging = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is recorded before ShadowWebView handles it, so its callback still behaves as
        // the base shadow provides.
        toPage.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Pages load whole here: the WebView reports full progress when its client hears that a page finished. */
    @Implementation
    protected int getProgress() {
        return 100;
    }

    /**
     * Each getInstance call returns a new controller that has no worker settings (null) and
     * ignores any client it is given.
     */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    static ActivityController<MainActivity> start() {
        // Installs a fixed provider package as the current WebView package, so code that looks up
        // the WebView provider during startup finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Cleared here, so scripts from an earlier start can never match a new callbackId.
        toPage.clear();
        webContentsDebugging = false;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a plugin call as the page does and returns the bridge's answer to it. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, String options) throws Exception {
        // The id is the method name plus the number of scripts sent so far, e.g.
        // "getDeviceSignal3" after three scripts.
        String callbackId = methodName + toPage.size();
        post(activity, callbackId, pluginId, methodName, options);
        // Polls for up to 20 seconds. Each pass idles the main looper so work posted to the main
        // thread runs, then sleeps 20 ms so background work can progress. The first matching
        // answer wins.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> answers = answers(callbackId);
            if (!answers.isEmpty()) {
                return answers.get(0);
            }
        }
        throw new AssertionError("no answer to " + methodName);
    }

    static void post(MainActivity activity, String callbackId, String pluginId, String methodName, String options)
        throws Exception {
        // The object the app registered as the "androidBridge" JavaScript interface receives the
        // same JSON string the page would post. Options are parsed first, so malformed options
        // throw JSONException before anything is posted.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options))
            .toString());
    }

    /** What the bridge sent to the page for one callback, in order. */
    static List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : toPage) {
            if (script.startsWith("window.Capacitor.fromNative(")) {
                // The payload lies between the first '(' and the last ')'. For example,
                // "window.Capacitor.fromNative({...})" yields "{...}".
                JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                // optString gives an empty string when there is no callbackId, so such scripts
                // never match a non-empty id.
                if (callbackId.equals(answer.optString("callbackId"))) {
                    answers.add(answer);
                }
            }
        }
        return answers;
    }
}
