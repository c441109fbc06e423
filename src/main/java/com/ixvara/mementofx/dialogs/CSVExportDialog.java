/*
 * Drives CSV export. The public open shows a save-file chooser and then this dialog, with its
 * controller prepared from the library and the chosen file. The dialog previews the first entry to
 * export. If the user confirms, the options go to an ExportEntriesService, which runs while a
 * ProgressLoggedDialog is shown. ExportOptions carries the CSV format, target file and column
 * descriptors from the controller to that service.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.csv.ExportEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.csv.CSVFormat;

public class CSVExportDialog extends DialogFXMLBase<CSVExportDialog.ExportOptions, CSVExportDialogController> {

    public CSVExportDialog(File file, LocalLibrary library, List<Entry> toExport) {
        super("/views/csv_export_dialog.fxml");
        setTitle(CommonStrings.getString("export"));
        getController().init(library, file);
        // Only the first entry is previewed. An empty toExport list makes get(0) throw
        // IndexOutOfBoundsException, so callers must pass at least one entry.
        getController().setPreviewEntry(toExport.get(0));

        // OK_DONE data puts the Export button where the platform places its confirm button. The
        // result converter matches this exact instance.
        ButtonType exportButtonType = new ButtonType(CommonStrings.getString("export"), ButtonBar.ButtonData.OK_DONE);

        getDialogPane().getButtonTypes().addAll(exportButtonType, ButtonType.CANCEL);
        setResultConverter(dialogButton -> dialogButton == exportButtonType ? getController().getExportOptions() : null);
    }

    public static File selectCSVFile(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("export.save_file"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // Only a .csv filter is offered. showSaveDialog returns null when the chooser is
        // cancelled.
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        return fileChooser.showSaveDialog(window);
    }

    public static void open(Window window, LocalLibrary library, List<Entry> toExport) {
        File selected = selectCSVFile(window);
        // A cancelled chooser ends the flow here, so no export dialog is built.
        if (selected != null) {
            open(library, selected, toExport);
        }
    }

    private static void open(LocalLibrary library, File selected, List<Entry> toExport) {
        CSVExportDialog exportDialog = new CSVExportDialog(selected, library, toExport);
        // showAndWait blocks until the dialog closes. The Optional is empty unless Export was
        // pressed, because the converter returns null for Cancel.
        Optional<CSVExportDialog.ExportOptions> options = exportDialog.showAndWait();
        if (options.isPresent()) {
            final ExportEntriesService exportService = new ExportEntriesService(options.get(), library, toExport);

            final ProgressLoggedDialog loggedDialog = new ProgressLoggedDialog(exportService);
            loggedDialog.setTitle(CommonStrings.getString("export"));
            // show() does not block, so the service starts and the feature event is recorded right
            // after the progress dialog appears.
            loggedDialog.show();

            exportService.start();
            MementoApp.app.gaEventHit("feature", "csv_export", null);
        }
    }

    /**
     * Set once in the constructor and read only through getters. It holds the choices the
     * controller produced when the user pressed Export.
     */
    public static class ExportOptions {
        private CSVFormat csvFormat;
        private File file;

        private List<CSVExportDialogController.ColumnExportDescriptor> descriptors;

        public ExportOptions(CSVFormat csvFormat, File file, List<CSVExportDialogController.ColumnExportDescriptor> descriptors) {
            this.csvFormat = csvFormat;
            this.file = file;
            this.descriptors = descriptors;
        }

        public CSVFormat getCsvFormat() {
            return csvFormat;
        }

        public File getFile() {
            return file;
        }

        public List<CSVExportDialogController.ColumnExportDescriptor> getDescriptors() {
            return descriptors;
        }
    }

}
