/*
 * Defines what the flat list view and the grouped tree view of entries share: init returns the
 * node to show, and onLoadEntries configures cells once entries are loaded. The remaining methods
 * handle refresh, selection, visibility and optional saving and restoring of view state.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntriesListCell;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

import org.reactfx.util.Tuples;

public interface IEntriesView {
    Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager);

    void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments);

    /**
     * Counts an entry's comments and tells whether any of them is unread.
     */
    static EntriesListCell.ICommentCountObserver commentCounter(List<EntryCommentModel3> comments) {
        // The read ids are fetched from the database for the entry's library each time the
        // observer runs; the result pairs the number of comments whose entryId equals the entry
        // UUID with whether any of them has an id missing from the read set.
        return entry -> {
            Set<Long> readIds = Database.DB.getReadCommentIds(entry.getLibUUID());
            List<EntryCommentModel3> entryComments = comments.stream().filter(c -> entry.getUUID().equals(c.entryId)).collect(Collectors.toList());
            return Tuples.t(entryComments.size(), entryComments.stream().anyMatch(c -> !readIds.contains(c.id)));
        };
    }

    void refresh();
    void refresh(Entry entry);

    void select(int index, String entryUUID);
    void selectAll();
    BooleanProperty visible();

    ReadOnlyObjectProperty<Entry> getSelectedEntry();
    ObservableList<Entry> getSelectedEntries();

    /**
     * Views with no state to keep return null, and the default restore ignores whatever it is
     * given.
     */
    default Object onSaveState(){
        return null;
    }

    default void onRestoreState(Object s){
    }

    void setVisible(boolean visible);
}
