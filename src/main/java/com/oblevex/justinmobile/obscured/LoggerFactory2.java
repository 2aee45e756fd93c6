package com.oblevex.justinmobile.obscured;

public final class LoggerFactory2 {

    private LoggerFactory2() {
    }

    public static Logger2 getLogger(Class<?> type) {
        return new Logger2(type.getSimpleName());
    }
}
