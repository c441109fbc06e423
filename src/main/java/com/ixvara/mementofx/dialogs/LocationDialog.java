/*
 * Lets the user pick locations. OK stays disabled while the controller's selected list is empty.
 * On OK each selected item becomes a new MapObject built from its position and title; Cancel gives
 * null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LocationDialogController;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;

public class LocationDialog extends DialogFXMLBase<List<MapFieldController.MapObject>, LocationDialogController> {

    public LocationDialog() {
        super("/views/location_dialog.fxml");
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.isEmpty(getController().getSelected()));
        // The result is a new list of new MapObjects, not the controller's observable selection.
        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? getController().getSelected().
                stream().map(m -> new MapFieldController.MapObject(m.getPosition(), m.getTitle())).collect(Collectors.toList()) : null );
    }

}
