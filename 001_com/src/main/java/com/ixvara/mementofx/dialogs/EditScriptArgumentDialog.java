/*
 * Edits a script argument held as a `FieldTemplate` in an application-modal dialog. The controller
 * receives the argument and a customiser for its `PropertySheet`; OK returns the controller's
 * argument and any other close returns null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EditScriptArgumentDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.function.Consumer;

import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import org.controlsfx.control.PropertySheet;

public class EditScriptArgumentDialog extends DialogFXMLBase<FieldTemplate, EditScriptArgumentDialogController> {
    public EditScriptArgumentDialog(FieldTemplate argument, Consumer<PropertySheet> customizer) {
        super("/views/edit_script_argument_dialog.fxml");
        // `APPLICATION_MODAL` blocks input to every other window of the application until this
        // dialog closes.
        initModality(Modality.APPLICATION_MODAL);

        getController().init(argument, customizer);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(buttonType -> (buttonType == ButtonType.OK) ? getController().getArgument() : null);
    }
}
