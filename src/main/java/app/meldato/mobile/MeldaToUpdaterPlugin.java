/*
 * Lets the web layer read the installed version and download an APK that is then opened in the
 * system package installer. installApk first checks the install-unknown-apps permission; when it
 * is missing, it opens the settings screen and resolves with a permission status, and otherwise it
 * downloads on a background thread. downloadApk checks the URL scheme, streams the response into
 * one cached file under a size cap, and hashes it with SHA-256 when a checksum is given. Progress
 * for each phase is sent as updateProgress events, and openInstaller passes the finished file to
 * the installer by a FileProvider content URI.
 */
package app.meldato.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

@CapacitorPlugin(name = "MeldaToUpdater")
public class MeldaToUpdaterPlugin extends Plugin {
    /**
     * 80 MiB, that is 83,886,080 bytes, checked against both the declared length and the running
     * count of bytes read.
     */
    private static final long MAX_APK_BYTES = 80L * 1024L * 1024L;

    @PluginMethod
    public void getInstalledVersion(PluginCall call) {
        try {
            PackageInfo packageInfo = getContext()
                .getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases only have the int field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;

            JSObject result = new JSObject();
            result.put("versionCode", versionCode);
            result.put("versionName", packageInfo.versionName);
            result.put("packageName", getContext().getPackageName());
            // Channel and track come from build-time constants rather than from the installed
            // package.
            result.put("releaseChannel", BuildConfig.RELEASE_CHANNEL);
            result.put("releaseTrack", BuildConfig.RELEASE_TRACK);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("NATIVE_UPDATE_VERSION_UNREADABLE", error);
        }
    }

    @PluginMethod
    public void installApk(PluginCall call) {
        String url = call.getString("url");
        // A missing sha256 becomes an empty string, which turns off checksum verification and
        // makes enforceSafeUpdateUrl reject plain http.
        String expectedSha256 = call.getString("sha256", "");

        if (url == null || url.trim().isEmpty()) {
            call.reject("NATIVE_UPDATE_APK_URL_MISSING");
            return;
        }

        emitProgress("permission", 8, 0L, 0L);

        // Android 8+ uses a per-application source for APK self-updates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !getContext().getPackageManager().canRequestPackageInstalls()) {
            // The call resolves rather than rejects here, so the web layer can try again once the
            // user has granted the permission; no download starts.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            emitProgress("permission", 100, 0L, 0L);

            JSObject result = new JSObject();
            result.put("status", "permission_required");
            result.put("message_key", "systemScreens.progress.permissionRequired");
            call.resolve(result);
            return;
        }

        emitProgress("permission", 100, 0L, 0L);
        // The download and hashing run off the main thread, and the call stays open until this
        // thread resolves or rejects it.
        new Thread(() -> {
            try {
                File apkFile = downloadApk(url, expectedSha256);
                emitProgress("verify", 100, apkFile.length(), apkFile.length());
                emitProgress("installer", 100, apkFile.length(), apkFile.length());
                openInstaller(apkFile);
                JSObject result = new JSObject();
                result.put("status", "installer_opened");
                call.resolve(result);
            } catch (Exception error) {
                // The exception message becomes the rejection code, e.g.
                // NATIVE_UPDATE_DOWNLOAD_HTTP:404; a null message falls back to
                // NATIVE_UPDATE_FAILED.
                call.reject(error.getMessage() != null ? error.getMessage() : "NATIVE_UPDATE_FAILED", error);
            }
        }).start();
    }

    private File downloadApk(String urlString, String expectedSha256) throws Exception {
        URL url = new URL(urlString);
        // The scheme check runs before any connection is opened, so a rejected URL never reaches
        // the network.
        enforceSafeUpdateUrl(url, expectedSha256);
        emitProgress("download", 0, 0L, 0L);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", "MeldaTo Android updater");

        connection.connect();
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
            throw new IllegalStateException(String.format(Locale.US, "NATIVE_UPDATE_DOWNLOAD_HTTP:%d", responseCode));
        }

        // getContentLength returns -1 when no length is sent; the early check is then skipped and
        // only the running byte count enforces the cap.
        int contentLength = connection.getContentLength();
        if (contentLength > 0 && contentLength > MAX_APK_BYTES) {
            connection.disconnect();
            throw new IllegalStateException("NATIVE_UPDATE_APK_TOO_LARGE");
        }

        // A digest exists only when a checksum was supplied; otherwise the file is returned
        // without verification.
        MessageDigest digest = expectedSha256 != null && !expectedSha256.trim().isEmpty()
            ? MessageDigest.getInstance("SHA-256")
            : null;

        File updatesDir = new File(getContext().getCacheDir(), "updates");
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            throw new IllegalStateException("NATIVE_UPDATE_CACHE_UNAVAILABLE");
        }

        // A fixed name opened in overwrite mode means each download replaces the previous file.
        File targetFile = new File(updatesDir, "MeldaTo-latest.apk");
        long bytesRead = 0L;
        long totalBytes = contentLength > 0 ? contentLength : 0L;
        int progressPercent = -1;
        long lastProgressEmitAt = 0L;
        emitProgress("download", 0, bytesRead, totalBytes);
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(targetFile, false)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytesRead += read;
                // Checking the running total cuts off a stream that sends no Content-Length or an
                // understated one, and the partial file is deleted.
                if (bytesRead > MAX_APK_BYTES) {
                    targetFile.delete();
                    throw new IllegalStateException("NATIVE_UPDATE_APK_TOO_LARGE");
                }
                if (digest != null) {
                    digest.update(buffer, 0, read);
                }
                output.write(buffer, 0, read);
                // With contentLength 1,000,000 and 250,000 bytes read, nextPercent is round(25.0)
                // = 25; without a length it stays 0 until the event sent after the loop.
                int nextPercent = contentLength > 0 ? Math.min(100, Math.round(bytesRead * 100f / contentLength)) : 0;
                long now = System.currentTimeMillis();
                // Throttle progress events to at most one per 250 ms, except for completion.
                if (nextPercent != progressPercent &&
                    (nextPercent == 100 || now - lastProgressEmitAt >= 250L)) {
                    progressPercent = nextPercent;
                    lastProgressEmitAt = now;
                    emitProgress("download", progressPercent, bytesRead, totalBytes);
                }
            }
            output.flush();
            // Sent after the loop in every case, so the web layer always sees 100, even when the
            // length was unknown and percent stayed at 0.
            emitProgress("download", 100, bytesRead, totalBytes);
        } finally {
            connection.disconnect();
        }

        if (digest != null) {
            emitProgress("verify", 35, targetFile.length(), targetFile.length());
            // Compared case-insensitively against the trimmed expected value, so upper- and
            // lower-case hex both match; on a mismatch the file is deleted before the error is
            // thrown.
            String actualSha256 = hexDigest(digest.digest());
            if (!actualSha256.equalsIgnoreCase(expectedSha256.trim())) {
                targetFile.delete();
                throw new IllegalStateException("NATIVE_UPDATE_CHECKSUM_INVALID");
            }
        }

        return targetFile;
    }

    private void enforceSafeUpdateUrl(URL url, String expectedSha256) throws Exception {
        // https always passes, and any scheme other than http, such as file or ftp, ends in
        // NATIVE_UPDATE_SCHEME_UNSUPPORTED.
        String protocol = url.getProtocol() != null ? url.getProtocol().toLowerCase(Locale.US) : "";
        if ("https".equals(protocol)) return;

        // Plain http is only taken when the download is checked against a checksum.
        if (BuildConfig.ALLOW_INSECURE_UPDATES && "http".equals(protocol) &&
            expectedSha256 != null && !expectedSha256.trim().isEmpty()) {
            return;
        }

        throw new IllegalStateException("NATIVE_UPDATE_SCHEME_UNSUPPORTED");
    }

    /**
     * Produces lower-case hex with two digits per byte, so a 32-byte SHA-256 result gives 64
     * characters; a negative byte prints its low eight bits, e.g. -1 becomes ff.
     */
    private String hexDigest(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte current : bytes) {
            output.append(String.format("%02x", current));
        }
        return output.toString();
    }

    private void emitProgress(String phase, int percent, long bytesRead, long totalBytes) {
        JSObject payload = new JSObject();
        payload.put("phase", phase);
        // Percent is clamped to 0–100, and events go through the UI thread whenever an activity
        // exists, because the download thread also calls this method.
        payload.put("percent", Math.max(0, Math.min(100, percent)));
        payload.put("bytesRead", bytesRead);
        payload.put("totalBytes", totalBytes);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> notifyListeners("updateProgress", payload));
        } else {
            notifyListeners("updateProgress", payload);
        }
    }

    /**
     * The authority is the package name plus .fileprovider; getUriForFile throws if no matching
     * provider exposes the updates cache path.
     */
    private void openInstaller(File apkFile) {
        Uri contentUri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            apkFile
        );

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the installer open the content URI, and NEW_TASK is set because
        // startActivity is called on the plugin's context rather than directly on an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(intent);
    }
}
