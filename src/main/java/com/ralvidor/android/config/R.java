package com.ralvidor.android.config;

public final class R {
    private R() {}

    public static final class xml {
        public static final int network_security_config=0x7f130000;

        private xml() {}
    }
}
