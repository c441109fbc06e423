/*
 * Creates a library with a title field and one entry in a temporary app folder, indexes the entry
 * twice, and checks that a search finds it only once. The database and the search index are
 * initialised inside the test, and the database is closed after all tests.
 */
package com.ixvara.mementofx.search;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The search index of a library in a temporary app folder.
 */
class SearchIndexTest {
    @TempDir
    static Path appDir;

    @AfterAll
    static void closeDatabase() {
        Database.DB.db().close();
        System.clearProperty(SystemUtils.APP_DIR_PROPERTY);
    }

    @Test
    void bulkEditedEntryIsFoundOnce() {
        // Set-up happens in the test itself; the folder property must be set before the database
        // opens.
        System.setProperty(SystemUtils.APP_DIR_PROPERTY, appDir.toString());
        CommonStrings.GET.init(key -> key);
        Database.DB.init();
        // The search index is initialised after the database.
        Search.GET.init();

        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(), "ann", "flat:folder_blue.png");
        library.setTitle("Books");
        FieldTemplate title = new FieldTemplate(MyUUIDGenerator.generate(), "Title", new StringFieldController(), library.getUuid());
        title.setNumber(1);
        title.setUsage(FieldUsage.USAGE_IN_TITLE);
        Database.DB.fields(library.getUuid()).put(title.getUuid(), title.createModel());
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(List.of(1)));
        library.getOptions().mEntryPages = pages.toJsonString();
        library.persist();

        Entry dune = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        dune.getField(title.getUuid()).getContent().setStringContent("Dune");
        dune.persist();
        // The entry is committed before it is indexed.
        Database.DB.commit();
        Search.GET.index(library.getUuid(), dune);
        // bulk edit indexes the entries it saved again
        Search.GET.batchIndex(library.getUuid(), List.of(dune));

        // A lower-case query finds the title "Dune", and the second indexing leaves one result,
        // not two.
        assertEquals(1, new SearchService().searchSync("dune").size());
    }
}
