package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import javafx.scene.layout.AnchorPane;

/**
 * Read-only preview of an entry: only its laid-out fields, rebuilt when the layout changes.
 */
public class PreviewEntryStageController {
    public AnchorPane entryContainer;

    public void init(Entry entry, EntryLayoutBuilder layoutBuilder) {
        layoutBuilder.setChangeListener(() -> entryContainer.getChildren().setAll(layoutBuilder.build(entry)));
        entryContainer.getChildren().setAll(layoutBuilder.build(entry));
    }
}
