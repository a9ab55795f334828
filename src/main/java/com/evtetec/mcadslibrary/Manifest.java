/*
 * Defines two permission name constants as compile-time strings, grouped in a nested permission
 * class.
 */
package com.evtetec.mcadslibrary;

public final class Manifest {
    public static final class permission {
        /**
         * Because these are static final String literals, callers inline the values at compile
         * time.
         */
        public static final String C2D_MESSAGE="com.evtetec.glendale.launchpadframework_goo.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.evtetec.glendale.launchpadframework_goo.permission.UA_DATA";
    }
}
