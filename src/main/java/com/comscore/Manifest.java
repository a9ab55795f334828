package com.comscore;

/**
 * Permission names declared in the application manifest.
 */
public final class Manifest {

    /**
     * Custom permission names.
     */
    public static final class permission {
        /**
         * Must equal the manifest's declared names exactly; Android matches permissions by string.
         */
        public static final String UA_DATA = "com.evtetec.thoughtbubbles_goo.permission.UA_DATA";

        public static final String C2D_MESSAGE = "com.evtetec.thoughtbubbles_goo.permission.C2D_MESSAGE";
    }
}
