package org.dorvetra.companion;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.dorvetra.companion.preview";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "0.1-preview.13";
    public static final String SETUP_CAPSULE_SHA256 =
        "79a76f588459fd36a7865c9e065e51d1601112b1bc4683ac1bb3cda562528f53";
    public static final boolean HAS_PHONE_TOOLCHAIN = true;
    public static final boolean LOAD_LOCAL_MODULE = true;
}
