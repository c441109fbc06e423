/*
 * Builds one library with a title field, a page-count field and three book entries in a database
 * under a temporary app folder. It then checks what the database reads back after a reopen, how
 * the entry loader orders entries, and how a pull merge treats a local status change. The setup
 * runs once for the class, so all tests share the library, its fields and its entries. The reopen
 * test closes and re-inits the shared database, so any test that runs after it works against the
 * re-opened one.
 */
package com.ixvara.mementofx.db;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.util.Pair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A library with its fields and entries stored in the local database of a temporary app folder.
 */
class DatabaseTest {
    @TempDir
    static Path appDir;

    static LocalLibrary library;
    static FieldTemplate title;
    static FieldTemplate pages;

    @BeforeAll
    static void createLibrary() throws InterruptedException {
        // The app folder property has to be set before Database.DB.init(), which is the call that
        // opens the database files.
        System.setProperty(SystemUtils.APP_DIR_PROPERTY, appDir.toString());
        // The string lookup returns each key unchanged, so code that asks for display text needs
        // no resource bundle here.
        CommonStrings.GET.init(key -> key);
        Database.DB.init();

        library = new LocalLibrary(MyUUIDGenerator.generate(), "ann", "flat:folder_blue.png");
        library.setTitle("Books");
        // The numbers 1 and 2 given to the fields are the indexes the default entry page lists
        // below.
        title = field("Title", new StringFieldController(), 1, FieldUsage.USAGE_IN_TITLE);
        pages = field("Pages", new IntFieldController(), 2, FieldUsage.NOT_USAGE);
        EntryPages entryPages = new EntryPages();
        entryPages.addPage(EntryPages.createDefaultPage(List.of(1, 2)));
        library.getOptions().mEntryPages = entryPages.toJsonString();
        // Grouping by the page-count field is stored so the reopen test can check the group
        // options survive.
        library.getGroupOptions().getFields().add(pages.getUuid());
        library.persist();
        // The library and field changes are committed before any entries exist.
        Database.DB.commit();

        addEntry("Dune", 412);
        addEntry("Emma", 320);
        addEntry("Anna Karenina", 864);
    }

    @AfterAll
    static void closeDatabase() {
        Database.DB.db().close();
        System.clearProperty(SystemUtils.APP_DIR_PROPERTY);
    }

    private static FieldTemplate field(String name, FieldControllerBase controller, int number, FieldUsage usage) {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), name, controller, library.getUuid());
        template.setNumber(number);
        template.setUsage(usage);
        Database.DB.fields(library.getUuid()).put(template.getUuid(), template.createModel());
        return template;
    }

    private static void addEntry(String name, int pageCount) throws InterruptedException {
        // Each entry gets a creation time at least 5 ms after the previous one, so sorting by date
        // is not a tie; "Anna Karenina" is created last.
        Thread.sleep(5); // distinct creation times
        Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        entry.getField(title.getUuid()).getContent().setStringContent(name);
        entry.getField(pages.getUuid()).getContent().setIntContent(pageCount);
        entry.persist();
    }

    @Test
    void libraryFieldsAndEntriesAreReadBackAfterReopen() {
        // Closing and re-initialising forces the asserts below to read what was stored, not
        // objects still held in memory.
        Database.DB.db().close();
        Database.DB.init();

        LocalLibrary stored = Database.DB.libraries().get(library.getUuid());
        assertEquals("Books", stored.getTitle());
        assertEquals(List.of(1, 2), List.copyOf(EntryPages.fromJson(stored.getOptions().mEntryPages).getDefaultPage()._fieldIndexes));
        assertEquals(List.of(pages.getUuid()), stored.getGroupOptions().getFields());
        assertEquals("Pages", ModelUtils.getFieldsMap(library.getUuid()).get(pages.getUuid()).getTitle());

        // Entries are rebuilt from the stored models against the field templates that were read
        // back.
        List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(),
                ModelUtils.getFields(library.getUuid()), 0, library.getUuid());
        Entry dune = entries.stream().filter(e -> e.getTitle().equals("Dune")).findFirst().orElseThrow();
        assertEquals(412, dune.getField(pages.getUuid()).getContent().getIntContent());
        assertEquals(3, entries.size());
        // Local changes wait in the commits queue for the next push.
        assertTrue(Database.DB.isHaveEntriesCloudCommits(library.getUuid()));
    }

    @Test
    void loadEntriesServiceSortsBySortOptions() throws Exception {
        // Descending by page count: 864, 412, 320 gives Anna Karenina, Dune, Emma.
        SortOptions byPagesDesc = new SortOptions();
        byPagesDesc.getSort().add(new Pair<>(pages.getUuid(), SortOptions.DESC));
        assertEquals(List.of("Anna Karenina", "Dune", "Emma"), load(byPagesDesc));

        SortOptions byTitle = new SortOptions();
        byTitle.getSort().add(new Pair<>(title.getUuid(), SortOptions.ASC));
        // Ascending by title gives the same order here, because A, D and E are already
        // alphabetical.
        assertEquals(List.of("Anna Karenina", "Dune", "Emma"), load(byTitle));

        SortOptions byCreation = new SortOptions();
        byCreation.getSort().add(new Pair<>(SortOptions.SORT_BY_DATE, SortOptions.DESC));
        // Newest first puts the last-created entry, Anna Karenina, at the head of the list.
        assertEquals("Anna Karenina", load(byCreation).get(0));
    }

    /**
     * Runs the loader's task body synchronously: call() is reached through reflection and made
     * accessible, so no JavaFX thread or service start is needed and the result is available at
     * once.
     */
    private List<String> load(SortOptions sortOptions) throws Exception {
        Task<LoadEntriesService.LoadEntriesResult> task = new LoadEntriesService(library.getUuid(), sortOptions, null).createTask();
        Method call = task.getClass().getDeclaredMethod("call");
        call.setAccessible(true);
        LoadEntriesService.LoadEntriesResult result = (LoadEntriesService.LoadEntriesResult) call.invoke(task);
        return result.getEntries().stream().map(Entry::getTitle).collect(Collectors.toList());
    }

    @Test
    void pullKeepsTheStatusOfAnEntryWaitingForThePush() {
        Search.GET.init(); // the pull indexes what it merges
        LocalLibrary shelf = new LocalLibrary(MyUUIDGenerator.generate(), "ann", "flat:folder_blue.png");
        shelf.persist();
        Entry entry = Entry.createEmpty(List.of(), shelf.getUuid());
        entry.persist();
        // The pulled copy is taken from the stored model while the entry still has its first
        // status.
        EntryModel3 pulled = new EntryModel3(Database.DB.entries(shelf.getUuid()).get(entry.getUUID()));
        // Changing the status after the snapshot makes the pulled copy older than the local state.
        entry.changeStatus(1); // moved to the trash; the push has not run

        Database.DB.mergeEntries(shelf, List.of(pulled));
        // After the merge the stored status is still 1, the local value, not the one carried by
        // the pulled copy.
        assertEquals(1, Database.DB.entries(shelf.getUuid()).get(entry.getUUID()).getStatus());
    }
}
