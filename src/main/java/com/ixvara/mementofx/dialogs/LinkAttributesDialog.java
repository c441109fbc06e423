/*
 * Edits one link's attribute fields through the FXML dialog base. The controller is first given
 * the library and fields, then supplies the binding that disables OK and, on OK, the edited
 * attributes.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LinkAttributesDialogController;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;
import java.util.List;

import javafx.scene.control.ButtonType;

/**
 * Edits the attributes of one link to an entry. OK stays disabled while a field fails validation.
 */
public class LinkAttributesDialog extends DialogFXMLBase<Collection<EntryField>, LinkAttributesDialogController> {

    public LinkAttributesDialog(LocalLibrary library, List<EntryField> attrFields) {
        super("/views/link_attributes_dialog.fxml");
        setResizable(true);
        getController().init(library, attrFields);
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().createSaveButtonDisabled());
        // Cancel or closing gives null, so the caller receives no attributes.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? getController().getAttributes() : null);
    }
}
