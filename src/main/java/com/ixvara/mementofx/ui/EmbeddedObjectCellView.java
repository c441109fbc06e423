/*
 * Loads a list-row layout for an embedded object, with this object as controller, then shows the
 * object's title and description. The description label collapses and takes no space whenever its
 * text is empty.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class EmbeddedObjectCellView {
    @FXML
    HBox listCell;
    @FXML
    Label name;
    @FXML
    Label hint;

    public EmbeddedObjectCellView(EmbeddedObjectFieldController.EmbeddedObject object) {
        // The helper fills the FXML fields, so it must run before the labels are touched.
        new FXMLLoaderHelper<>("/views/embedded_object_list_cell.fxml", this);
        name.setText(object.getTitle());
        hint.setText(object.getDescription());
        hint.visibleProperty().bind(hint.textProperty().isNotEmpty());
        hint.managedProperty().bind(hint.visibleProperty());
    }

    public HBox getListCell() {
        return listCell;
    }
}
