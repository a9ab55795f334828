package com.swrve.sdk.conversations;

/**
 * Final class with a nested permission class holding two constant strings, reused here under this
 * package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evtetec.glendale.launchpadframework_goo.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.evtetec.glendale.launchpadframework_goo.permission.UA_DATA";
    }
}
