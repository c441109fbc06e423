/*
 * Prepares a library that is being created from CSV before its rows are imported. It uploads the
 * library to the Memento service, pushes the given field templates as its model and, on success,
 * stores the returned versions and field models locally. Returning false stops the parent import
 * before the file is read, while request or I/O exceptions propagate and fail the import task.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FreshImportEntriesService extends ImportEntriesService {

    private final List<FieldTemplate> fields;

    public FreshImportEntriesService(LocalLibrary library, List<FieldTemplate> fields, CSVImportDialog.ImportOptions options) {
        super(library, options);
        this.fields = fields;
    }

    @Override
    protected boolean onBeforeImportEntries(Consumer<String> log) throws IOException, MementoAPI.MementoRequestException {
        // Collects title, icon, options and one model per field template for the push; the same
        // fixed value 26 is also passed to the upload call.
        MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer = new MementoPushCommand3.PushAttr.LibraryModelContainer(26);
        modelContainer.setLibraryTitle(getLibrary().getTitle());
        modelContainer.setLibraryIcon(getLibrary().getIconId());
        modelContainer.setOptions(getLibrary().getOptions());
        modelContainer.addFields(fields.stream().map(FieldTemplate::createModel).toList());

        log.accept(CommonStrings.getString("create.library.csv.progress.created_library"));
        log.accept("\n");

        log.accept(CommonStrings.getString("create.library.csv.progress.uploading_library"));
        MementoUploadLibraryCommand3.UploadLibrary uploadLibraryAttr =
                new MementoUploadLibraryCommand3.UploadLibrary(getLibrary().getUuid(),
                        getLibrary().getTitle(), getLibrary().getIconId(), -13783129, 26);
        // The versions returned by the upload are stored on the library first, because the push
        // below reads them back from it.
        MementoUploadLibraryCommand3.UploadLibraryResult result = MementoAPI.GET.uploadLibrary(uploadLibraryAttr);
        getLibrary().setModelVersion(result.getModelVersion());
        getLibrary().setDataVersion(result.getDataVersion());

        MementoPushCommand3.PushResult pushResult = MementoAPI.GET.pushModel(
                getLibrary().getUuid(), getLibrary().getModelVersion(), getLibrary().getDataVersion(), modelContainer);
        // On success only the model version is taken from the push result; the data version stays
        // as set by the upload.
        if (!pushResult.isHaveError()) {
            getLibrary().setModelVersion(pushResult.getModelVersion());
            Map<String, FieldTemplateModel3> fieldsMap = Database.DB.fields(getLibrary().getUuid());
            // Puts each pushed template's model into the map returned for this library, keyed by
            // field uuid, before the library is persisted.
            fields.forEach(f -> fieldsMap.put(f.getUuid(), f.createModel()));
            getLibrary().persist();
            log.accept("OK\n");
            return true;
        } else {
            // The service's error text goes to the import log, and false makes the parent task
            // return without importing any row.
            log.accept(pushResult.getError());
            return false;
        }
    }
}
