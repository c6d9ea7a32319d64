/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package com.dravatix.magazine_phone.von;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dravatix.magazine_phone.von.permission.C2D_MESSAGE";
    }
}
