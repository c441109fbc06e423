/*
 * Asks listeners to redraw the entries of the library it carries; that library is final and set
 * once.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.LocalLibrary;

/**
 * The library's entries list needs redrawing.
 */
public class RefreshLibraryEvent {
    private final LocalLibrary library;

    public RefreshLibraryEvent(LocalLibrary library) {
        this.library = library;
    }

    public LocalLibrary getLibrary() {
        return library;
    }
}
