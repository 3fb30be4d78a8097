package br.inf.gr.grtraccar40;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "br.inf.gr.grtraccar40";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 503;
  public static final String VERSION_NAME = "5.0.3";
}
