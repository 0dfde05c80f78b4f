/*
 * Permission name constants, one for a push service and one for this app's broadcasts.
 */
package com.fendaza.watchassistant;

public final class Manifest {
    public static final class permission {
        public static final String watchassistant="getui.permission.GetuiService.com.fendaza.watchassistant";
        public static final String BROADCAST="com.fendaza.watchassistant.permission.BROADCAST";
    }
}
