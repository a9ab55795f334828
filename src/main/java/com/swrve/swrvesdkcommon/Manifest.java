package com.swrve.swrvesdkcommon;

/**
 * Final class whose nested permission class exposes two permission name strings as compile-time
 * constants.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evtetec.glendale.launchpadframework_goo.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.evtetec.glendale.launchpadframework_goo.permission.UA_DATA";
    }
}
