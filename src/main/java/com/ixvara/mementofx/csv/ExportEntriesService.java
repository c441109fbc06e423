/*
 * Writes a list of entries to a CSV file on a background JavaFX task, one row per entry and one
 * column per export descriptor. The header comes from the descriptors' column names, and each cell
 * comes from the exporter of that column's field template. Headers and cells line up only because
 * both walk the same descriptor list in the same order. A text log grows as rows finish and is
 * republished whole through the task message, with progress counted against the size of the entry
 * list.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVExportDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;

public class ExportEntriesService extends Service<Void> {

    private static final Logger log = Logger.getLogger(ExportEntriesService.class.getName());

    private CSVExportDialog.ExportOptions options;
    private LocalLibrary library;
    private List<Entry> entries;

    public ExportEntriesService(CSVExportDialog.ExportOptions options, LocalLibrary library, List<Entry> entries) {
        this.options = options;
        this.library = library;
        this.entries = entries;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                StringBuilder message = new StringBuilder();
                // The file is created or truncated before any row is written, and the finally
                // block closes the writer whether the rows succeed or fail.
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(options.getFile()), Charset.forName("UTF-8").newEncoder());
                CSVFormat csvFormat = options.getCsvFormat()
                        .withHeader(options.getDescriptors().stream().map(d -> d.columnProperty().get()).toArray(String[]::new));

                try {
                    CSVPrinter printer = new CSVPrinter(writer, csvFormat);

                    // One-based row counter, so after the third of ten entries the progress
                    // reports 3 of 10.
                    int line = 1;
                    for(Entry e : entries) {
                        message.append("Row ").append(line).append(" ").append(e.getTitle()).append(" ... ");
                        write(printer, e);
                        message.append("OK");
                        updateProgress(line++, entries.size());
                        message.append("\n");
                        updateMessage(message.toString());
                    }
                } catch (Exception e) {
                    // The first failing row ends the export: rows already printed stay in the
                    // file, and the exception text is added to the log.
                    log.log(Level.WARNING, "Can't export to csv", e);
                    message.append(e.getLocalizedMessage()).append("\n");
                } finally {
                    IOUtils.closeQuietly(writer);
                }

                updateMessage(message.toString());
                return null;
            }

            private void write(CSVPrinter printer, Entry e) throws IOException {
                for(CSVExportDialogController.ColumnExportDescriptor d : options.getDescriptors()) {
                    EntryField field = e.getField(d.templateProperty().get().getNumber());
                    // An empty field becomes a null cell, written by the printer according to the
                    // format's null handling, so the exporter only ever receives fields that hold
                    // values.
                    printer.print(field.isEmptyValue() ? null : field.getTemplate().getController().getExporter().format(field, d.getFormatterOptions()));
                }
                printer.println();
            }
        };
    }
}
