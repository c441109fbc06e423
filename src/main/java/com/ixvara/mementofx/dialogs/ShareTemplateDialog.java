package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.ShareTemplateController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

/**
 * Asks how to publish a library's templates in the catalog; the result, on OK, is what to send.
 */
public class ShareTemplateDialog extends DialogFXMLBase<ShareTemplateController.ShareTemplateItem, ShareTemplateController> {

    public ShareTemplateDialog(String libraryTitle, String icon, String bodyJson) {
        super("/views/share_template_dialog.fxml");
        setTitle(CommonStrings.getString("catalog.share"));
        getController().init(libraryTitle, icon, bodyJson);
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableOK());
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? getController().getTemplateItem() : null);
    }
}
