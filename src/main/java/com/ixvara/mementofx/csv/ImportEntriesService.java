/*
 * Reads a UTF-8 CSV file on a background JavaFX task and turns each record from the chosen begin
 * line onward into a new, stored entry of the library. Afterwards it starts a push of the stored
 * entries and indexes them. Each column descriptor maps a CSV column to a field template and a
 * parser, and a field parse failure skips just that row. A subclass hook runs first and can cancel
 * the import. The text log grows row by row, is republished whole through the task message, and
 * ends with processed, imported and error counts.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.search.Search;
import com.ixvara.resources.CommonStrings;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportEntriesService extends Service<Void> {

    private static final Logger log = Logger.getLogger(ImportEntriesService.class.getName());

    private CSVImportDialog.ImportOptions options;
    private LocalLibrary library;

    public ImportEntriesService(LocalLibrary library, CSVImportDialog.ImportOptions options) {
        this.options = options;
        this.library = library;
    }

    public LocalLibrary getLibrary() {
        return library;
    }

    /**
     * Hook run on the task's background thread before the file is opened. The consumer appends
     * text to the task log and republishes it. Returning false ends the task with nothing imported
     * and no summary, and the default returns true so the import proceeds.
     */
    protected boolean onBeforeImportEntries(Consumer<String> log) throws Exception {
        return true;
    }


    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());

                StringBuilder message = new StringBuilder();
                if (!onBeforeImportEntries(s -> {
                    message.append(s);
                    updateMessage(message.toString());
                })) {
                    return null;
                }
                Reader fileReader = null;
                List<Entry> entries = new ArrayList<Entry>();
                int total = 0;
                try {
                    fileReader = new InputStreamReader(new FileInputStream(options.getFile()), StandardCharsets.UTF_8);
                    CSVParser parser = options.getCsvFormat().parse(fileReader);
                    // All records are read into memory first, so the row count is known for the
                    // progress and the totals.
                    List<CSVRecord> records = parser.getRecords();

                    total = records.size() - (options.getBeginLine() - 1);
                    int line = 1;
                    for(CSVRecord r : records) {
                        // Skipped rows still advance the one-based line counter, so the row
                        // numbers in the log match the file.
                        if(options.getBeginLine() > line) {
                            line++;
                            continue;
                        }

                        Entry entry = Entry.createEmpty(fields, library.getUuid());

                        message.append("Row ").append(line).append(" ");
                        if(parseFields(message, r, entry)) {
                            entry.persist();
                            entries.add(entry);
                        }
                        // Progress is the record's position in the file against all records, with
                        // skipped leading rows included.
                        updateProgress(line++, records.size());
                        message.append("\n");
                        updateMessage(message.toString());
                    }

                } catch (Exception e) {
                    log.log(Level.WARNING, "Can't import from csv", e);
                    message.append(e.getLocalizedMessage()).append("\n");
                } finally {
                    IOUtils.closeQuietly(fileReader);
                    // Runs even after a read error, so entries stored before the failure are still
                    // pushed and, for unencrypted libraries, indexed. Nothing is started when no
                    // entry was stored.
                    if(entries.size() > 0) {
                        new PushEntriesService(library).start();

                        if(!library.isEncrypted()) {
                            index(message, entries);
                        }
                    }
                }

                message.append(CommonStrings.getString("csv.result.processed")).append(" ").append(total).append("\n");
                message.append(CommonStrings.getString("csv.result.imported")).append(" ").append(entries.size()).append("\n");
                // Errors are the counted rows that were not imported: 9 processed and 7 imported
                // gives 2.
                message.append(CommonStrings.getString("csv.result.errors")).append(" ").append(total - entries.size()).append("\n");
                updateMessage(message.toString());
                return null;
            }

            private void index(StringBuilder message, List<Entry> entries) {
                message.append("Indexing ... ");
                updateMessage(message.toString());
                Search.GET.batchIndex(library.getUuid(), entries);
                message.append("OK\n");
                updateMessage(message.toString());
            }

            private boolean parseFields(StringBuilder message, CSVRecord r, Entry entry) {
                for(CSVImportDialogController.ColumnImportDescriptor descriptor : options.getDescriptors()) {
                    FieldTemplate template = descriptor.templateProperty().get();
                    // The author column sets the entry's author instead of a numbered field. A
                    // missing or empty cell leaves the author as it was.
                    if("author".equals(template.getUuid())) {
                        String author = (r.isSet(descriptor.getColumn())) ? r.get(descriptor.getColumn()) : null;
                        if(!StringUtils.isEmpty(author)) {
                            entry.setAuthor(author);
                        }
                        continue;
                    }


                    EntryField field = entry.getField(template.getNumber());
                    try {
                        // A column absent from this record, or an empty cell, leaves the field as
                        // the empty entry created it.
                        String value = (r.isSet(descriptor.getColumn())) ? r.get(descriptor.getColumn()) : null;
                        if(StringUtils.isEmpty(value)) {
                            continue;
                        }
                        descriptor.getParser().parse(field, value, descriptor.getParserOptions());
                    } catch (IFieldParser.FieldParseException e) {
                        message.append("Skipped, "+ field.getTemplate().getTitle()+" "+ e.getLocalizedMessage());
                        return false;
                    }
                }

                message.append(entry.getTitle());
                return true;
            }
        };
    }
}
