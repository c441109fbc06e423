package com.ixvara.mementofx.db.models;

import com.ixvara.memento.client3.model.EntryModel3;

import java.io.Serializable;

/**
 * A named set of preset field values used to create new entries.
 */
public class PrefillEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final EntryModel3 entry;

    public PrefillEntry(String name, EntryModel3 entry) {
        this.name = name;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }
}
