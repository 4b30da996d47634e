package com.tq;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tq";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.5.7";
  public static final int VERSION_CODE = 117;
}
