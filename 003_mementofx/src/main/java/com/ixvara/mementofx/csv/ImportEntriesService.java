/*
 * Runs a CSV import as a JavaFX background service. After an overridable pre-import hook agrees,
 * it reads the configured file and skips rows before the start line. Each remaining row becomes a
 * new entry, with every mapped column passed through its parser. A row is dropped at its first
 * field-parse error. Accepted entries are batch-persisted, then a push service is started and, for
 * unencrypted libraries, the entries are indexed. Progress and one growing text log are published
 * through the task's progress and message properties, ending with processed, imported and error
 * counts.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.Search;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

public class ImportEntriesService extends Service<Void> {
    private static final Logger log = Logger.getLogger(ImportEntriesService.class.getName() );

    /**
     * Supplies the file, CSV format, 1-based start line and column descriptors read by the task.
     */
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
     * Runs on the task's background thread before the file is read; returning false ends the task
     * without importing, and the consumer appends text to the shared log and republishes it;
     * exceptions thrown here are not caught and fail the task.
     */
    protected boolean onBeforeImportEntries(Consumer<String> log) throws IOException, MementoAPI.MementoRequestException {
        return true;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                long beginTime = System.currentTimeMillis();
                // Holds the whole log; every updateMessage call publishes the full accumulated
                // text, not just the newest part.
                StringBuilder message = new StringBuilder();
                if (!onBeforeImportEntries(s -> {
                    message.append(s);
                    updateMessage(message.toString());
                })) {
                    return null;
                }

                // Fetched once; every entry created below is built from this same template
                // collection.
                Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
                List<Entry> entries = new ArrayList<>();
                int total = 0;
                try (InputStreamReader fileReader = new InputStreamReader(
                        new BOMInputStream(Files.newInputStream(options.getFile().toPath())),
                        StandardCharsets.UTF_8)) {
                    CSVParser parser = options.getCsvFormat().parse(fileReader);
                    final List<CSVRecord> records = parser.getRecords();
                    total = records.size() - (options.getBeginLine() - 1);
                    int line = 1;
                    // Each entry gets a creation time one millisecond after the previous one, so
                    // timestamps are distinct and rise in row order.
                    long lastCreationTime = new Date().getTime();
                    for (CSVRecord r : records) {
                        // Rows before the start line are skipped, but the line counter still
                        // advances so row numbers in the log match the file.
                        if (options.getBeginLine() > line) {
                            line++;
                            continue;
                        }
                        Entry entry = Entry.createEmpty(fields, library.getUuid(), new Date(lastCreationTime));
                        lastCreationTime++;
                        message.append("Row ").append(line).append(" ");
                        // A rejected row is still part of total, so it shows up in the error
                        // count.
                        if (parseFields(message, r, entry)) {
                            entries.add(entry);
                        }
                        // Progress is measured against all records, skipped leading rows included.
                        updateProgress(line++, records.size());
                        message.append("\n");
                        updateMessage(message.toString());
                    }
                } catch (Exception e) {
                    log.log(Level.WARNING, "Can't import from csv", e);
                    message.append(e.getLocalizedMessage()).append("\n");
                } finally {
                    // Runs after both normal completion and a caught failure; nothing is saved,
                    // pushed or indexed when no entry was accepted.
                    if (entries.size() > 0) {
                        persist(message, entries);

                        //start push
                        new PushEntriesService(library).start();

                        //start index
                        if (!library.isEncrypted()) {
                            index(message, entries);
                        }
                    }
                }
                message.append(CommonStrings.getString("csv.result.processed")).append(" ").append(total).append("\n");
                message.append(CommonStrings.getString("csv.result.imported")).append(" ").append(entries.size()).append("\n");
                // Errors are derived as total minus imported, e.g. 8 processed and 6 imported
                // report 2 errors.
                message.append(CommonStrings.getString("csv.result.errors")).append(" ").append(total - entries.size()).append("\n");

                updateMessage(message.toString());
                log.log(Level.INFO, "Import " + entries.size() + " entries for " + (System.currentTimeMillis() - beginTime) + " ms");
                return null;
            }

            // "OK" is appended only after batchPersist returns, so a failure there leaves the log
            // ending at "Saving ... ".
            private void persist(StringBuilder message, List<Entry> entries) {
                message.append("Saving ... ");
                updateMessage(message.toString());
                ModelUtils.batchPersist(library.getUuid(), entries);
                message.append("OK\n");
                updateMessage(message.toString());
            }

            private void index(StringBuilder message, List<Entry> entries) {
                message.append("Indexing ... ");
                updateMessage(message.toString());
                Search.GET.batchIndex(library.getUuid(), entries);
                message.append("OK\n");
                updateMessage(message.toString());
            }

            // Gathers relation attributes for a link field: each non-empty attribute column is
            // parsed into a list, and element i is stored at index i under the attribute
            // template's uuid, e.g. two parsed values fill indexes 0 and 1. A parse error here is
            // not caught locally and reaches parseFields, rejecting the row; the field's
            // attributes are set only if at least one value was stored.
            private void parseAttributes(CSVRecord r,
                                         EntryField field,
                                         List<CSVImportDialogController.ColumnImportDescriptor> attrDescriptors) {
                LinkToEntryFieldController.RelationAttributes attributes = new LinkToEntryFieldController.RelationAttributes();
                for (CSVImportDialogController.ColumnImportDescriptor attrDescriptor : attrDescriptors) {
                    FieldTemplate attrTemplate = attrDescriptor.templateProperty().get();
                    String value = r.isSet(attrDescriptor.getColumn()) ? r.get(attrDescriptor.getColumn()) : null;
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    List<EntryField> parsed = attrDescriptor.getParser().parseArray(attrTemplate, value, attrDescriptor.getParserOptions());
                    for (int i=0; i < parsed.size(); i++) {
                        attributes.put(i, attrTemplate.getUuid(), parsed.get(i).getContent());
                    }
                }
                if (!attributes.isEmpty()) {
                    field.setAttributes(attributes);
                }
            }

            // Fills the entry from each descriptor in order and returns false at the first parse
            // error, leaving later columns unparsed; on success the entry's title is appended to
            // the log line.
            private boolean parseFields(StringBuilder message, CSVRecord r, Entry entry) {
                for (CSVImportDialogController.ColumnImportDescriptor descriptor : options.getDescriptors()) {
                    FieldTemplate template = descriptor.templateProperty().get();
                    // The "author" template maps to the entry's author rather than to a field; an
                    // empty or absent value leaves the author unchanged.
                    if ("author".equals(template.getUuid())) {
                        String author = r.isSet(descriptor.getColumn()) ? r.get(descriptor.getColumn()) : null;
                        if (!StringUtils.isEmpty(author)) {
                            entry.setAuthor(author);
                        }
                        continue;
                    }
                    // Attribute columns are not fields of their own; they are read through
                    // parseAttributes when their link field is parsed.
                    if (descriptor.isAttribute()) {
                        continue;
                    }
                    EntryField field = entry.getField(template.getNumber());
                    try {
                        String value = r.isSet(descriptor.getColumn()) ? r.get(descriptor.getColumn()) : null;
                        // A missing or empty cell leaves the field at its empty default and does
                        // not reject the row.
                        if (StringUtils.isEmpty(value)) {
                            continue;
                        }

                        descriptor.getParser().parse(field, value, descriptor.getParserOptions());

                        // Attributes are parsed only after the link field itself parsed
                        // successfully.
                        if (field.getController() instanceof LinkToEntryFieldController) {
                            parseAttributes(r, field, options.getAttributesDescriptions(field.getTemplate()));
                        }
                    } catch (IFieldParser.FieldParseException e) {
                        message.append("Skipped, " + field.getTemplate().getTitle() + " " + e.getLocalizedMessage());
                        return false;
                    }
                }
                message.append(entry.getTitle());
                return true;
            }
        };
    }
}
