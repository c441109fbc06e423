/*
 * Password prompt for an encrypted library: a password field sits above a hidden red error label,
 * and OK is guarded twice. OK stays disabled while the field is empty. An event filter also checks
 * the typed text against the stored hash before the dialog may close, and on a mismatch it shows
 * the error and keeps the dialog open.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Asks for the password of an encrypted library. OK closes the dialog only when the password
 * matches the library's password hash; the result is the password.
 */
public class EnterLibraryPassDialog extends Dialog<String> {

    public EnterLibraryPassDialog(String passHash) {
        setTitle(CommonStrings.getString("library.password.title"));
        setHeaderText(CommonStrings.getString("library.password.enter"));

        PasswordField passField = new PasswordField();
        Label error = new Label(CommonStrings.getString("library.password.wrong"));
        error.setStyle("-fx-text-fill: red;");
        error.setVisible(false);
        getDialogPane().setContent(new VBox(5, passField, error));
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(passField.textProperty().isEmpty());
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            if (!LibraryKeyItem.isRightPass(passHash, passField.getText())) {
                error.setVisible(true);
                passField.selectAll();
                // Consuming the OK action stops the dialog from closing so the user can retype;
                // selecting the text lets new typing replace the wrong password.
                event.consume();
            }
        });
        setOnShown(event -> passField.requestFocus());
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? passField.getText() : null);
    }
}
