/*
 * Shared behaviour for entry-editing windows. It builds a scene whose size is read from
 * per-library options and written back to them on resize. It also applies autofill results through
 * the EntryLayoutBuilder that each implementer supplies.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.autofill.AutofillExtraRequestService;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.Scene;

public interface IEditEntryLayoutBuilderStage {
    EntryLayoutBuilder getEntryLayoutBuilder();

    default Scene createEditScene(LocalLibrary library, Parent layout) {
        // Width and height default to 400 and 600 when the library options hold no value for them.
        // The listeners below put each new size back into this same map.
        Map<String, Integer> libOptions = Database.DB.libraryOptionsInt(library.getUuid());
        Scene editScene = new Scene(layout, libOptions.getOrDefault("edit_item_window_width", 400), libOptions.getOrDefault("edit_item_window_height", 600));
        // Remember the window size in the library options
        editScene.widthProperty().addListener((observable, oldValue, newValue) -> {
            libOptions.put("edit_item_window_width", newValue.intValue());
        });
        editScene.heightProperty().addListener((observable, oldValue, newValue) -> {
            libOptions.put("edit_item_window_height", newValue.intValue());
        });
        return editScene;
    }

    default void autofill(AutoFillEvent event, Entry entry) {
        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(event.getRules());
        // When the source needs an extra request, filling waits for that request. autoFill runs
        // only in the succeeded handler, so a request that does not succeed leaves the form
        // unchanged. Otherwise the fill happens at once.
        if (source.isHaveExtraRequest(event.getExecutionContext())) {
            AutofillExtraRequestService extraRequest = new AutofillExtraRequestService(source, event.getProduct(), event.getExecutionContext());
            extraRequest.setOnSucceeded(workerEvent -> {
                getEntryLayoutBuilder().autoFill(event, entry);
            });
            extraRequest.start();
        } else {
            getEntryLayoutBuilder().autoFill(event, entry);
        }
    }
}
