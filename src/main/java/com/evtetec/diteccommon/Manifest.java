/*
 * Holds the app's two custom Android permission names as string constants inside a nested
 * permission class.
 */
package com.evtetec.diteccommon;

@SuppressWarnings("JavaDoc")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evtetec.thoughtbubbles_goo.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.evtetec.thoughtbubbles_goo.permission.UA_DATA";
    }
}
