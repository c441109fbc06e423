package com.ixvara.mementofx.workplace;

import com.ixvara.mementofx.db.Database;

/**
 * A part of a library's workplace (shared settings such as widgets) synchronized with the cloud as
 * "type.key" = JSON. Subclasses need a no-argument constructor.
 */
public abstract class WorkplaceLibraryNodeBase {

    protected abstract String getType();

    protected abstract String getKey();

    protected abstract String toJson();

    /**
     * Reads the node from its JSON as pulled for the library.
     */
    public abstract void parse(String json, String key, String libUUID, boolean shared);

    /**
     * Stores the parsed node locally.
     */
    public abstract void save();

    /**
     * Removes the node with this key locally.
     */
    public abstract void delete(String key);

    /**
     * Queues the node for the next workplace push of the library.
     */
    public void commit(String libUUID) {
        Database.DB.workplaceCloudCommits(libUUID).put(getType() + "." + getKey(), toJson());
        Database.DB.commit();
    }
}
