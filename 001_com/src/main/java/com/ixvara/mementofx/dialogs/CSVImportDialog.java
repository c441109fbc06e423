/*
 * Imports entries into a library from a CSV file. `open(Window, ...)` shows a file chooser. If a
 * file is picked, the private `open` shows this FXML-backed dialog, whose controller is
 * initialised with the library and file. Confirming turns the controller's settings into an
 * `ImportOptions`. Those options are handed to an `ImportEntriesService`, which runs behind a
 * `ProgressLoggedDialog`. `ImportOptions` carries the file, the CSV format, the first line to read
 * and the column descriptors that map to a field.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.ImportEntriesService;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.csv.CSVFormat;

public class CSVImportDialog extends DialogFXMLBase<CSVImportDialog.ImportOptions, CSVImportDialogController> {

    public CSVImportDialog(File file, LocalLibrary library) {
        super("/views/csv_import_dialog.fxml");
        setTitle(CommonStrings.getString("import"));
        // `getController()` is usable here because the superclass constructor has already loaded
        // the FXML, so the controller gets the library and file before any button is added.
        getController().init(library, file);

        ButtonType importButton = new ButtonType(CommonStrings.getString("import"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(importButton, ButtonType.CANCEL);
        UIUtils.createHelpButton(this, "importing-exporting-data", ButtonBar.ButtonData.LEFT);

        // Only the Import button yields options; Cancel or closing the window gives null, so
        // `showAndWait` returns an empty `Optional` and nothing is imported.
        setResultConverter(buttonType -> (buttonType == importButton) ? getController().getImportOptions() : null);
    }

    public static File selectCSVFile(Window window){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("import.open_file"));
        // The chooser starts in the user's home directory, read from the standard `user.home`
        // system property.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        return fileChooser.showOpenDialog(window);
    }

    public static void open(Window window, LocalLibrary library, EventHandler<WorkerStateEvent> importCallback){
        File file = selectCSVFile(window);
        // `showOpenDialog` returns null when the user dismisses the chooser, in which case no
        // import dialog is opened.
        if(file != null)
            open(library, file, importCallback);
    }

    private static void open(LocalLibrary library, File file, EventHandler<WorkerStateEvent> importCallback) {
        // `showAndWait` blocks until the dialog closes, so the import only starts after the user
        // has confirmed.
        final Optional<CSVImportDialog.ImportOptions> importOptions = new CSVImportDialog(file, library).showAndWait();
        if (importOptions.isPresent()) {
            final ImportEntriesService importService = new ImportEntriesService(library, importOptions.get());

            ProgressLoggedDialog progressDialog = new ProgressLoggedDialog(importService);
            progressDialog.setTitle(CommonStrings.getString("import"));
            progressDialog.show();

            // The callback is attached before `start()` so the success event cannot be missed;
            // only the succeeded state reaches it, not failure or cancellation.
            importService.setOnSucceeded(importCallback);
            importService.start();

            MementoApp.app.gaEventHit("feature", "csv_import", null);
        }
    }
    public static class ImportOptions {
        private CSVFormat csvFormat;
        private File file;
        private List<CSVImportDialogController.ColumnImportDescriptor> descriptors;
        private int beginLine;

        public ImportOptions(File file, CSVFormat csvFormat, int beginLine, List<CSVImportDialogController.ColumnImportDescriptor> descriptors) {
            this.file = file;
            this.csvFormat = csvFormat;
            // Columns whose descriptor reports `isHaveField` false are dropped here, keeping their
            // order. For example, five columns with three mapped give a list of three, and every
            // getter sees only those.
            this.descriptors = descriptors.stream().filter(CSVImportDialogController.ColumnImportDescriptor::isHaveField).collect(Collectors.toList());
            this.beginLine = beginLine;
        }

        public CSVFormat getCsvFormat() {
            return csvFormat;
        }

        public File getFile() {
            return file;
        }

        public List<CSVImportDialogController.ColumnImportDescriptor> getDescriptors() {
            return descriptors;
        }

        /**
         * Keeps the descriptors whose template is a `FieldAttributeTemplate` belonging to the
         * given template. Ownership is matched by UUID equality rather than object identity, so a
         * different instance of the same template still matches.
         */
        public List<CSVImportDialogController.ColumnImportDescriptor> getAttributesDescriptions(FieldTemplate template){
            return descriptors.stream()
                    .filter(d -> d.templateProperty().get() instanceof LinkToEntryFieldController.FieldAttributeTemplate)
                    .filter(d -> ((LinkToEntryFieldController.FieldAttributeTemplate)d.templateProperty().get()).getTemplate().getUuid().equals(template.getUuid()))
                    .collect(Collectors.toList());
        }

        public int getBeginLine() {
            return beginLine;
        }
    }
}
