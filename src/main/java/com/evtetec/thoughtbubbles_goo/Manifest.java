/*
 * Exposes two permission name strings as constants in a nested permission class, holding the same
 * values as the other Manifest classes.
 */
package com.evtetec.thoughtbubbles_goo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evtetec.glendale.launchpadframework_goo.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.evtetec.glendale.launchpadframework_goo.permission.UA_DATA";
    }
}
