package com.alpha.mrthen.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alpha.mrthen.android";
  public static final String FLAVOR         = "google";
  public static final int VERSION_CODE = 399;
  public static final String VERSION_NAME = "1.8.0";
  public static final Boolean CHECK_OBB = true;
  public static final Boolean SAND_BOX = false;
  public static final String CLIENT_LOG_URL = "http://clientlog.game.example/client_log/index.php";
  public static final String BUILD_TYPE = "release";
  public static final String PACKAGE_TYPE = "release";
  public static final String PLATFORM = "google";
}
