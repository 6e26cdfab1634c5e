package com.synedor.cronet.natives;

public final class R {
    private R() {
    }
}
