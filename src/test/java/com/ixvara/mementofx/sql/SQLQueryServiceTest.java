package com.ixvara.mementofx.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.SQLEntry;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.SystemUtils;

import com.ixvara.resources.CommonStrings;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SQLQueryServiceTest {

    @Test
    void queryRunsOverLibraryEntries() throws Exception {
        CommonStrings.GET.init(key -> key);
        if (System.getProperty(SystemUtils.APP_DIR_PROPERTY) == null)
            System.setProperty(SystemUtils.APP_DIR_PROPERTY, Files.createTempDirectory("sqltest").toString());
        try { Database.DB.libraries(); } catch (NullPointerException | IllegalAccessError e) { Database.DB.init(); }

        String libUUID = UUID.randomUUID().toString();
        LocalLibrary library = new LocalLibrary(libUUID, "me", null);
        library.setTitle("Books");
        FieldTemplate title = new FieldTemplate(UUID.randomUUID().toString(), "Title", new StringFieldController(), libUUID);
        title.setNumber(1);
        FieldTemplate author = new FieldTemplate(UUID.randomUUID().toString(), "Author", new StringFieldController(), libUUID);
        author.setNumber(2);
        Database.DB.fields(libUUID).put(title.getUuid(), title.createModel());
        Database.DB.fields(libUUID).put(author.getUuid(), author.createModel());
        String[][] books = {{"The Hobbit", "Tolkien"}, {"Dune", "Herbert"}, {"Silmarillion", "Tolkien"}};
        for (String[] book : books) {
            Entry entry = Entry.createEmpty(List.of(title, author), libUUID);
            entry.getField(title.getUuid()).getContent().setStringContent(book[0]);
            entry.getField(author.getUuid()).getContent().setStringContent(book[1]);
            Database.DB.entries(libUUID).put(entry.getUUID(), entry.createModel());
        }

        List<SQLEntry> rows = SQLQueryService.query("SELECT * FROM books WHERE author = 'Tolkien' ORDER BY title", List.of(library));
        assertEquals(2, rows.size());
        Entry first = rows.get(0).item();
        assertEquals(libUUID, first.getLibUUID());
        assertTrue(Database.DB.entries(libUUID).containsKey(first.getUUID()));
        assertEquals("Silmarillion", first.getField(title.getUuid()).getStringValue());

        List<SQLEntry> counts = SQLQueryService.query("SELECT Author, COUNT(*) AS N FROM Books GROUP BY Author", List.of(library));
        Set<String> values = counts.stream().map(r -> r.item().getFields().stream()
                .map(f -> f.getTemplate().getTitle() + "=" + f.getStringValue()).sorted().collect(Collectors.joining(",")))
                .collect(Collectors.toSet());
        assertEquals(Set.of("Author=Tolkien,N=2", "Author=Herbert,N=1"), values);
        assertFalse(Database.DB.entries(libUUID).containsKey(counts.get(0).item().getUUID()));

        assertThrows(Exception.class, () -> SQLQueryService.query("SELECT * FROM Films", List.of(library)));
    }
}
