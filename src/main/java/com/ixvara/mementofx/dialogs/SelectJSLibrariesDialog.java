package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.SelectJSLibrariesController;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;

/**
 * Picks the JavaScript libraries of a script from the known repositories. The result, on OK, is
 * the checked libraries.
 */
public class SelectJSLibrariesDialog extends DialogFXMLBase<List<String>, SelectJSLibrariesController> {

    public SelectJSLibrariesDialog(List<String> libraries) {
        super("/views/select_js_libraries.fxml");
        setTitle(CommonStrings.getString("script.js_libraries"));
        setResizable(true);
        getController().init(libraries);
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? getController().getSelectedLibraries() : null);
    }
}
