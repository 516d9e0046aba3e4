/*
 * Hosts the Capacitor bridge web view in an activity that keeps the screen on and paints the
 * system bars, window, content root and web view in one fixed colour. onCreate registers plugins
 * before calling super.onCreate, which builds the bridge, and only afterwards attaches the
 * renderer-recovery and inset listeners, which both need the bridge's web view. When the web
 * view's render process dies, the web view is removed and destroyed, and the activity is either
 * recreated or replaced by a native retry screen. Which of the two happens depends on a static
 * failure counter that outlives recreation and is reset whenever a page finishes loading.
 */
package app.meldato.mobile;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    private static final String RENDERER_LOG_TAG = "MeldaToRenderer";
    private static final int SYSTEM_BAR_COLOR = Color.parseColor("#111118");
    /**
     * Static so the count survives recreate(), which builds a new activity instance; the first
     * loss recreates, and a second loss before any page loads again shows the retry screen. Reset
     * by onPageLoaded and by the retry button.
     */
    private static int consecutiveRendererFailures = 0;

    /**
     * Per-instance guard so a repeated render-process-gone callback does not destroy the web view
     * again or queue a second recovery; a fresh instance after recreate starts at false.
     */
    private boolean rendererRecoveryScheduled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugin registration has to happen before super.onCreate, which creates the bridge with
        // the registered plugins; the four optional-integration helpers called here have empty
        // bodies in this build.
        initializeFirebaseAppCheckIfEnabled();
        registerFirebaseAppCheckPluginIfEnabled();
        registerInstallReferrerPluginIfEnabled();
        registerPlayAgeSignalsPluginIfEnabled();
        registerPlugin(MeldaToDevicePlugin.class);
        registerNativeApkUpdaterIfEnabled();
        super.onCreate(savedInstanceState);
        // These calls come after super.onCreate because bridge is only set up there; both helpers
        // return early when it or its web view is null.
        installWebViewRendererRecovery();
        enableWebViewDebuggingForPreview();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With the decor fitting system windows, content is laid out between the bars, and the
        // colour calls that follow give every layer behind the page the same colour.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().setStatusBarColor(SYSTEM_BAR_COLOR);
        getWindow().setNavigationBarColor(SYSTEM_BAR_COLOR);
        getWindow().setBackgroundDrawable(new ColorDrawable(SYSTEM_BAR_COLOR));
        getWindow().getDecorView().setBackgroundColor(SYSTEM_BAR_COLOR);
        installKeyboardAwareWebViewInsets();
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setBackgroundColor(SYSTEM_BAR_COLOR);
        }
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().setBackgroundColor(SYSTEM_BAR_COLOR);
        }
        // Passing false for light appearance asks for light bar icons, to match the fixed bar
        // colour.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);
    }

    /**
     * Applies system-bar and cutout insets as margins on the web view itself, dropping the bottom
     * margin while the keyboard is visible.
     */
    private void installKeyboardAwareWebViewInsets() {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        WebView webView = bridge.getWebView();
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            boolean imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            // While the IME is visible the bottom margin goes to 0 instead of the bar inset; e.g.
            // with a 48 px navigation bar the bottom margin is 48 with the keyboard hidden and 0
            // while it is shown.
            int bottom = imeVisible ? 0 : systemInsets.bottom;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Margins are only set when the parent gives the web view margin-capable params;
            // otherwise the insets are consumed and nothing is applied.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // Reassigning only when a value differs avoids calling setLayoutParams, which
                // requests a new layout, on every inset dispatch.
                if (
                    marginParams.leftMargin != systemInsets.left ||
                    marginParams.topMargin != systemInsets.top ||
                    marginParams.rightMargin != systemInsets.right ||
                    marginParams.bottomMargin != bottom
                ) {
                    marginParams.leftMargin = systemInsets.left;
                    marginParams.topMargin = systemInsets.top;
                    marginParams.rightMargin = systemInsets.right;
                    marginParams.bottomMargin = bottom;
                    view.setLayoutParams(marginParams);
                }
            }
            // Consuming stops the insets from being passed on to the web view's children, so the
            // page is not inset a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for an inset pass straight away so the margins are set without waiting for the next
        // inset change.
        ViewCompat.requestApplyInsets(webView);
    }

    private void installWebViewRendererRecovery() {
        if (bridge == null) {
            return;
        }

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                // A completed page load means the renderer is healthy again, so the next loss
                // counts as a first failure.
                rendererRecoveryScheduled = false;
                consecutiveRendererFailures = 0;
            }

            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                // Returning true reports the loss as handled; a repeated callback is only logged,
                // since recovery is already queued.
                if (rendererRecoveryScheduled) {
                    Log.e(RENDERER_LOG_TAG, "renderer_recovery_already_scheduled");
                    return true;
                }
                rendererRecoveryScheduled = true;
                consecutiveRendererFailures += 1;

                // Copied into a local so the posted lambda uses the count for this failure, not
                // whatever the static field holds when it runs.
                int failureCount = consecutiveRendererFailures;
                // A first loss after a page load gives failureCount 1 and a recreate; if the
                // recreated activity loses its renderer again before any page loads, the count is
                // 2 and the retry screen is shown instead.
                String recoveryMode = failureCount == 1 ? "activity_recreate" : "native_retry_screen";
                String logLine = "renderer_gone recovery=" + recoveryMode + " consecutive_failures=" + failureCount;
                // The crash flag and exit priority are read only from API 26 up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    logLine += " did_crash=" + detail.didCrash() + " priority=" + detail.rendererPriorityAtExit();
                }
                Log.w(RENDERER_LOG_TAG, logLine);

                // A web view whose renderer is gone can't be used again, so it is detached from
                // its parent and destroyed before any recovery step.
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();

                // First failure recreates the activity; repeated failures show a native retry screen.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Posting runs recovery after this callback returns; it is skipped when the
                    // activity is already finishing or destroyed.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (failureCount == 1) {
                        recreate();
                    } else {
                        showRendererRecoveryScreen();
                    }
                });
                return true;
            }
        });
    }

    /**
     * Builds the retry screen in code under the content root, replacing everything there, so it
     * needs neither the destroyed web view nor an inflated layout.
     */
    private void showRendererRecoveryScreen() {
        View contentView = findViewById(android.R.id.content);
        if (!(contentView instanceof ViewGroup)) {
            return;
        }

        ViewGroup root = (ViewGroup) contentView;
        root.removeAllViews();
        root.setBackgroundColor(SYSTEM_BAR_COLOR);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(dp(28), dp(28), dp(28), dp(28));
        container.setBackgroundColor(SYSTEM_BAR_COLOR);

        TextView title = new TextView(this);
        title.setText(R.string.renderer_recovery_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);

        TextView body = new TextView(this);
        body.setText(R.string.renderer_recovery_message);
        body.setTextColor(Color.parseColor("#D8D3E8"));
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bodyParams.setMargins(0, dp(12), 0, dp(24));

        Button retry = new Button(this);
        retry.setText(R.string.renderer_recovery_retry);
        retry.setTextColor(SYSTEM_BAR_COLOR);
        retry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        retry.setAllCaps(false);
        retry.setMinHeight(dp(48));
        retry.setPadding(dp(22), 0, dp(22), 0);
        GradientDrawable retryBackground = new GradientDrawable();
        retryBackground.setColor(Color.parseColor("#FFCF58"));
        retryBackground.setCornerRadius(dp(8));
        retry.setBackground(retryBackground);
        // Retry clears both guards before recreating, so a later renderer loss is again treated as
        // a first failure.
        retry.setOnClickListener(view -> {
            consecutiveRendererFailures = 0;
            rendererRecoveryScheduled = false;
            recreate();
        });

        container.addView(title, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        container.addView(body, bodyParams);
        container.addView(retry, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        root.addView(container, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The focus event lets an accessibility service announce the title once the native screen
        // replaces the web content.
        title.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest; e.g. dp(28) at
     * density 2.0 gives 56.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            getResources().getDisplayMetrics()
        ));
    }

    private void enableWebViewDebuggingForPreview() {
        // Follows the build flag, a compile-time constant that is set for each build.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.ENABLE_WEBVIEW_DEBUGGING);
    }

    /**
     * The class is looked up by name so the activity still runs when it is left out of a build; a
     * found class that is not a Plugin subtype is ignored.
     */
    private void registerNativeApkUpdaterIfEnabled() {
        try {
            Class<?> pluginClass = Class.forName("app.meldato.mobile.MeldaToUpdaterPlugin");
            if (Plugin.class.isAssignableFrom(pluginClass)) {
                registerPlugin(pluginClass.asSubclass(Plugin.class));
            }
        } catch (ClassNotFoundException ignored) {
            // Updater plugin not bundled in this build.
        }
    }

    private void initializeFirebaseAppCheckIfEnabled() {
        // Firebase App Check is disabled in this build.
    }

    private void registerFirebaseAppCheckPluginIfEnabled() {
        // Firebase App Check is disabled in this build.
    }

    private void registerInstallReferrerPluginIfEnabled() {
        // Install Referrer is disabled in this build.
    }

    private void registerPlayAgeSignalsPluginIfEnabled() {
        // Play Age Signals is disabled in this build.
    }

}
