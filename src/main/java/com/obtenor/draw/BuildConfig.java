package com.obtenor.draw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtenor.draw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pad";
  public static final String BUILD_NAME = "pad";
  public static final String CHANNEL = "huawei";
  public static final String GIT_VERSION = "e8e99d";
  public static final int VERSION_CODE = 9063;
  public static final String VERSION_NAME = "5.5.5."+ GIT_VERSION;
  public static final String BUILD_MS = "1666573577105";
  public static final String BUILD_TIME = "2022-10-24-09:06:17";
  public static final boolean FREE_VERSION = false;
  // Fields from build type: release
  public static final boolean DEBUG_MODE = false;
  public static final boolean GOOGLE_PAY = false;
  public static final boolean IS_SIZE_PEN = false;
  public static final String MAC_INTERFACE = "wlan0";
  public static final boolean POINT_SWICTH = false;
  // Fields from product flavor: pad
  public static final boolean ENABLE_OFFICE = true;
  public static final boolean LOCAL_VERSION = true;
}
