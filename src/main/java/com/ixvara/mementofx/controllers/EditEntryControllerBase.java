/*
 * Base controller for the entry edit window. init stores the library and entry, creates a layout
 * builder with an edit field builder and puts the built layout into the container. It ties the
 * save button's disabled state to the field validator and subscribes to the app event bus. The bus
 * then routes entry changes to link fields via onChangeEntryEvent. Subclasses can swap the builder
 * or the save rule through the protected factory methods. The FXML fields must be injected before
 * init runs.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class EditEntryControllerBase extends AnchorPane {
    @FXML
    Button saveButton;
    @FXML
    AnchorPane entryContainer;

    protected EntryLayoutBuilder entryLayoutBuilder;
    protected LocalLibrary library;
    private Entry entry;

    public EntryLayoutBuilder init(LocalLibrary library, Entry entry) {
        this.entry = entry;
        this.library = library;

        EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        // The builder must exist before buildLayout, which reads entryLayoutBuilder.
        entryLayoutBuilder = createEntryLayoutBuilder(library, entry, fieldBuilder);
        buildLayout(entry);
        // The save button is disabled whenever the validator's result value is false.
        saveButton.disableProperty().bind(createSaveButtonDisabled(fieldBuilder));
        // Subscription comes after the layout is built, because the handler passes
        // entryLayoutBuilder to the link field logic.
        MementoApp.app.getEventBus().subscribe(this);
        return entryLayoutBuilder;
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        LinkToEntryFieldController.processOnChangeEntryEvent(e,entry,entryLayoutBuilder);
    }

    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        return Bindings.not(fieldBuilder.getValidatorResultValue());
    }

    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // The rebuild callback reuses the same entry, so any rebuild the builder requests redraws
        // this window's entry into the container.
        return new EntryLayoutBuilder(library, fieldBuilder, () -> buildLayout(entry), "edit_entry_layout_type");
    }

    private void buildLayout(Entry entry) {
        Node entryLayout = entryLayoutBuilder.build(entry);
        // A null layout leaves the container's existing children unchanged.
        if (entryLayout != null) {
            entryContainer.getChildren().setAll(entryLayout);
        }
    }

    public void onClickCancel(ActionEvent actionEvent) {
        close();
    }

    /**
     * This only works once the container is attached to a scene whose window is a Stage; otherwise
     * the cast or scene lookup fails.
     */
    protected void close() {
        ((Stage) entryContainer.getScene().getWindow()).close();
    }
}
