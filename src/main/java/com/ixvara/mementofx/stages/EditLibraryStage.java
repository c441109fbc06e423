package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.db.models.LocalLibrary;

import javafx.stage.Stage;

/**
 * Window that edits one library's structure; MementoApp keeps at most one per library.
 */
public class EditLibraryStage extends Stage {
    private final LocalLibrary library;

    public EditLibraryStage(LocalLibrary library) {
        this.library = library;
    }

    public LocalLibrary getLibrary() {
        return library;
    }
}
