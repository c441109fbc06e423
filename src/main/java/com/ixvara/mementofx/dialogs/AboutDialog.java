/*
 * Shows the about view through the FXML dialog base, titled from the strings bundle, with Close as
 * its only button.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.AboutDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class AboutDialog extends DialogFXMLBase<ButtonType, AboutDialogController> {

    public AboutDialog() {
        super("/views/about_dialog.fxml");
        setTitle(CommonStrings.getString("about"));
        getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
    }
}
