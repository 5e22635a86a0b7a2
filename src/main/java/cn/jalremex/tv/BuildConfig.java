package cn.jalremex.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.jalremex.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "0.14.0";
  public static final String DEFAULT_CLOUD_API_URL = "https://api.example";
  public static final boolean CLOUD_LOCKED = true;
  public static final boolean CLOUD_PAIRING_ENABLED = true;
}
