/*
 * Calls the device plugin through the bridge the way the page does, after writing ANDROID_ID in
 * Robolectric's secure settings. The answer's data holds the trimmed id and device details; an id
 * that is blank once trimmed is rejected with an error code instead.
 */
package app.meldato.mobile;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldaToDevicePluginTest {
    @Test
    public void getDeviceSignalResolvesTheTrimmedAndroidId() throws Exception {
        MainActivity activity = AppHost.start().get();
        // The spaces around the value check that the plugin trims it before returning it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, " 9774d56d682e549c ");

        JSONObject data = AppHost.call(activity, "MeldaToDevice", "getDeviceSignal", "{}").getJSONObject("data");

        assertEquals("android", data.getString("platform"));
        assertEquals("android_id", data.getString("signalKind"));
        // The signal kind is sent under both camelCase and snake_case keys.
        assertEquals("android_id", data.getString("signal_kind"));
        assertEquals("9774d56d682e549c", data.getString("signal"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, data.getString("label"));
    }

    @Test
    public void getDeviceSignalRejectsWithoutAndroidId() throws Exception {
        MainActivity activity = AppHost.start().get();
        // A whitespace-only id counts as missing.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, " ");

        JSONObject answer = AppHost.call(activity, "MeldaToDevice", "getDeviceSignal", "{}");

        assertEquals(false, answer.getBoolean("success"));
        assertEquals("ANDROID_ID_UNAVAILABLE", answer.getJSONObject("error").getString("message"));
    }
}
