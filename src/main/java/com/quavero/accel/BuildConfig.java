package com.quavero.accel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavero.accel";

  public static final String BUILD_TYPE = "release";

  public static final String API_BASE = "https://accel.example/user";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.0.1";
}
