package eu.ralsaren.pantheonra;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "si.a1.blagajna";
  public static final String BUILD_TYPE = "development";
  public static final String FLAVOR = "telekomA1";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "3697 ";
  public static final boolean PRODUCTION = false;
  public static final boolean AUTOTEST = false;
}
