package com.quameren.wrapper.singleparentlove;

/**
 * The build's settings; this build is the debug build.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
