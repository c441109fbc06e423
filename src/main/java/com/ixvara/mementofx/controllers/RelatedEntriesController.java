/*
 * Lists the entries of one library whose link field (masterField) references the current entry,
 * and lets the user sort, create, link and unlink them. LoadRelatedEntriesService fills the list
 * and is restarted after every change. Linking and unlinking first run BEFORE_SAVE triggers on all
 * chosen entries and stop if one cancels. They then persist each entry, run its AFTER_SAVE
 * trigger, and push the library once. init must run before any handler, and the controller listens
 * on the event bus for entry changes.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadRelatedEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.ui.EntriesListViewBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

/**
 * Panel for the back-references held by one master field; the public fields are filled from its
 * layout.
 */
public class RelatedEntriesController extends VBox {

    public ListView<Entry> list;
    public Label title;
    public ImageView icon;
    public Button sortButton;
    public Button createButton;
    public Button selectButton;
    public HBox addEntriesButtons;

    private LocalLibrary library;
    private Entry entry;
    private LoadRelatedEntriesService loadService;
    private LibraryAccessManager accessManager;
    private FieldTemplate masterField;


    public void init(LocalLibrary library, Entry entry, FieldTemplate masterField, boolean multiple) {
        this.library = library;
        this.entry = entry;
        this.masterField = masterField;

        accessManager = new LibraryAccessManager(library, FXCollections.emptyObservableList());

        EntriesListViewBuilder builder = new EntriesListViewBuilder(library.getUuid(), 6, accessManager);
        // canEdit is read once here, so the context menu does not follow later permission changes,
        // unlike the bound buttons below. Removal requests go to removeFromMasters.
        builder.defaultContextMenu(accessManager.canEdit().get(), accessManager.canEdit().get())
                .setList(list).removeListener(entries -> removeFromMasters(entries)).build(new ArrayList<>());

        title.setText(library.getTitle() + " / " + masterField.getTitle());
        icon.setImage(LibraryIconLoader.GET.loadLibraryIcon(library, 16));

        // The sort button appears only when there is something to sort.
        sortButton.visibleProperty().bind(Bindings.isNotEmpty(list.getItems()));

        loadService = new LoadRelatedEntriesService(library.getUuid(), masterField, entry.getUUID(), getSortOptions());
        // Replaces the whole list on every successful load; each restart reuses this handler.
        loadService.setOnSucceeded(event -> list.getItems().setAll(loadService.getValue()));
        loadService.start();

        list.visibleProperty().bind(Bindings.isNotEmpty(list.getItems()));
        // Binding managed to visible means a hidden list takes no layout space; the buttons below
        // follow the same pattern.
        list.managedProperty().bind(list.visibleProperty());

        createButton.visibleProperty().bind(accessManager.canCreate());
        createButton.managedProperty().bind(createButton.visibleProperty());

        selectButton.visibleProperty().bind(accessManager.canEdit());
        selectButton.managedProperty().bind(selectButton.visibleProperty());

        // a one-to-one relation allows adding only while nothing is linked yet
        if (isOneToOneRelation()) {
            // Example: with one linked entry the size is 1, so both add buttons disappear until
            // that link is removed.
            addEntriesButtons.visibleProperty().bind(Bindings.size(list.getItems()).isEqualTo(0));
            addEntriesButtons.managedProperty().bind(addEntriesButtons.visibleProperty());
        }
        // Registers the @Handler method so it receives ChangeEntryEvent updates.
        MementoApp.app.getEventBus().subscribe(this);
    }

    private boolean isOneToOneRelation() {
        // Assumes masterField's controller is a LinkToEntryFieldController; any other controller
        // throws ClassCastException.
        return ((LinkToEntryFieldController) masterField.getController()).isRelationTypeOneToOne(masterField);
    }

    /**
     * Returns null on every path; the Void return type lets it serve as the list's removal
     * listener.
     */
    private Void removeFromMasters(List<Entry> entries) {
        RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(masterField);
        if (!triggerBefore(entries, relationTriggersHelper, TriggerEvents.UNLINK_ENTRY))
            return null;

        for (Entry masterEntry : entries) {
            // Drops the current entry's UUID from each master's reference list, then persists that
            // master before running its after-save trigger.
            masterEntry.getField(masterField.getNumber().intValue()).getContent().getRefs().remove(entry.getUUID());
            masterEntry.persist();

            relationTriggersHelper.triggerOne(entry, masterEntry, masterField, TriggerEvents.UNLINK_ENTRY, TriggerMoments.AFTER_SAVE);
        }
        // A single push after the loop covers all changed entries.
        new PushEntriesService(library).start();

        return null;
    }

    public void openSortDialog(ActionEvent actionEvent) {
        // The sort dialog offers only the fields the access manager reports as visible.
        SortDialog dialog = new SortDialog(accessManager.visibleFields(ModelUtils.fieldsFromModels(Database.DB.fields(library.getUuid()).values())), getSortOptions());
        Optional<SortOptions> result = dialog.showAndWait();
        if (result.isPresent()) {
            // Saving before the restart means later init calls load with the same order.
            Database.DB.putSortOptions(getSortOptionsKey(), result.get());
            loadService.setSortOptions(result.get());
            loadService.restart();
        }
    }

    private SortOptions getSortOptions() {
        return Database.DB.getSortOptions(getSortOptionsKey(), new SortOptions());
    }

    private String getSortOptionsKey() {
        // The key joins the current entry's library UUID and this library's UUID. For example, an
        // entry in library A with related library B gives "related_AB", shared by every entry of
        // A.
        return "related_" + entry.getLibUUID() + library.getUuid();
    }

    public void createMaster(ActionEvent actionEvent) {
        Entry masterEntry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        // The new entry starts with its master field referencing only the current entry.
        masterEntry.getField(masterField.getNumber()).getContent().setRefs(Arrays.asList(entry.getUUID()));

        Stage editStage = MementoApp.app.createEditEntryStage(library, masterEntry);
        editStage.initOwner(list.getScene().getWindow());
        editStage.initModality(Modality.WINDOW_MODAL);
        // showAndWait blocks until the modal editor closes, so the check below sees the outcome.
        editStage.showAndWait();
        // the entry exists in the database only if the user saved it
        if (Database.DB.entries(library.getUuid()).containsKey(masterEntry.getUUID())) {
            loadService.restart();
            new PushEntriesService(library).start();
        }
    }


    public void selectMaster(ActionEvent actionEvent) {
        Predicate<Entry> selectionFilter = createSelectionPossibility(masterField);

        List<Entry> masterEntries = MementoApp.app.openSelectEntry(library.getUuid(), actionEvent, selectionFilter);
        // A null selection returns without changing anything.
        if (masterEntries == null)
            return;

        RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(masterField);
        if (!triggerBefore(masterEntries, relationTriggersHelper, TriggerEvents.LINK_ENTRY))
            return;

        for (Entry e : masterEntries) {
            EntryField field = e.getField(masterField.getNumber());
            ((LinkToEntryFieldController) field.getTemplate().getController()).addEntry(field, this.entry.getUUID());
            e.persist();

            relationTriggersHelper.triggerOne(entry, e, masterField, TriggerEvents.LINK_ENTRY, TriggerMoments.AFTER_SAVE);
        }
        loadService.restart();
        new PushEntriesService(library).start();
    }


    /**
     * Runs BEFORE_SAVE triggers in list order and stops at the first cancel, so entries before it
     * have already had their trigger run. An empty list returns true.
     */
    public boolean triggerBefore(List<Entry> masterEntries, RelationTriggersHelper relationTriggersHelper, TriggerEvents events) {
        for (Entry e : masterEntries) {
            relationTriggersHelper.triggerOne(entry, e, masterField, events, TriggerMoments.BEFORE_SAVE);
            if (relationTriggersHelper.isCanceled())
                return false;
        }
        return true;
    }

    private Predicate<Entry> createSelectionPossibility(FieldTemplate template) {
        LinkToEntryFieldController templateController = (LinkToEntryFieldController) template.getController();

        // a single-reference field can only be picked while it holds no link
        if (templateController.isRelationTypeOne(template)) {
            // For single-reference relations only entries with no existing reference qualify. The
            // field is looked up by template UUID here, not by number.
            return e -> templateController.getRefsCount(e.getField(template.getUuid())) == 0;
        } else {
            return e -> true;
        }
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        // Lets the event apply its own change to the list view.
        e.applyToListView(list);
    }

}
