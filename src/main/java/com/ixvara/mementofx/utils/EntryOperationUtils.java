/*
 * Applies favorite and delete actions to a batch of entries in one library and runs entry triggers
 * around each change. For each entry, a synchronous BEFORE trigger can veto the change; only
 * accepted entries are changed, and then they get an asynchronous AFTER trigger. The favorite
 * methods commit the database once, after the loop.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableSet;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class EntryOperationUtils {

    public static void addToFavorites(List<Entry> entries, LocalLibrary library, ObservableSet<String> favorites){
        TriggerScriptScope triggerScope = new TriggerScriptScope(library);
        for (Entry e : entries){
            //call triggers
            triggerScope.setEntry(e);
            if (TriggersManager.INSTANCE.event(TriggerEvents.ADD_FAVORITES, TriggerMoments.BEFORE_SAVE, triggerScope.setEntry(e))) {
                favorites.add(e.getUUID());
                // The shared scope is reused for the next entry, so the asynchronous trigger gets
                // a fresh scope that the loop cannot change under it.
                TriggersManager.INSTANCE.eventAsync(TriggerEvents.ADD_FAVORITES, TriggerMoments.AFTER_SAVE, new TriggerScriptScope(library).setEntry(e));
            }
        }
        // One commit covers the whole batch and runs even when every entry was vetoed.
        Database.DB.commit();
    }

    public static void removeFromFavorites(List<Entry> entries, LocalLibrary library, ObservableSet<String> favorites){
        TriggerScriptScope triggerScope = new TriggerScriptScope(library);
        for (Entry e : entries){
            if (TriggersManager.INSTANCE.event(TriggerEvents.REMOVE_FAVORITES, TriggerMoments.BEFORE_SAVE, triggerScope.setEntry(e))) {
                favorites.remove(e.getUUID());
                TriggersManager.INSTANCE.eventAsync(TriggerEvents.REMOVE_FAVORITES, TriggerMoments.AFTER_SAVE, new TriggerScriptScope(library).setEntry(e));
            }
        }
        Database.DB.commit();
    }

    /**
     * Moves entries to the trash or deletes them, after confirmation.
     */
    public static List<Entry> delete(List<Entry> entries, LocalLibrary library, boolean real){
        List<Entry> deletedEntries = new ArrayList<>();
        //1. confirmation
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(CommonStrings.getString("delete"));
        if (real){
            // More than one entry gets the plural message; otherwise the first entry's title is
            // placed in the single-entry message.
            alert.setContentText(entries.size() > 1 ?
                    CommonStrings.getString("entries.delete_confirmation") :
                    String.format(CommonStrings.getString("entry.delete_confirmation"), entries.get(0).getTitle()));
        } else{
            alert.setContentText(entries.size() > 1 ?
                    CommonStrings.getString("entries.move_to_trash_confirmation") :
                    String.format(CommonStrings.getString("entry.move_to_trash_confirmation"), entries.get(0).getTitle()));
        }

        // Cancelling returns the empty list without touching any entry.
        if (alert.showAndWait().get() == ButtonType.OK) {

            TriggerScriptScope triggerScope = new TriggerScriptScope(library);
            for (Entry e : entries) {
                triggerScope.setEntry(e);

                // Only entries with status 0 go through the BEFORE_DELETE trigger; entries with
                // any other status cannot be vetoed.
                if (e.getStatus() == 0) {
                    if (!TriggersManager.INSTANCE.event(TriggerEvents.DELETE_ENTRY, TriggerMoments.BEFORE_DELETE, triggerScope))
                        continue;
                }

                // Status 0 becomes 1 and any other status becomes 2, whatever the value of real;
                // real only chooses the message wording and whether Search.GET.delete runs.
                e.changeStatus(e.getStatus() == 0 ? 1 : 2);
                deletedEntries.add(e);

                // AFTER_DELETE fires only for entries that went from status 0 to 1.
                if (e.getStatus() == 1)
                    TriggersManager.INSTANCE.eventAsync(TriggerEvents.DELETE_ENTRY,
                            TriggerMoments.AFTER_DELETE, new TriggerScriptScope(library).setEntry(e));
            }
            //delete mode
            if (real){
                Search.GET.delete(deletedEntries);
            }
            // The result holds the entries whose status changed: given entries with statuses 0 and
            // 1 where the first is vetoed, only the second is returned, now with status 2.
            return deletedEntries;
        }
        return deletedEntries;
    }

}
