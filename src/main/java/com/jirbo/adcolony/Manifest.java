package com.jirbo.adcolony;

/**
 * Final holder class whose nested permission class carries two constant permission name strings.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evtetec.glendale.launchpadframework_goo.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.evtetec.glendale.launchpadframework_goo.permission.UA_DATA";
    }
}
