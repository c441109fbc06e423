/*
 * Carries a changed entry through the event bus, along with a flag that says whether the entry is
 * new, an optional refresh-only flag and an optional comment. The setters return the event, so
 * they can be chained after the constructor.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.db.models.Entry;

import javafx.scene.control.ListView;

public class ChangeEntryEvent {
    private Entry entry;
    private boolean newEntry;
    private boolean onlyRefreshList;

    private EntryCommentModel3 comment;

    public ChangeEntryEvent(Entry entry, boolean newEntry) {
        this.entry = entry;
        this.newEntry = newEntry;
    }

    public ChangeEntryEvent  setOnlyRefreshList(boolean onlyRefreshList) {
        this.onlyRefreshList = onlyRefreshList;
        return this;
    }

    public ChangeEntryEvent  setComment(EntryCommentModel3 comment) {
        this.comment = comment;
        return this;
    }

    public boolean isOnlyRefreshList() {
        return onlyRefreshList;
    }

    public Entry getEntry() {
        return entry;
    }

    public boolean isNewEntry() {
        return newEntry;
    }

    /**
     * Items are matched by UUID, not by identity. Each match is updated in place and set back at
     * the same index, which fires a list change so the row redraws. The loop keeps going after the
     * first match.
     */
    public void applyToListView(ListView<Entry> list) {
        for (int i = 0; i < list.getItems().size(); i++) {
            Entry listEntry = list.getItems().get(i);
            if (listEntry.getUUID().equals(getEntry().getUUID())){
                listEntry.copyFromModel(getEntry());
                list.getItems().set(i, listEntry);
            }
        }
    }

    public EntryCommentModel3 getComment() {
        return comment;
    }
}
