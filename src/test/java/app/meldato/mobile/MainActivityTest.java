package app.meldato.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithBothPluginsAndPaintsTheWindow() {
        MainActivity activity = AppHost.start();
        System.out.println("MainActivity shows " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl()
            + " with plugins " + activity.getBridge().getPlugin("MeldaToDevice").getId()
            + " and " + activity.getBridge().getPlugin("MeldaToUpdater").getId());

        assertNotNull(activity.getBridge().getPlugin("MeldaToDevice"));
        assertNotNull(activity.getBridge().getPlugin("MeldaToUpdater"));
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0xFF111118, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xFF111118, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
    }
}
