/*
 * Stores a library's script permissions and converts them to and from JSON with Gson, the field
 * names serving as keys. createDenyAll returns every flag false and no library ids, the same state
 * Gson starts from before filling keys present in the JSON. fromJson signals bad input with null
 * rather than an exception, so callers pick their own fallback.
 */
package com.ixvara.droidbase.triggers;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashSet;
import java.util.Set;

/**
 * What a library's scripts may touch beyond their own library: other libraries, files, network.
 */
public class TriggersPermissions {
    private boolean libraries;
    private Set<String> librariesIds = new HashSet<>();
    private boolean fileRead;
    private boolean fileWrite;
    private boolean network;

    public static TriggersPermissions createDenyAll() {
        return new TriggersPermissions();
    }

    /**
     * Null for empty or unreadable JSON.
     */
    public static TriggersPermissions fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, TriggersPermissions.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /** All libraries allowed. */
    public boolean isLibraries() {
        return libraries;
    }

    public Set<String> getLibrariesIds() {
        return librariesIds;
    }

    public boolean isLibraryAllowed(String libUUID) {
        // The all-libraries flag overrides the id set: with libraries false and ids {a}, "a" is
        // allowed and "b" is not.
        return libraries || librariesIds.contains(libUUID);
    }

    public boolean isFileRead() {
        return fileRead;
    }

    public void setFileRead(boolean fileRead) {
        this.fileRead = fileRead;
    }

    public boolean isFileWrite() {
        return fileWrite;
    }

    public void setFileWrite(boolean fileWrite) {
        this.fileWrite = fileWrite;
    }

    public boolean isNetwork() {
        return network;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }
}
