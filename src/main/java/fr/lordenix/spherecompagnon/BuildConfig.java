package fr.lordenix.spherecompagnon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.lordenix.spherecompagnon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "android";
  public static final int VERSION_CODE = 100075;
  public static final String VERSION_NAME = "1.0.75";
}
