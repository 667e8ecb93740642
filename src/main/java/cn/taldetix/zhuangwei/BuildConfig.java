package cn.taldetix.zhuangwei;

/**
 * Auto-generated build constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG     = false;
    public static final String  BUILD_TYPE   = "release";
    public static final String  FLAVOR       = "admin";
    public static final int     VERSION_CODE = 26;
    public static final String  VERSION_NAME = "1.0.25";

    public static final String APPLICATION_ID = "cn.taldetix.zhuangwei.admin";

    public static final boolean ADMIN_BUILD = true;
}
