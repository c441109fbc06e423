package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.LocalLibrary;

/**
 * A library's model or settings changed; locally means the change was made on this computer.
 */
public class ChangeLibraryEvent {
    private final LocalLibrary library;
    private final boolean locally;
    private boolean newLibrary;

    public ChangeLibraryEvent(LocalLibrary library, boolean locally) {
        this.library = library;
        this.locally = locally;
    }

    public ChangeLibraryEvent setNewLibrary(boolean newLibrary) {
        this.newLibrary = newLibrary;
        return this;
    }

    public LocalLibrary getLibrary() {
        return library;
    }

    public boolean isLocally() {
        return locally;
    }

    public boolean isNewLibrary() {
        return newLibrary;
    }
}
