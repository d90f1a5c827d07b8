package dalmero.com.huacishu.kiyi.dalmero;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.huacishu.dalmero";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.0.37";
  // Fields from default config.
  public static final String SERVER_URL = "file:///android_asset/dist/index.html";
  public static final String VERSION_CHECK_URL = "https://api.vendor.example/latest_version/";
}
