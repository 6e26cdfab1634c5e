/*
 * Exposes five int-returning native methods through one lazily created, process-wide instance
 * whose constructor loads the securexNative library. The provider uses double-checked locking on
 * its own monitor and the volatile instance field, and callers reach it through the companion
 * field, so the library loads on the first getInstance call.
 */
package com.synedor.secure5;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SecurexNative {

    public static final SecurexInstanceProvider companion = new SecurexInstanceProvider(null);
    public static volatile SecurexNative instance;

    public static final class SecurexInstanceProvider {
        public SecurexInstanceProvider(DefaultConstructorMarker marker) {}

        public final SecurexNative getInstance() {
            SecurexNative securexNative = instance;
            if (securexNative == null) {
                synchronized (this) {
                    securexNative = instance;
                    if (securexNative == null) {
                        securexNative = new SecurexNative();
                        instance = securexNative;
                    }
                }
            }
            return securexNative;
        }
    }

    public SecurexNative() {
        System.loadLibrary("securexNative");
    }

    public final native int add(int port);

    public final native int count();

    public final native int reset();

    public final native int start(String[] hosts, String target);

    public final native int stop();
}
