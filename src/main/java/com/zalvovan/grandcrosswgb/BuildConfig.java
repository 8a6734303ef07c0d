package com.zalvovan.grandcrosswgb;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.zalvovan.grandcrosswgb";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10031;
  public static final String VERSION_NAME = "1.00.31";
}
