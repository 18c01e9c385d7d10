package de.garvizo.vvomobil;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.garvizo.vvomobil";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.2";
  public static final int VERSION_CODE = 240;
}
