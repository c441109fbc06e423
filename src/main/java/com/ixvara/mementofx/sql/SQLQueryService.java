/*
 * search() stores the SQL and restarts the service, and the task snapshots that text and calls
 * query() with every library. query() opens a fresh unnamed in-memory H2 database per call. It
 * then builds and fills tables only for libraries whose title appears as a whole word in the SQL,
 * runs the statement and maps its rows through readResult. The database exists only while the
 * connection is open, so no table persists between queries.
 */
package com.ixvara.mementofx.sql;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SQLEntry;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.StringFieldController;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Runs an SQL query over the entries of the libraries it names. Each named library becomes a table
 * of an in-memory database: the table is the library title, every field a column named by the
 * field title, and the hidden column _uuid holds the entry UUID. Result rows that carry _uuid give
 * the stored entries with the selected fields; other rows give entries of text columns.
 */
public class SQLQueryService extends Service<List<SQLEntry>> {
    /**
     * Compared ignoring case, so a field titled _UUID is skipped and the column name stays unique.
     */
    static final String UUID_COLUMN = "_uuid";
    /**
     * An unnamed mem database is private to its connection. The settings keep identifier case as
     * written while matching identifiers ignoring case.
     */
    private static final String DB_URL = "jdbc:h2:mem:;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private String sql;

    public void search(String sql) {
        // restart cancels a task that is still running and starts a new one with this SQL.
        this.sql = sql;
        restart();
    }

    @Override
    protected Task<List<SQLEntry>> createTask() {
        // Read when the task is created, so a later search() cannot change the SQL this task runs.
        final String query = sql;
        return new Task<>() {
            @Override
            protected List<SQLEntry> call() throws Exception {
                return query(query, Database.DB.libraries().values());
            }
        };
    }

    static List<SQLEntry> query(String sql, Collection<LocalLibrary> libraries) throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL)) {
            Map<String, TableLibrary> tables = new HashMap<>();
            for (LocalLibrary library : libraries) {
                String table = library.getTitle();
                // Libraries with no title, with a title already used (ignoring case), or not named
                // in the SQL get no table. Of two libraries titled Books, only the first one
                // iterated is loaded.
                if (table == null || tables.containsKey(table.toLowerCase(Locale.ROOT)) || !isNamed(sql, table)) continue;
                tables.put(table.toLowerCase(Locale.ROOT), createTable(connection, library));
            }
            // executeQuery accepts only statements that return a result set. The database goes
            // away when the connection closes after reading.
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
                return readResult(rs, tables);
            }
        }
    }

    /**
     * Matches the title as a whole token, ignoring case: Books is found in "select * from books"
     * but not in "bookshelf" or "MyBooks_2". A title inside a string literal or comment also
     * counts.
     */
    private static boolean isNamed(String sql, String title) {
        return Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(title) + "(?![\\p{L}\\p{N}_])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(sql).find();
    }

    /**
     * Doubles embedded quotes so any title becomes a quoted identifier: My "A" list becomes "My
     * ""A"" list".
     */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Links a table to its library and maps lower-cased column titles to the fields those columns
     * hold.
     */
    private record TableLibrary(LocalLibrary library, Map<String, FieldTemplate> fieldsByTitle) {}

    private static TableLibrary createTable(Connection connection, LocalLibrary library) throws SQLException {
        Map<String, FieldTemplate> columns = new LinkedHashMap<>();
        // Fields are taken in sorted order. When titles repeat ignoring case, the first in that
        // order keeps the column, and untitled fields get none.
        for (FieldTemplate field : ModelUtils.getFields(library.getUuid()).stream().sorted().collect(Collectors.toList())) {
            if (field.getTitle() != null && !UUID_COLUMN.equalsIgnoreCase(field.getTitle()))
                columns.putIfAbsent(field.getTitle().toLowerCase(Locale.ROOT), field);
        }

        // _uuid comes first, so the first insert placeholder is the entry UUID and the rest follow
        // the column map's order.
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(quote(library.getTitle()))
                .append(" (").append(quote(UUID_COLUMN)).append(" VARCHAR");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(quote(library.getTitle())).append(" VALUES (?");
        for (FieldTemplate field : columns.values()) {
            ddl.append(", ").append(quote(field.getTitle())).append(isNumeric(field) ? " DOUBLE" : " VARCHAR");
            insert.append(", ?");
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(ddl.append(")").toString());
        }

        // Entries are rebuilt from stored models with every library field, so each value can be
        // read by field UUID.
        List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(),
                ModelUtils.getFields(library.getUuid()), 0, library.getUuid());
        try (PreparedStatement statement = connection.prepareStatement(insert.append(")").toString())) {
            for (Entry entry : entries) {
                statement.setString(1, entry.getUUID());
                int i = 2;
                for (FieldTemplate field : columns.values()) {
                    EntryField value = entry.getField(field.getUuid());
                    // Missing or empty values become typed SQL NULLs, as does a numeric value
                    // whose controller returns no number.
                    if (value == null || value.isEmptyValue()) {
                        statement.setNull(i++, isNumeric(field) ? Types.DOUBLE : Types.VARCHAR);
                    } else if (isNumeric(field)) {
                        // A column is numeric only when its controller implements
                        // IFieldDoubleValue, which is what makes this cast hold.
                        Double number = ((IFieldDoubleValue) field.getController()).getDoubleValue(value);
                        if (number == null) statement.setNull(i++, Types.DOUBLE);
                        else statement.setDouble(i++, number);
                    } else {
                        statement.setString(i++, value.getStringValue());
                    }
                }
                statement.addBatch();
            }
            // All rows of one library are inserted in a single batch.
            statement.executeBatch();
        }
        return new TableLibrary(library, columns);
    }

    private static boolean isNumeric(FieldTemplate field) {
        return field.getController() instanceof IFieldDoubleValue;
    }

    /**
     * Only the first _uuid column in the result decides the row library. Its table name picks
     * which library's columns map back to stored entry fields.
     */
    private static List<SQLEntry> readResult(ResultSet rs, Map<String, TableLibrary> tables) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();

        int uuidColumn = -1;
        TableLibrary rowTable = null;
        for (int i = 1; i <= count; ++i) {
            if (UUID_COLUMN.equalsIgnoreCase(meta.getColumnLabel(i))) {
                uuidColumn = i;
                // When the table reported for _uuid is not one built here, rowTable stays null and
                // every row becomes text only.
                rowTable = tables.get(meta.getTableName(i).toLowerCase(Locale.ROOT));
                break;
            }
        }

        // A column is a library field when it comes from the table of the rows' library under its
        // field title; every other column, and every column of a row with no stored entry, is text.
        FieldTemplate[] fields = new FieldTemplate[count + 1];
        // Both arrays are indexed like JDBC columns, starting at 1, so slot 0 is unused.
        FieldTemplate[] texts = new FieldTemplate[count + 1];
        for (int i = 1; i <= count; ++i) {
            if (i == uuidColumn) continue;
            TableLibrary table = tables.get(meta.getTableName(i).toLowerCase(Locale.ROOT));
            if (table != null && table == rowTable)
                fields[i] = table.fieldsByTitle().get(meta.getColumnName(i).toLowerCase(Locale.ROOT));
            // The id includes the column index so equal labels stay distinct: two columns labelled
            // price become price#2 and price#3.
            texts[i] = new FieldTemplate(meta.getColumnLabel(i) + "#" + i, meta.getColumnLabel(i), new StringFieldController(), null);
        }

        List<SQLEntry> result = new ArrayList<>();
        while (rs.next()) {
            // A null _uuid value, such as from an outer join, also yields a text-only row.
            String uuid = rowTable != null ? rs.getString(uuidColumn) : null;
            Entry entry = null;
            if (uuid != null) {
                List<FieldTemplate> rowFields = new ArrayList<>();
                for (int i = 1; i <= count; ++i) if (fields[i] != null) rowFields.add(fields[i]);
                // Loads the stored entry with just the selected library fields. When no entry
                // comes back, the row falls back to text.
                entry = ModelUtils.getEntry(rowTable.library().getUuid(), uuid, rowFields);
            }
            boolean stored = entry != null;
            if (!stored) entry = Entry.createEmpty(new ArrayList<>(), null);
            for (int i = 1; i <= count; ++i) {
                // Skips the _uuid column, and in stored rows skips columns already filled from the
                // entry. Every other column, including library fields of a text-only row, is added
                // as text.
                if (texts[i] == null || (stored && fields[i] != null)) continue;
                EntryField field = EntryField.createDefault(texts[i]);
                field.getContent().setStringContent(rs.getString(i));
                entry.putField(field);
            }
            // Results keep the order of the SQL result rows.
            result.add(new SQLEntry(entry));
        }
        return result;
    }
}
