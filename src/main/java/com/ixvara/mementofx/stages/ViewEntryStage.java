/*
 * Opens a read-only view of one entry. It builds an EntryLayoutBuilder with the view field builder
 * and passes it, along with the entry, to the controller loaded from the view FXML. The scene is
 * sized from per-library options, and resize listeners keep those options updated. Unlike the edit
 * stages, it subscribes the controller to the event bus rather than the stage, then unsubscribes
 * and releases the controller when the window hides.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ViewEntryStageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.Map;

import javafx.scene.Scene;

public class ViewEntryStage extends EntryStageBase {
    private ViewEntryStageController controller;
    private EntryLayoutBuilder entryLayoutBuilder;
    private Entry entry;

    public ViewEntryStage(LocalLibrary library, Entry entry) {
        super(library, entry);
        this.entry = entry;
        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));

        entryLayoutBuilder = new EntryLayoutBuilder(library, new EntryLayoutBuilder.ViewEntryFieldBuilder(), null,
                "view_entry_layout_type");

        Map<String, Integer> libOptions = Database.DB.libraryOptionsInt(library.getUuid());
        FXMLLoaderHelper<ViewEntryStageController> loader = new FXMLLoaderHelper<>("/views/view_entry_stage.fxml");
        loader.getController().init(library, entry, entryLayoutBuilder);
        controller = loader.getController();

        // The window size uses view-specific option keys, so view and edit windows keep separate
        // sizes. Both fall back to 400 by 600.
        Scene viewScene = new Scene(loader.getLayout(),
                libOptions.getOrDefault("view_item_window_width", 400),
                libOptions.getOrDefault("view_item_window_height", 600)
        );
        viewScene.getStylesheets().add("/css/main.css");
        setScene(viewScene);
        // Remember the window size in the library options
        viewScene.widthProperty().addListener((observable, oldValue, newValue) -> {
            libOptions.put("view_item_window_width", newValue.intValue());
        });
        viewScene.heightProperty().addListener((observable, oldValue, newValue) -> {
            libOptions.put("view_item_window_height", newValue.intValue());
        });

        // Subscription happens only after init, so the controller is set up before any bus event
        // can reach it.
        MementoApp.app.getEventBus().subscribe(controller);

        setOnHiding(event -> {
            MementoApp.app.getEventBus().unsubscribe(controller);
            this.controller = null;
        });

    }

    public EntryLayoutBuilder getEntryLayoutBuilder() {
        return entryLayoutBuilder;
    }
}
