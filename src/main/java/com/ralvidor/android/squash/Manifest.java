/*
 * Holds a permission name string in a nested permission class.
 */
package com.ralvidor.android.squash;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralvidor.android.squash.permission.C2D_MESSAGE";
    }
}
