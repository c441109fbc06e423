/*
 * Edits one aggregation item over the given field templates. The controller receives the
 * templates, the item and the dialog pane. OK stays disabled while the controller's `disableSave`
 * property is true, and OK returns the controller's aggregation item while any other close returns
 * null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.controllers.AggrItemDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;

public class AggrItemDialog extends DialogFXMLBase<AggrBuilder.FieldAggrItem, AggrItemDialogController> {

    public AggrItemDialog(final List<FieldTemplate> templates, final AggrBuilder.FieldAggrItem item) {
        super("/views/aggr_item_dialog.fxml");
        getController().init(templates, item, getDialogPane());
        setTitle(CommonStrings.getString("aggregation"));
        UIUtils.setDialogIcon(this, "/images/toolbar/Sigma-16.png");

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // `lookupButton` finds the OK node only after the button types have been added, so this
        // line must follow the `addAll`.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().disableSaveProperty());

        setResultConverter(buttonType -> buttonType == ButtonType.OK ? getController().getAggrItem() : null);
    }
}
