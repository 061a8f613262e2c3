package com.garbemex.ina;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.lg.ina.city.bousaiapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ina_city";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.1.0";
}
