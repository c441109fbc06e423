package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A local change of an entry not yet pushed to the cloud: the entry and the numbers of its changed
 * fields.
 */
public class EntryCommitItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entryUUID;
    private final Integer[] fieldNumbers;

    public EntryCommitItem(String entryUUID, Integer[] fieldNumbers) {
        this.entryUUID = entryUUID;
        this.fieldNumbers = fieldNumbers;
    }

    public String getEntryUUID() {
        return entryUUID;
    }

    public boolean hasFieldNumber(int number) {
        return Arrays.asList(fieldNumbers).contains(number);
    }
}
