package com.fendelix.downloadlib;

public final class R {
    public static final class raw {
        public static final int ssl=0x7f060000;
    }
}
