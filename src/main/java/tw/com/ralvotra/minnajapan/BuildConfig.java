package tw.com.ralvotra.minnajapan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tw.com.ralvotra.minnajapanm4719180194213";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minnajapanm";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "2.1.1";
}
