/*
 * Base for entry cells that supplies script-action buttons. It asks the triggers manager for the
 * library's actions in the list-item entry context and adds one icon button per action to a given
 * row. A button runs its action on the entry, and a successful run posts a change event for that
 * entry to the app's event bus.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;

import java.util.Collections;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class EntriesCellBase {

    protected void runScriptAction(Trigger action, Entry entry) {
        LocalLibrary localLibrary = Database.DB.libraries().get(entry.getLibUUID());
        // The scope carries the entry's library, with the entry as both the only selected entry
        // and the current entry.
        TriggerScriptScope scriptScope = new ActionScriptScope(localLibrary).setSelectedEntries(Collections.singleton(entry)).setEntry(entry);
        // When no task is returned nothing runs; the task is run directly on the calling thread,
        // and the change event is posted only on success.
        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent(t -> {
            t.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now());
            t.run();
        });
    }

    protected void optionScriptActions(Entry entry, HBox actionsLayout) {
        //scripts
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(entry.getLibUUID(), TriggerMoments.LIST_ITEM_ENTRY_CONTEXT, entry);
        // The row is hidden when there are no actions; buttons are appended after any children
        // already present.
        actionsLayout.setVisible(actions.size() > 0);
        actions.forEach(a -> {
            Button actionButton = new Button();
            // Actions without their own icon get a default play icon, loaded at 16 pixels.
            actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(a.getIcon() != null ? a.getIcon() : "nova:video-control-play.png", 16)));
            actionButton.setTooltip(new Tooltip(a.getName()));
            actionButton.setFocusTraversable(false);
            actionButton.getStyleClass().add("toolbar-button");
            actionButton.setOnAction(event -> runScriptAction(a, entry));
            actionsLayout.getChildren().add(actionButton);
        });
    }

}
