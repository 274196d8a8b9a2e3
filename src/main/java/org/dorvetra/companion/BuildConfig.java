package org.dorvetra.companion;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.dorvetra.companion.preview";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "0.1-preview.13";
    public static final String SETUP_CAPSULE_SHA256 =
        "14b9caeb1b8f22c9718631743d7f9ab62253373d86ee459f1e411b0393e96b89";
    public static final boolean HAS_PHONE_TOOLCHAIN = true;
    public static final boolean LOAD_LOCAL_MODULE = true;
}
