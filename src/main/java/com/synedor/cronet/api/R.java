package com.synedor.cronet.api;

public final class R {
    private R() {
    }
}
