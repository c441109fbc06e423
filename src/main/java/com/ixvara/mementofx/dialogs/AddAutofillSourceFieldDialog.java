/*
 * Asks the user for one autofill rule for a source. The controller is set up from the source, the
 * field templates and the withoutPosition flag. On OK its string and integer pair becomes the
 * dialog result, and Cancel gives null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.controllers.AddAutofillSourceFieldDialogController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.util.Pair;

public class AddAutofillSourceFieldDialog extends DialogFXMLBase<Pair<String, Integer>, AddAutofillSourceFieldDialogController > {

    public AddAutofillSourceFieldDialog(final DesktopAutoFillSourceBase source, List<FieldTemplate> templates, final boolean withoutPosition) {
        super("/views/add_autofill_source_field_dialog.fxml");
        getController().init(source, templates, withoutPosition);
        setTitle(CommonStrings.getString("autofill.add_rule"));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? getController().getResult() : null);
        // The controller's binding enables or disables OK as its inputs change. The lookup comes
        // after the button types are added, since lookupButton finds only buttons already on the
        // pane.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableBinding());
    }

}
