/*
 * Wraps the aggregation item editor in a dialog. The controller gets the field list and the
 * current item, and OK stays disabled while its disableSaveProperty is true. On OK the
 * controller's edited item becomes the result.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.controllers.AggrItemDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;

import javafx.scene.control.ButtonType;

public class AggrItemDialog extends DialogFXMLBase<AggrBuilder.FieldAggrItem, AggrItemDialogController > {

    public AggrItemDialog(List<FieldTemplate> fields, AggrBuilder.FieldAggrItem currentItem) {
        super("/views/aggr_item_dialog.fxml");
        getController().init(fields, currentItem);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().disableSaveProperty());
        // Any other button gives null, so showAndWait returns an empty Optional on Cancel.
        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? getController().getAggrItem() : null);
    }
}
