/*
 * Opens an entry in a preview window. It sets the library icon, loads the preview FXML and gives
 * its controller the entry with a view-mode layout builder. It builds the scene with the same
 * "view_item_window" key as the full view, but fires no triggers and subscribes nothing to the
 * event bus.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.controllers.PreviewEntryStageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

public class PreviewEntryStage extends EntryStageBase {

    public PreviewEntryStage(LocalLibrary lib, Entry entry) {
        super(lib, entry);

        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(lib.getUuid()), 48));

        EntryLayoutBuilder entryLayoutBuilder = new EntryLayoutBuilder(lib, new EntryLayoutBuilder.ViewEntryFieldBuilder(), null);

        FXMLLoaderHelper<PreviewEntryStageController> loader = new FXMLLoaderHelper<>("/views/preview_entry_stage.fxml");
        loader.getController().init(entry, entryLayoutBuilder);

        new EntrySceneBuilder(lib, "view_item_window").build(this, loader.getLayout());
    }
}
