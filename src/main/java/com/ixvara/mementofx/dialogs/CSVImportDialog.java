/*
 * Drives CSV import along the same path as export. The public open lets the user pick a file, then
 * shows this dialog with its controller prepared for the library and that file. On confirm it
 * starts an ImportEntriesService behind a ProgressLoggedDialog and wires the caller's onSucceed
 * handler to the service. ImportOptions carries the file, the CSV format, the begin line and only
 * those column descriptors that map to a field.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.ImportEntriesService;
import com.ixvara.mementofx.db.models.LocalLibrary;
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
        getController().init(library, file);

        ButtonType importButtonType = new ButtonType(CommonStrings.getString("import"), ButtonBar.ButtonData.OK_DONE);

        getDialogPane().getButtonTypes().addAll(importButtonType, ButtonType.CANCEL);
        setResultConverter(dialogButton -> dialogButton == importButtonType ? getController().getImportOptions() : null);
    }

    public static File selectCSVFile(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("import.open_file"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // No extension filter is set, so any file can be picked. A null return means the chooser
        // was cancelled.
        return fileChooser.showOpenDialog(window);
    }

    /**
     * If either the chooser or the dialog is cancelled, nothing is imported and onSucceed is never
     * attached to a service.
     */
    public static void open(Window window, LocalLibrary library, EventHandler<WorkerStateEvent> onSucceed) {
        File selected = selectCSVFile(window);
        if (selected != null) {
            open(library, selected, onSucceed);
        }
    }

    private static void open(LocalLibrary library, File selected, EventHandler<WorkerStateEvent> onSucceed) {
        CSVImportDialog importDialog = new CSVImportDialog(selected, library);
        // The Optional is empty unless the Import button was pressed, since the converter returns
        // null for Cancel.
        Optional<CSVImportDialog.ImportOptions> options = importDialog.showAndWait();
        if (options.isPresent()) {

            final ImportEntriesService importService = new ImportEntriesService(library, options.get());

            final ProgressLoggedDialog loggedDialog = new ProgressLoggedDialog(importService);
            loggedDialog.setTitle(CommonStrings.getString("import"));
            loggedDialog.show();

            // The handler is attached before start(), so it is in place for the whole run of the
            // service.
            importService.setOnSucceeded(onSucceed);
            importService.start();
            MementoApp.app.gaEventHit("feature", "csv_import", null);
        }
    }

    public static class ImportOptions {
        private CSVFormat csvFormat;
        private File file;
        private List<CSVImportDialogController.ColumnImportDescriptor> descriptors;
        private int beginLine;

        /**
         * Descriptors whose isHaveField is false are dropped here, so the service only sees
         * columns mapped to a field. For example, five columns with two mapped leave a list of
         * two. The file comes before the format, the reverse of ExportOptions.
         */
        public ImportOptions(File file, CSVFormat csvFormat, int beginLine, List<? extends CSVImportDialogController.ColumnImportDescriptor> descriptors) {
            this.file = file;
            this.csvFormat = csvFormat;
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

        public int getBeginLine() {
            return beginLine;
        }
    }
}
