package id.valdemex.dbeacon;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "id.valdemex.dbeacon";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 13;

  public static final String VERSION_NAME = "1.2.3";
}
