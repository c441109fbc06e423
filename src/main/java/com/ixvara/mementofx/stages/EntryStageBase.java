package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Window of one entry: titled with the entry title, or the library title while the entry has none,
 * and showing the library icon.
 */
public class EntryStageBase extends Stage {

    public EntryStageBase(LocalLibrary library, Entry entry) {
        setTitle(StringUtils.isEmpty(entry.getTitle()) ? library.getTitle() : entry.getTitle());
        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(library, 48));
    }
}
