/*
 * Opens one edit window for a whole selection of entries. The form is built from an empty entry
 * made from the given field templates, and a bulk-edit controller holds the selected entries.
 * While the window is shown it is subscribed to the app event bus so autofill events reach it, and
 * it unsubscribes when hiding. Autofill results are applied against the first selected entry.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.BulkEditEntriesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Collection;
import java.util.List;

import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class BulkEditEntriesStage extends Stage implements IEditEntryLayoutBuilderStage {
    private final EntryLayoutBuilder entryLayoutBuilder;
    /**
     * The selection being edited. Autofill uses its first element, so it must hold at least one
     * entry when an AutoFillEvent arrives.
     */
    private List<Entry> entries;

    public BulkEditEntriesStage(LocalLibrary library, List<Entry> entries, Collection<FieldTemplate> fields) {
        super();
        this.entries = entries;
        // The icon comes from the library record looked up in the database by the passed library's
        // UUID, not from the passed object itself, and is loaded at 48 pixels.
        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));
        setTitle(CommonStrings.getString("bulk.edit.title") + " ( " + TextUtils.plural("entries.count", entries.size()) + " )");
        FXMLLoaderHelper<BulkEditEntriesController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_entry.fxml", new BulkEditEntriesController(entries));
        BulkEditEntriesController controller = loaderHelper.getController();
        this.entryLayoutBuilder = controller.init(library, Entry.createEmpty(fields, library.getUuid()));
        setScene(createEditScene(library, loaderHelper.getLayout()));

        MementoApp.app.getEventBus().subscribe(this);
        setOnHiding(event -> {
            MementoApp.app.getEventBus().unsubscribe(this);
        });
    }

    @Handler
    public void onAutoFillEvent(AutoFillEvent event) {
        autofill(event, entries.get(0));
    }

    @Override
    public EntryLayoutBuilder getEntryLayoutBuilder() {
        return entryLayoutBuilder;
    }
}
