/*
 * Displays a library's information. The descriptor goes to the controller's option method, and its
 * model title becomes the window title. Close is the only button.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.controllers.LibraryInfoController;

import javafx.scene.control.ButtonType;

public class LibraryPropertiesDialog extends DialogFXMLBase<Void, LibraryInfoController> {

    public LibraryPropertiesDialog(LibraryDescriptor3 descriptor3) {
        super("/views/library_info_grid.fxml");
        getController().option(descriptor3);
        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        setTitle(descriptor3.mModel.mTitle);
    }

}
