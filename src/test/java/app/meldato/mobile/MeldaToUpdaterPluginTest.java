/*
 * Drives the updater plugin through the bridge against a loopback HTTP server. Because JUnit makes
 * a new instance for each test, each test gets its own server: it is created in the constructor,
 * started with a fresh activity in start, and stopped in stop. The tests show the order of checks
 * in installApk: a missing URL is rejected before the install permission is checked, and the
 * permission is checked before any download. Plain http is fetched only when a checksum is given.
 */
package app.meldato.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldaToUpdaterPluginTest {
    /**
     * Arbitrary bytes, not a real package; the plugin is only expected to hash and save them.
     */
    private static final byte[] APK = "an update's APK bytes".getBytes();

    private final HttpServer server;
    private MainActivity activity;

    public MeldaToUpdaterPluginTest() throws Exception {
        // Port 0 lets the system pick a free port; url reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        // Sends only headers that announce one byte more than 80 MiB and no body. The plugin must
        // refuse by the announced length alone.
        server.createContext("/huge.apk", exchange -> {
            exchange.sendResponseHeaders(200, 80L * 1024 * 1024 + 1);
            exchange.close();
        });
    }

    @Before
    public void start() {
        server.start();
        activity = AppHost.start().get();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private JSONObject installApk(String url, String sha256) throws Exception {
        return AppHost.call(activity, "MeldaToUpdater", "installApk", new JSONObject().put("url", url).put("sha256", sha256).toString());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Asserts that the answer is a failure and returns its error code.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void getInstalledVersionResolvesTheInstalledPackage() throws Exception {
        JSONObject data = AppHost.call(activity, "MeldaToUpdater", "getInstalledVersion", "{}").getJSONObject("data");

        // These values come from the build variant under test.
        assertEquals(523, data.getInt("versionCode"));
        assertEquals("1.0.12-beta", data.getString("versionName"));
        assertEquals("app.meldato.mobile.beta", data.getString("packageName"));
        assertEquals("direct", data.getString("releaseChannel"));
        assertEquals("beta", data.getString("releaseTrack"));
    }

    @Test
    public void installApkWithoutInstallPermissionOpensUnknownSourcesSettings() throws Exception {
        // Install permission is off by default, so the plugin resolves with a status instead of
        // failing. It opens the unknown-sources settings screen for its own package, even with an
        // empty checksum.
        JSONObject answer = installApk(url("/app.apk"), "");

        assertEquals("permission_required", answer.getJSONObject("data").getString("status"));
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.meldato.mobile.beta", settings.getDataString());
    }

    @Test
    public void installApkDownloadsChecksAndOpensTheInstaller() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Registers a listener under the callbackId "progress", so updateProgress events come back
        // as fromNative scripts that answers("progress") collects.
        AppHost.post(activity, "progress", "MeldaToUpdater", "addListener", "{\"eventName\":\"updateProgress\"}");
        // 64 uppercase hex digits, zero-padded; signum 1 keeps the digest unsigned. The plugin
        // must accept uppercase.
        String sha256 = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK)));

        JSONObject answer = installApk(url("/app.apk"), sha256);

        assertEquals("installer_opened", answer.getJSONObject("data").getString("status"));
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The download is saved as updates/MeldaTo-latest.apk in the cache directory and shared
        // through the package's ".fileprovider" authority.
        assertEquals("content://app.meldato.mobile.beta.fileprovider/updates/MeldaTo-latest.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer needs the read grant to open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        StringBuilder progress = new StringBuilder();
        for (JSONObject event : AppHost.answers("progress")) {
            progress.append(' ').append(event.getJSONObject("data").getString("phase")).append(event.getJSONObject("data").getInt("percent"));
        }
        // Only the tail is checked, because the number of download progress events before it can
        // vary.
        assertTrue(progress.toString(), progress.toString().endsWith(" download100 verify35 verify100 installer100"));
    }

    @Test
    public void installApkRejectsBadRequestsAndDownloads() throws Exception {
        assertEquals("NATIVE_UPDATE_APK_URL_MISSING", error(AppHost.call(activity, "MeldaToUpdater", "installApk", "{}")));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // On a checksum mismatch, the downloaded file must also be deleted.
        assertEquals("NATIVE_UPDATE_CHECKSUM_INVALID", error(installApk(url("/app.apk"), "00")));
        assertFalse(new File(activity.getCacheDir(), "updates/MeldaTo-latest.apk").exists());
        // The checksum "00" is never reached here: the size check and the HTTP status check fail
        // first.
        assertEquals("NATIVE_UPDATE_APK_TOO_LARGE", error(installApk(url("/huge.apk"), "00")));
        assertEquals("NATIVE_UPDATE_DOWNLOAD_HTTP:404", error(installApk(url("/missing.apk"), "00")));
        // An empty checksum makes the same http URL unsupported; ftp is refused as well.
        assertEquals("NATIVE_UPDATE_SCHEME_UNSUPPORTED", error(installApk(url("/app.apk"), "")));
        assertEquals("NATIVE_UPDATE_SCHEME_UNSUPPORTED", error(installApk("ftp://127.0.0.1/app.apk", "")));
    }
}
