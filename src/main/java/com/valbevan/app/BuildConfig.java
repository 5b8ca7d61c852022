package com.valbevan.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valbevan.drophunter.kr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "channel_google";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.4";
}
