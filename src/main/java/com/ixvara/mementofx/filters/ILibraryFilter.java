/*
 * A named filter that returns the matching entries of a given list.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.Entry;

import java.util.List;

public interface ILibraryFilter {
    String getName();

    List<Entry> filter(List<Entry> entries);
}
