package com.aliyun.ais;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.aliyun.ais";
  public static final String BUILD_TYPE = "release";
}
