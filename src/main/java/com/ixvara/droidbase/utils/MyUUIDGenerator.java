package com.ixvara.droidbase.utils;

import java.util.UUID;

public class MyUUIDGenerator {
    /**
     * A random UUID without dashes.
     */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
