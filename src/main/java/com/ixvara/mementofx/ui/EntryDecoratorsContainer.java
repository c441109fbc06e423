/*
 * Pairs the decorators for viewing and for editing an entry, read from JSON stored on entry pages.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.ModelUtils;

import org.apache.commons.lang3.StringUtils;

public record EntryDecoratorsContainer(EntryDecorator view, EntryDecorator edit) {

    /**
     * Empty or null JSON on the pages yields the default decorator for both view and edit.
     */
    public static EntryDecoratorsContainer get(EntryPages entryPages){
        return StringUtils.isNotEmpty(entryPages.getEntryDecorator()) ?
                ModelUtils.gson.fromJson(entryPages.getEntryDecorator(), EntryDecoratorsContainer.class) :
                new EntryDecoratorsContainer(EntryDecorator.defaultDecorator(), EntryDecorator.defaultDecorator())
                ;
    }

    /**
     * A page's own JSON wins; when it is empty, the lookup falls back to the pages-level JSON and
     * then to the defaults.
     */
    public static EntryDecoratorsContainer get(EntryPages entryPages, EntryPages.EntryPage entryPage){
        return StringUtils.isNotEmpty(entryPage.getEntryDecorator()) ?
                ModelUtils.gson.fromJson(entryPage.getEntryDecorator(), EntryDecoratorsContainer.class) :
                get(entryPages);
    }
}
