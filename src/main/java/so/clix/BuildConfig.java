package so.clix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "so.clix";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION = "1.3.1";
}
