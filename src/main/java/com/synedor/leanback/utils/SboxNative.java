/*
 * Wraps one native string-to-string call behind a lazily created, process-wide instance. Its
 * constructor loads the nativeSbox library, so the library loads on the first getInstance call.
 */
package com.synedor.leanback.utils;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SboxNative {

    public static final SboxInstanceProvider Companion = new SboxInstanceProvider(null);
    private static volatile SboxNative instance;

    public static final class SboxInstanceProvider {
        public SboxInstanceProvider(DefaultConstructorMarker marker) {}

        public final SboxNative getInstance() {
            SboxNative sboxNative = instance;
            if (sboxNative == null) {
                // Double-checked locking on the provider's monitor, together with the volatile
                // field, lets concurrent first callers create only one instance.
                synchronized (this) {
                    sboxNative = instance;
                    if (sboxNative == null) {
                        sboxNative = new SboxNative();
                        instance = sboxNative;
                    }
                }
            }
            return sboxNative;
        }
    }

    public SboxNative() {
        System.loadLibrary("nativeSbox");
    }

    public final native String sboxJniCall(String input);

    public static final SboxNative getInstance() {
        return Companion.getInstance();
    }
}
