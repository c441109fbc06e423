/*
 * Asks for a web page subdomain and returns it as the dialog result. The controller enables OK and
 * delivers the accepted value through the callback given to init.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.AddWebPageSubdomainDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;

public class AddWebPageSubdomainDialog extends DialogFXMLBase<String, AddWebPageSubdomainDialogController> {
    public AddWebPageSubdomainDialog() {
        super("/views/add_web_page_subdomain_dialog.fxml");
        setTitle(CommonStrings.getString("web.page.subdomain.title"));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // Consuming the action stops OK from closing the dialog by itself; the init callback sets
        // the result and closes the dialog.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            getController().take();
            ae.consume();
        });
        getController().init((subdomain) -> {
            setResult(subdomain);
            close();
        });
        okButton.disableProperty().bind(getController().getDisableOK());
        // Buttons never produce a result, so Cancel yields an empty Optional, and only setResult
        // in the callback supplies one.
        setResultConverter((param) -> null);
    }
}
