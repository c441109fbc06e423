package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.controllers.ActionArgumentsDialogController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;

import javafx.scene.control.ButtonType;

/**
 * Asks for the arguments of a script action before it runs. The result, on OK, is the argument
 * fields with the values entered; Cancel gives no result and the action does not run.
 */
public class ActionArgumentsDialog extends DialogFXMLBase<Collection<EntryField>, ActionArgumentsDialogController> {

    public ActionArgumentsDialog(LocalLibrary library, Trigger action, Collection<FieldTemplate> argumentTemplates) {
        super("/views/action_arguments_dialog.fxml");
        setTitle(action.getName());
        setResizable(true);
        getController().init(library, Entry.createEmpty(argumentTemplates, library.getUuid()));
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? getController().getArguments() : null);
    }
}
