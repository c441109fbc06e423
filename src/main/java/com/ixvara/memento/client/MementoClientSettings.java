/*
 * Holds process-wide state that MementoCommandBase reads on each execute: the server URL and
 * engine version for the URL, the client id and an optional debug logger. setServerURL must be
 * called first, since a null URL makes buildURL throw NullPointerException; a null client id is
 * simply left out of the URL.
 */
package com.ixvara.memento.client;

/**
 * Where the command classes send their requests, set once by the application.
 */
public class MementoClientSettings {

    public interface IMementoClientDebugLogger {
        void log(String s);
    }

    public static IMementoClientDebugLogger debugLogger;
    public static String MEMENTO_CLIENT_ID;

    private static final MementoClientSettings instance = new MementoClientSettings();

    private String serverURL;
    private int engineVersion;

    public static MementoClientSettings getInstance() {
        return instance;
    }

    public void setServerURL(String url, int engineVersion) {
        this.serverURL = url;
        this.engineVersion = engineVersion;
    }

    public String getServerURL() {
        return serverURL;
    }

    public int getEngineVersion() {
        return engineVersion;
    }
}
