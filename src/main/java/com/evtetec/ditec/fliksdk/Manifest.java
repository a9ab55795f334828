/*
 * Declares two permission name strings as constants inside the nested permission class.
 */
package com.evtetec.ditec.fliksdk;

/**
 * Permission constants
 */
public final class Manifest {
    public static final class permission {
        public static final String UA_DATA = "com.evtetec.thoughtbubbles_goo.permission.UA_DATA";

        public static final String C2D_MESSAGE = "com.evtetec.thoughtbubbles_goo.permission.C2D_MESSAGE";
    }
}
