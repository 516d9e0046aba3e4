/*
 * Checks MainActivity's startup wiring, how it turns window insets into WebView margins, and how
 * it recovers when the WebView's render process dies. Every test gets a fresh activity and clean
 * recorded state from AppHost.start. The renderer tests call the WebView client's callbacks
 * directly, then idle the main looper so any recreation the activity scheduled actually runs;
 * after that, controller.get() returns the current activity.
 */
package app.meldato.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithBothPluginsAndPaintsTheWindow() {
        MainActivity activity = AppHost.start().get();
        assertNotNull(activity.getBridge().getPlugin("MeldaToDevice"));
        assertNotNull(activity.getBridge().getPlugin("MeldaToUpdater"));
        // Diagnostic output only; the assertions below check the same values.
        System.out.println("MainActivity shows " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl()
            + " with plugins " + activity.getBridge().getPlugin("MeldaToDevice").getId()
            + " and " + activity.getBridge().getPlugin("MeldaToUpdater").getId());
        // The bridge loaded its own app URL as the last URL.
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The window background and the WebView background must carry the same opaque color.
        assertEquals(0xFF111118, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xFF111118, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // Neither the status bar nor the navigation bar may use the light appearance.
        assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
        // AppHost recorded the flag the activity passed to WebView, which must follow the build
        // setting.
        assertEquals(BuildConfig.ENABLE_WEBVIEW_DEBUGGING, AppHost.webContentsDebugging);
    }

    @Test
    public void webViewMarginsFollowSystemBarsAndCutoutButNotTheKeyboard() {
        WebView webView = AppHost.start().get().getBridge().getWebView();
        // Each margin should be the larger of the bar and cutout insets on that side: left
        // max(0,20)=20, top max(40,50)=50, right 0, bottom max(30,0)=30.
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(20, 50, 0, 0));

        // The inset listener must report the insets as consumed.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(webView, insets.build()).isConsumed());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(20, margins.leftMargin);
        assertEquals(50, margins.topMargin);
        assertEquals(0, margins.rightMargin);
        assertEquals(30, margins.bottomMargin);

        // A visible 300 px keyboard inset is added. The bottom margin then drops to 0, neither the
        // keyboard height nor the 30 px bar inset.
        insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsetsCompat.Type.ime(), true);
        ViewCompat.dispatchApplyWindowInsets(webView, insets.build());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin);
    }

    /**
     * Shared and immutable: a detail saying the renderer crashed, with bound priority at exit.
     */
    private static final RenderProcessGoneDetail RENDERER_CRASHED = new RenderProcessGoneDetail() {
        @Override
        public boolean didCrash() {
            return true;
        }

        @Override
        public int rendererPriorityAtExit() {
            return WebView.RENDERER_PRIORITY_BOUND;
        }
    };

    /**
     * Acts as a finished load of the app URL; per aLoadedPageResetsTheFailureCount, this clears
     * the activity's renderer failure count.
     */
    private static void pageLoaded(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.getBridge().getAppUrl());
    }

    /** Reports the WebView's render process dead, as Android does, then lets the main thread run. */
    private static MainActivity rendererGone(ActivityController<MainActivity> controller) {
        WebView webView = controller.get().getBridge().getWebView();
        // The client must return true, claiming the crash as handled; a false return would let
        // Android kill the app.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, RENDERER_CRASHED));
        // The dead WebView must be detached and destroyed before the client returns, not later on
        // the looper.
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idle();
        // After a recreation, this is a different instance than before.
        return controller.get();
    }

    @Test
    public void rendererDeathRecreatesOnceThenShowsTheRetryScreen() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity first = controller.get();
        pageLoaded(first);
        WebView webView = first.getBridge().getWebView();
        // A first report that is not asserted. The second report inside rendererGone must then log
        // "renderer_recovery_already_scheduled" as the tag's second message.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, RENDERER_CRASHED);

        MainActivity recreated = rendererGone(controller);
        assertEquals("renderer_recovery_already_scheduled", ShadowLog.getLogsForTag("MeldaToRenderer").get(1).msg);
        assertNotSame(first, recreated);
        assertNotNull(recreated.getBridge().getWebView().getParent());

        // A second crash with no page load in between does not recreate the activity; it replaces
        // the content with a retry screen whose first three children are title, message and retry
        // button, in that order.
        MainActivity failed = rendererGone(controller);
        assertSame(recreated, failed);
        ViewGroup screen = (ViewGroup) ((ViewGroup) failed.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF111118, ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(failed.getString(R.string.renderer_recovery_title), ((TextView) screen.getChildAt(0)).getText().toString());
        assertEquals(failed.getString(R.string.renderer_recovery_message), ((TextView) screen.getChildAt(1)).getText().toString());
        TextView retry = (TextView) screen.getChildAt(2);
        assertEquals(failed.getString(R.string.renderer_recovery_retry), retry.getText().toString());

        // Retry recreates the activity. A crash right after that recreates again instead of
        // showing the screen, so retry also restarts the failure count.
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(failed, controller.get());
        assertNotSame(controller.get(), rendererGone(controller));
    }

    /**
     * With a page load between two crashes, the second crash recreates again and does not show the
     * retry screen.
     */
    @Test
    public void aLoadedPageResetsTheFailureCount() {
        ActivityController<MainActivity> controller = AppHost.start();
        pageLoaded(controller.get());
        MainActivity recreated = rendererGone(controller);
        pageLoaded(recreated);

        MainActivity again = rendererGone(controller);

        assertNotSame(recreated, again);
        assertNotNull(again.getBridge().getWebView().getParent());
    }
}
