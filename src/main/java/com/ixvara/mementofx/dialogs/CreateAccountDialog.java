/*
 * Shows a registration form whose OK button asks the controller to register instead of closing the
 * dialog. On success the controller's callback stores the returned pair as the result, records a
 * register feature event and closes the dialog. OK is disabled while the controller's getDisableOK
 * binding is true.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.CreateAccountDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.util.Pair;

public class CreateAccountDialog extends DialogFXMLBase<Pair<String, String>, CreateAccountDialogController > {

    public CreateAccountDialog() {
        super("/views/create_account_dialog.fxml");
        setTitle(CommonStrings.getString("register"));
        getController().setRegisterCallback(authPair -> {
            setResult(authPair);
            MementoApp.app.gaEventHit("feature", "register", null);
            close();
        });
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().getDisableOK());

        //забиндено на кнопку для избежания закрытия диалога при нажатии
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, ae -> {
            getController().register();
            ae.consume();
        });

        // The converter returns null for every button, so the only non-null result is the one set
        // in the register callback. Cancel therefore yields an empty Optional.
        setResultConverter(dialogButton -> null );
    }

    /**
     * Returns this, so the flag can be set in a chain right after the constructor.
     */
    public CreateAccountDialog setSlave(boolean slave) {
        getController().setSlave(slave);
        return this;
    }

}
