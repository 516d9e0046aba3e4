package app.meldato.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.meldato.mobile.beta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "directBeta";
  public static final int VERSION_CODE = 523;
  public static final String VERSION_NAME = "1.0.12-beta";
  public static final String RELEASE_CHANNEL = "direct";
  public static final String RELEASE_TRACK = "beta";
  public static final boolean ENABLE_FIREBASE_APP_CHECK = false;
  public static final boolean ENABLE_PLAY_AGE_SIGNALS = false;
  public static final boolean ENABLE_INSTALL_REFERRER = false;
  public static final boolean ENABLE_NATIVE_APK_UPDATER = true;
  public static final boolean ENABLE_WEBVIEW_DEBUGGING = true;
  public static final boolean ALLOW_INSECURE_UPDATES = true;
}
