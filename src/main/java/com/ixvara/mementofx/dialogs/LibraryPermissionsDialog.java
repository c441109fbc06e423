/*
 * Shows the permissions view for one library, with the controller initialised from it and a single
 * Close button.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LibraryPermissionsController;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class LibraryPermissionsDialog extends DialogFXMLBase<ButtonType, LibraryPermissionsController > {

    public LibraryPermissionsDialog(final LocalLibrary library) {
        super("/views/permissions.fxml");
        setTitle(CommonStrings.getString("library.permissions"));
        getController().init(library);
        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
    }

}
