/*
 * Lets the user build a new library from a CSV file. After a file is chosen, this dialog's
 * controller sets up the library and column mapping, and pressing Create turns that into a
 * CreateLibraryFromCSVTask. open then feeds the task to a FreshImportEntriesService shown in a
 * progress dialog, and passes the new library to the caller once the import succeeds.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CreateLibraryFromCSVDialogController;
import com.ixvara.mementofx.csv.FreshImportEntriesService;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class CreateLibraryFromCSVDialog extends DialogFXMLBase<CreateLibraryFromCSVDialog.CreateLibraryFromCSVTask, CreateLibraryFromCSVDialogController> {
    public CreateLibraryFromCSVDialog(File file) {
        super("/views/create_library_from_csv_dialog.fxml");
        setTitle(CommonStrings.getString("create.library.csv"));
        getController().init(file);
        setResizable(true);
        ButtonType importButton = new ButtonType(CommonStrings.getString("create"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, importButton);

        setResultConverter(param -> param == importButton ? getController().createImportTask() : null);

        Button node = (Button)getDialogPane().lookupButton(importButton);
        // Not the default button, so pressing Enter in an input does not trigger creation.
        node.setDefaultButton(false);
        node.addEventFilter(ActionEvent.ACTION, ae -> {
            // While the controller reports the setup as not correct, the click is consumed and the
            // dialog stays open, so the result converter only runs on a valid setup.
            if (!getController().isCorrect()) {
                ae.consume();
            }
        });

        UIUtils.createHelpButton(this, "creating-a-new-library-via-csv-import", ButtonBar.ButtonData.LEFT);
    }

    /**
     * Carries the library to create, its field templates and the import options into the import
     * service.
     */
    public record CreateLibraryFromCSVTask(LocalLibrary library, List<FieldTemplate> fields, CSVImportDialog.ImportOptions importOptions) {}

    public static void open(Window window, Consumer<LocalLibrary> importCallback) {
        File file = CSVImportDialog.selectCSVFile(window);
        if (file == null) {
            return;
        }

        new CreateLibraryFromCSVDialog(file).showAndWait().ifPresent(task -> {
            FreshImportEntriesService importService = new FreshImportEntriesService(task.library, task.fields, task.importOptions);
            ProgressLoggedDialog progressDialog = new ProgressLoggedDialog(importService);
            progressDialog.setTitle(CommonStrings.getString("import"));
            progressDialog.show();
            // The callback receives the task's library, and only when the service succeeds.
            importService.setOnSucceeded(workerStateEvent -> importCallback.accept(task.library));
            importService.start();
            MementoApp.app.gaEventHit("feature", "csv_library_import", null);
        });
    }
}
