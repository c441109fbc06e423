/*
 * Base controller for an entry edit window. init stores the library and entry, gets a field
 * builder and a layout builder from overridable factory methods, and renders the layout into
 * entryContainer. It then binds the button states: in page-by-page mode Next and Back move the
 * builder's step property, and Save needs both a valid form and the last page; otherwise Save
 * follows validation alone. init also subscribes the controller to the app event bus so that
 * ChangeEntryEvent reaches onChangeEntryEvent. init touches the injected buttons, so it must run
 * after FXML loading.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

import org.jetbrains.annotations.NotNull;

public class EditEntryControllerBase extends AnchorPane {
    @FXML
    Button saveButton, nextButton, backButton, cancelButton;
    @FXML
    AnchorPane entryContainer;
    @FXML
    StackPane entryContainerRoot;
    @FXML
    ProgressBar progressBar;

    protected EntryLayoutBuilder entryLayoutBuilder;
    protected LocalLibrary library;
    private Entry entry;

    private RelationTriggersHelper relationTriggersHelper;

    /**
     * The returned builder is the same instance kept in entryLayoutBuilder, so callers share its
     * step property and pages with this controller.
     */
    public EntryLayoutBuilder init(LocalLibrary library, Entry entry) {
        this.entry = entry;
        this.library = library;

        EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder = createFieldBuilder();
        entryLayoutBuilder = createEntryLayoutBuilder(library, entry, fieldBuilder);

        nextButton.setVisible(entryLayoutBuilder.isPageByPage());
        backButton.setVisible(entryLayoutBuilder.isPageByPage());

        buildLayout(entry);

        // in page-by-page mode saving is only possible on the last page
        if (entryLayoutBuilder.isPageByPage()) {
            // The page count is read once at bind time. With 3 pages the last index is 2, so Next
            // is disabled at step 2 and above.
            nextButton.disableProperty().bind(entryLayoutBuilder.stepProperty().greaterThanOrEqualTo(entryLayoutBuilder.getPages().getPages().size()-1));
            backButton.disableProperty().bind(entryLayoutBuilder.stepProperty().isEqualTo(0));
            // Save stays disabled while either side is true. With 3 pages and a valid form it is
            // enabled only at step 2.
            saveButton.disableProperty().bind(Bindings.or(createSaveButtonDisabled(fieldBuilder), entryLayoutBuilder.stepProperty().isNotEqualTo(entryLayoutBuilder.getPages().getPages().size()-1)));
        } else {
            saveButton.disableProperty().bind(createSaveButtonDisabled(fieldBuilder));
        }

        MementoApp.app.getEventBus().subscribe(this);
        return entryLayoutBuilder;
    }

    @NotNull
    protected EntryLayoutBuilder.EditEntryFieldBuilder createFieldBuilder() {
        return new EntryLayoutBuilder.EditEntryFieldBuilder();
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        LinkToEntryFieldController.processOnChangeEntryEvent(e, entry, entryLayoutBuilder);
    }

    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        return Bindings.not(fieldBuilder.getValidatorResultValue());
    }

    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // The callback lets the builder ask for a rebuild; it re-renders the entry passed here
        // into the container.
        return new EntryLayoutBuilder(library, fieldBuilder, () -> buildLayout(entry));
    }

    public void buildLayout(Entry entry) {
        Node entryLayout = entryLayoutBuilder.build(entry);
        // A null layout leaves the previous content in place rather than emptying the container.
        if (entryLayout != null) {
            entryContainer.getChildren().setAll(entryLayout);
        }
    }

    public void onClickCancel(ActionEvent actionEvent) {
        close();
    }

    /**
     * The cast assumes the container sits in a scene whose window is a Stage, so this only works
     * while the dialog is shown.
     */
    protected void close() {
        ((Stage)entryContainer.getScene().getWindow()).close();
    }

    public void onClickNext(ActionEvent actionEvent) {
        // There is no range check here; the disable bindings on Next and Back keep the step
        // between 0 and the last page index.
        entryLayoutBuilder.stepProperty().set(entryLayoutBuilder.stepProperty().get()+1);
    }

    public void onClickBack(ActionEvent actionEvent) {
        entryLayoutBuilder.stepProperty().set(entryLayoutBuilder.stepProperty().get()-1);
    }
}
