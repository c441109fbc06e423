/*
 * Modal dialog, built from an FXML view, that edits one script argument held as a FieldTemplate.
 * The controller is given the argument before the buttons are added.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.EditScriptArgumentDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

public class EditScriptArgumentDialog extends DialogFXMLBase<FieldTemplate, EditScriptArgumentDialogController> {
    public EditScriptArgumentDialog(FieldTemplate argument) {
        super("/views/edit_script_argument_dialog.fxml");

        setTitle(CommonStrings.getString("argument.add"));
        initModality(Modality.APPLICATION_MODAL);

        getController().init(argument);

        getDialogPane().getButtonTypes().addAll(
                ButtonType.CANCEL,
                ButtonType.OK
        );
        // OK returns the controller's current argument; Cancel or closing the window returns null.
        setResultConverter(buttonType -> (buttonType == ButtonType.OK) ? getController().getArgument() : null);
    }
}
