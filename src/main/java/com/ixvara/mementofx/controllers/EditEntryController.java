/*
 * Saves an edited entry in the edit window. Each field's editor writes its value back into the
 * entry, and a before-save trigger can cancel the save. The entry is then persisted, indexed for
 * search unless the library is encrypted, announced as a change on the event bus and pushed. The
 * window closes, and after-save triggers run asynchronously. init must run before onClickSave so
 * that the entry and layout builder are set.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import javafx.event.ActionEvent;
import javafx.scene.Node;

public class EditEntryController extends EditEntryControllerBase {

    /**
     * Holds this class's own reference to the entry, because the base class keeps its copy
     * private; it is set in init.
     */
    private Entry entry;

    @Override
    public EntryLayoutBuilder init(LocalLibrary library, Entry entry) {
        this.entry = entry;
        return super.init(library, entry);
    }

    public void onClickSave(ActionEvent actionEvent) {
        // This is checked before persist, so it tells whether the library held the entry before
        // this save. It picks CREATE_ENTRY or MODIFY_ENTRY for both trigger moments and flags the
        // change event.
        boolean newEntry = !Database.DB.entries(library.getUuid()).containsKey(entry.getUUID());
        entry.getFields().stream().forEach(this::saveField);

        TriggerScriptScope scriptScope = new TriggerScriptScope(library).setEntry(entry, false);
        // A false result stops the save: field values are already written into the in-memory
        // entry, but nothing is persisted and the window stays open.
        if (!TriggersManager.INSTANCE.event(newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY, TriggerMoments.BEFORE_SAVE, scriptScope)) {
            return;
        }

        entry.persist();

        if (!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), entry);
        }

        MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, newEntry)).now();
        new PushEntriesService(library).start();
        close();

        TriggersManager.INSTANCE.eventAsync(newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY, TriggerMoments.AFTER_SAVE, scriptScope.setEntry(entry));
    }

    /**
     * A field with no node in the built layout is skipped and keeps its current value.
     */
    private void saveField(EntryField f) {
        Node node = entryLayoutBuilder.getFieldNode(f);
        if (node != null) {
            f.getTemplate().getController().saveCardEdit(node,f);
        }
    }
}
