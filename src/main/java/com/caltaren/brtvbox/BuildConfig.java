package com.caltaren.brtvbox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.caltaren.brtvbox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CaltaRenBlue";
  public static final String APP_NAME = "GAB_BERUT";
  public static final String DEFAULT_KEY_LAYOUT = "iptvhub";
  public static final String DATABASE_NAME = "brtvBox.db";
  public static final int DATABASE_VERSION = 39;
  public static final int FOCUS_DELAY = 500;
  public static final boolean SUITABLE_FOR_RELEASE = true;
  public static final int VERSION_CODE = 93;
  public static final String VERSION_NAME = "0.9.114";
  // Fields from product flavor: CaltaRen
  public static final String FLAVOR_brand = "CaltaRen";
  // Fields from product flavor: Blue
  public static final String FLAVOR_color = "Blue";
}
