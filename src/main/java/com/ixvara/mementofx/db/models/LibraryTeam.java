package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.Set;

/**
 * The users (logins) that work with a library, at the server's team version.
 */
public class LibraryTeam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> users;
    private final long version;

    public LibraryTeam(Set<String> users, long version) {
        this.users = users;
        this.version = version;
    }

    public long getVersion() {
        return version;
    }
}
