package com.ixvara.mementofx.utils;

import java.io.File;

public class SystemUtils {
    /**
     * System property that moves the app folder (config.properties, database, index, logs, caches),
     * e.g. -Dmementofx.appdir=/tmp/test; by default it is ~/.mementofx.
     */
    public static final String APP_DIR_PROPERTY = "mementofx.appdir";

    public static File getAppDir() {
        String path = System.getProperty(APP_DIR_PROPERTY);
        File dir = path != null ? new File(path) : new File(System.getProperty("user.home"), ".mementofx");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String getUserAgent() {
        return "MementoFX (" + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + "; Java " + System.getProperty("java.version") + ")";
    }
}
