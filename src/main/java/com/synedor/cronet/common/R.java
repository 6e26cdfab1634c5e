package com.synedor.cronet.common;

public final class R {
    private R() {
    }
}
