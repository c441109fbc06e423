/*
 * Edits a library filter. The controller gets the current filter and the field templates keyed by
 * string, and on OK its getResult becomes the dialog result; Cancel gives null. OK is never
 * disabled here, so any validation must happen in the controller.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.FilterDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.scene.control.ButtonType;

public class FilterDialog extends DialogFXMLBase<LibraryFilter, FilterDialogController> {

    public FilterDialog(final LibraryFilter filter, Map<String, FieldTemplate> fieldTemplates) {
        super("/views/library_filter_dialog.fxml");
        getController().setFilter(filter, fieldTemplates);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setTitle(CommonStrings.getString("filter"));

        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? getController().getResult() : null);
    }
}
