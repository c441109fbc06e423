/*
 * Drives the library editor window's save and cancel. Save clears the library's cache entry and
 * runs a background service, shown in a progress dialog. The service compares the edited title,
 * icon, entry pages and field templates with the stored library and collects each difference in
 * one model container. It uploads the library first if it has never been uploaded, persists the
 * library, and fills default values for newly added fields into existing entries. If anything
 * changed, it stores the container as a commit and starts a push. On success it posts a
 * library-change event and closes the window; on failure it shows an exception dialog.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.ExceptionDialog;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.dialog.ProgressDialog;

public class EditLibraryController extends BorderPane implements Initializable {

    public Button saveButton;

    @FXML
    private EditLibraryFieldsController fieldsTabController;

    private LocalLibrary library;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The save button stays disabled for as long as the fields tab reports it should be.
        saveButton.disableProperty().bind(fieldsTabController.getSaveDisableBinding());
    }

    public void setLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        this.library = library;
        fieldsTabController.setLibrary(library, fields);
    }

    public void onSave(ActionEvent actionEvent) {
        // Drops cached data for this library before the save task starts.
        LibraryCommonCache.GET.clear(library.getUuid());
        SaveLibraryService saveLibraryService = new SaveLibraryService();
        ProgressDialog saveProgressDialog = new ProgressDialog(saveLibraryService);
        saveProgressDialog.setTitle(fieldsTabController.getLibraryTitle());
        saveProgressDialog.setHeaderText(null);
        saveProgressDialog.setContentText(CommonStrings.getString("edit_library.progress.save_structure"));
        saveLibraryService.start();
    }

    private class SaveLibraryService extends Service<Void> {
        /**
         * Set by the background task and read in `succeeded`, which the service calls on the
         * JavaFX thread. A new service is created per save, so the flag never carries over.
         */
        private boolean newLibrary;

        @Override
        protected Task<Void> createTask() {
            return new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer =
                            new MementoPushCommand3.PushAttr.LibraryModelContainer(18);
                    String libraryTitle = fieldsTabController.getLibraryTitle();
                    // The title and icon are copied onto the library before any upload, so
                    // `uploadLibrary` sends the edited values.
                    if (!StringUtils.equals(library.getTitle(), libraryTitle)) {
                        modelContainer.setLibraryTitle(libraryTitle);
                        library.setTitle(libraryTitle);
                    }
                    String libraryIconId = fieldsTabController.getLibraryIconId();
                    if (!StringUtils.equals(library.getIconId(), libraryIconId)) {
                        modelContainer.setLibraryIcon(libraryIconId);
                        library.setIconId(libraryIconId);
                    }
                    EntryPages pages = fieldsTabController.getEntryPages();
                    // A library never uploaded sends its pages whole, also those preset from a template.
                    if (fieldsTabController.isChangedEntryPages(pages) || library.getModelVersion() == 0) {
                        library.getOptions().mEntryPages = pages.toJsonString();
                        modelContainer.setOptions(library.getOptions());
                    }

                    Map<String, FieldTemplateModel3> fields = Database.DB.fields(library.getUuid());
                    List<FieldTemplate> changedTemplates = fieldsTabController.getChangedTemplates();
                    // Must be computed before the loop below puts every changed template into
                    // `fields`. Afterwards every changed template would be found in the map, and
                    // no template would count as new.
                    List<FieldTemplate> newTemplates = changedTemplates.stream().filter(t -> !fields.containsKey(t.getUuid())).collect(Collectors.toList());
                    changedTemplates.forEach(t -> {
                        FieldTemplateModel3 ftm = t.createModel();
                        modelContainer.addField(ftm);
                        fields.put(ftm.mTemplateUUID, ftm);
                    });

                    List<FieldTemplate> allTemplates = fieldsTabController.getAllTemplates();

                    Set<String> allTemplatesUUIDs = allTemplates.stream().map(FieldTemplate::getUuid).collect(Collectors.toSet());
                    // Any stored template missing from the editor's current list is sent as
                    // deleted, unless it is already marked so; a null `mDeleted` counts as not
                    // deleted. For example, a stored template A that the user removed is flagged,
                    // added to the container and put back under its UUID.
                    fields.entrySet().stream().filter(e -> !allTemplatesUUIDs.contains(e.getKey()) && (e.getValue().mDeleted == null || !e.getValue().mDeleted)).map(Map.Entry::getValue).forEach(t -> {
                        t.mDeleted = true;
                        modelContainer.addField(t);
                        fields.put(t.mTemplateUUID, t);
                    });

                    // A model version of 0 means the library is not on the server yet. It is
                    // uploaded before `persist`, so the version returned by the upload is saved
                    // too.
                    if (library.getModelVersion() == 0) {
                        uploadLibrary();
                        newLibrary = true;
                        MementoApp.app.gaEventHit("feature", "new_library", null);
                    }

                    library.persist();

                    // Only new templates get default values, and every stored entry of the library
                    // is rebuilt against the full template list, changed or not.
                    if (newTemplates.size() > 0) {
                        addDefaultFieldToEntries(allTemplates, newTemplates);
                    }
                    // An empty container means nothing changed, so no commit is stored and no push
                    // is started.
                    if (!modelContainer.isEmpty()) {
                        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);
                        new PushModelService(library).start();
                    }
                    return null;
                }

                // Any exception from the upload propagates out of `call` and reaches `failed`
                // through the service.
                private void uploadLibrary() throws IOException, MementoAPI.MementoRequestException {
                    int libraryColor = -13783129;
                    MementoUploadLibraryCommand3.UploadLibrary uploadLibraryAttr = new MementoUploadLibraryCommand3.UploadLibrary(library.getUuid(), library.getTitle(), library.getIconId(), libraryColor, 18);
                    MementoUploadLibraryCommand3.UploadLibraryResult result = null;
                    result = MementoAPI.GET.uploadLibrary(uploadLibraryAttr);
                    library.setModelVersion(result.getModelVersion());
                }

                // Walks every entry stored for the library, turning each into an `Entry` against
                // the full template list before adding the defaults.
                private void addDefaultFieldToEntries(List<FieldTemplate> templates, List<FieldTemplate> newTemplates) {
                    Database.DB.entries(library.getUuid())
                            .values().stream()
                            .map(e -> Entry.create(e, templates, library.getUuid()))
                            .forEach(e -> addDefaultFieldToEntry(e, newTemplates));
                }

                // Adds a default value for each new template, then saves the entry once.
                private void addDefaultFieldToEntry(Entry entry, List<FieldTemplate> newTemplates) {
                    newTemplates.forEach(t -> entry.putField(EntryField.createDefault(t)));
                    entry.persist();
                }
            };
        }

        @Override
        protected void failed() {
            // Wraps the task's exception so the dialog shows it as the cause.
            new ExceptionDialog(new Exception("There was a problem creating this library", getException())).show();
        }

        @Override
        protected void succeeded() {
            // The event tells listeners whether this save created the library; the window closes
            // after it is posted.
            MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true).setNewLibrary(newLibrary)).now();
            close();
        }
    }

    /**
     * Finds the stage through the save button, so the button must be in a shown window.
     */
    private void close() {
        ((Stage)saveButton.getScene().getWindow()).close();
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }
}
