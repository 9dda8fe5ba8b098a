/*
 * Exposes a messaging permission name as a constant that code can reference.
 */
package com.pridanex.android.plugin.preview;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.gcm.permission.C2D_MESSAGE";
    }
}
