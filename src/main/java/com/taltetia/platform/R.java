package com.taltetia.platform;

public final class R {
    private R() {
    }
}
