/*
 * Gives the web layer the system ANDROID_ID value as a device signal, together with the platform
 * and a maker-and-model label, and rejects the call with ANDROID_ID_UNAVAILABLE when the value is
 * null or blank.
 */
package app.meldato.mobile;

import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MeldaToDevice")
public class MeldaToDevicePlugin extends Plugin {
    @PluginMethod
    public void getDeviceSignal(PluginCall call) {
        String androidId = Settings.Secure.getString(
            getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID
        );

        if (androidId == null || androidId.trim().isEmpty()) {
            call.reject("ANDROID_ID_UNAVAILABLE");
            return;
        }

        JSObject result = new JSObject();
        result.put("platform", "android");
        result.put("signalKind", "android_id");
        // The signal kind is sent under both camelCase and snake_case keys, so a reader using
        // either spelling finds it.
        result.put("signal_kind", "android_id");
        result.put("signal", androidId.trim());
        result.put("label", Build.MANUFACTURER + " " + Build.MODEL);
        call.resolve(result);
    }
}
