/*
 * Holds this package's custom broadcast permission name as a constant.
 */
package com.talroto.net.meta;

public final class Manifest {

    public static final class permission {
        public static final String KW_SDK_BROADCAST = "com.talroto.net.meta.permission.KW_SDK_BROADCAST";
    }
}
