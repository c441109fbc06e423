package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LibraryFiltersController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;

import java.util.List;
import java.util.Map;

import javafx.scene.control.ButtonType;

/**
 * Edits a list of filters (add, copy, delete, reorder, each filter's rules). The result, on OK, is
 * the edited list in its new order.
 */
public class LibraryFiltersDialog extends DialogFXMLBase<List<LibraryFilter>, LibraryFiltersController> {

    public LibraryFiltersDialog(List<LibraryFilter> filters, String selectedFilterId, Map<String, FieldTemplate> fields) {
        super("/views/library_filters_dialog.fxml");
        setResizable(true);
        getController().setFilters(filters, selectedFilterId, fields);
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? getController().getResult() : null);
    }
}
