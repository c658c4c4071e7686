/*
 * Holds the permission name string as a constant for other code to reference.
 */
package com.dalrevio.giinii;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_STATE = "filedownloader.permission.RECEIVE_STATE";
    }
}
