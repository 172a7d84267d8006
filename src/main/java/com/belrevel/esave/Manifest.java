/*
 * Holds the app's custom permission name as a string constant.
 */
package com.belrevel.esave;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.belrevel.esave.permission.C2D_MESSAGE";
    }
}
