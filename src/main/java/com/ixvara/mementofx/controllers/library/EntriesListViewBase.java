/*
 * Derives display options shared by the list and card views from the first entry of the subclass's
 * list; an empty list yields no editable fields and false for every flag. getEntriesList is called
 * more than once per check, so it should return the same list each time.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.mementofx.db.models.Entry;

import java.util.Collections;
import java.util.List;

public abstract class EntriesListViewBase implements IEntriesView {
    protected abstract List<Entry> getEntriesList();

    protected List<Integer> getEditableFields() {
        return !getEntriesList().isEmpty() ? getEntriesList().get(0).getFieldListEditableNumbers() : Collections.emptyList();
    }

    protected boolean isHaveListThumb() {
        return !getEntriesList().isEmpty() && getEntriesList().get(0).isHaveThumb();
    }

    protected boolean isHaveListSecondThumb() {
        return !getEntriesList().isEmpty() && getEntriesList().get(0).isHaveSecondThumb();
    }

    protected boolean isHaveListColor() {
        return !getEntriesList().isEmpty() && getEntriesList().get(0).isHaveColor();
    }
}
