package com.alneno.callbright;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.whoscalling.whoscalling";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WhosCalling";
  public static final int VERSION_CODE = 71;
  public static final String VERSION_NAME = "1.71";
}
