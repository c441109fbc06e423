/*
 * Entries list builder for linked entries: it sizes rows to fit attribute lines and makes each
 * cell a LinkEntriesListCell that reads from the given attribute source.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;

public class LinkedEntriesListViewBuilder extends EntriesListViewBuilder {

    private LinkToEntryFieldController.AttributeSource attributesSource;

    public LinkedEntriesListViewBuilder(String libUUID, int entriesCount,
                                        LibraryAccessManager accessManager, LinkToEntryFieldController.AttributeSource attributesSource) {
        super(libUUID, entriesCount, accessManager);
        this.attributesSource = attributesSource;
        // Each attribute line adds 18 to a base height of 58, so two attributes give rows 94 high.
        setItemHeight(58 + (18 * attributesSource.countAttributes()));
    }

    @Override
    @NotNull
    protected Callback<ListView<Entry>, ListCell<Entry>> createCellFactory() {
        // Each cell gets its own visible options and context menu from the builder.
        return l -> new LinkEntriesListCell(createVisibleOptions(), createContextMenu(), attributesSource);
    }
}
