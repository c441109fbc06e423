/*
 * Builds a read-only window for one entry. The constructor sets the library icon, loads the FXML
 * view and gives its controller the entry and a view-mode layout builder. It then fires the
 * open-card triggers around building the scene. The controller is subscribed to the application
 * event bus only while the window is open.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ViewEntryStageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

public class ViewEntryStage extends EntryStageBase {
    private Entry entry;
    private EntryLayoutBuilder entryLayoutBuilder;

    private ViewEntryStageController controller;

    public ViewEntryStage(LocalLibrary lib, Entry entry) {
        super(lib, entry);

        this.entry = entry;

        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(lib.getUuid()), 48));

        entryLayoutBuilder = new EntryLayoutBuilder(lib, new EntryLayoutBuilder.ViewEntryFieldBuilder(), null);

        FXMLLoaderHelper<ViewEntryStageController> loader = new FXMLLoaderHelper<>("/views/view_entry_stage.fxml");
        loader.getController().init(lib, entry, entryLayoutBuilder);
        this.controller = loader.getController();

        final TriggerScriptScope triggerScriptScope = new TriggerScriptScope(lib).setEntry(entry);

        // BEFORE_SHOW runs synchronously before the scene is built. AFTER_SHOW is dispatched
        // asynchronously after build returns. Both use one script scope bound to this entry.
        TriggersManager.INSTANCE.event(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.BEFORE_SHOW, triggerScriptScope);

        new EntrySceneBuilder(lib, "view_item_window").build(this, loader.getLayout());

        TriggersManager.INSTANCE.eventAsync(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.AFTER_SHOW, triggerScriptScope);

        MementoApp.app.getEventBus().subscribe(controller);
        // Unsubscribing on hiding and clearing the field detach the controller from the bus;
        // otherwise it would stay subscribed after the window closes.
        setOnHiding(event -> { MementoApp.app.getEventBus().unsubscribe(controller); controller = null; });
    }


    public EntryLayoutBuilder getEntryLayoutBuilder() { return entryLayoutBuilder; }
}
