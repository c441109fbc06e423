/*
 * Email form that sends a reset request in the background and keeps the dialog open until the
 * request succeeds. OK's filter always consumes the action, checks the trimmed address and then
 * restarts a local service. Success closes the dialog and shows an information alert; failure
 * writes the error under the field.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Asks the cloud to send password reset instructions to the account's e-mail.
 */
public class ResetPasswordDialog extends Dialog<Void> {

    public ResetPasswordDialog() {
        setTitle(CommonStrings.getString("reset_pass.title"));
        setHeaderText(CommonStrings.getString("reset_pass.text"));

        TextField emailField = new TextField();
        emailField.setPromptText(CommonStrings.getString("email"));
        emailField.setPrefColumnCount(30);
        Label error = new Label();
        error.setStyle("-fx-text-fill: red;");
        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(20, 20);

        Service<Void> resetService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                // The email is read here, when the service creates its task on the FX thread, so
                // the background task never touches the text field.
                String email = emailField.getText().trim();
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        MementoAPI.GET.resetPass(email);
                        return null;
                    }
                };
            }
        };
        progress.visibleProperty().bind(resetService.runningProperty());
        getDialogPane().setContent(new VBox(5, new HBox(5, emailField, progress), error));

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        // OK is also disabled while the request runs, which blocks a second request.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(emailField.textProperty().isEmpty().or(resetService.runningProperty()));
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            // The action is consumed first so that neither a bad address nor a started request
            // closes the dialog; only the success handler closes it.
            event.consume();
            if (!TextUtils.validateEmail(emailField.getText().trim())) {
                error.setText(CommonStrings.getString("register.validate.email"));
                return;
            }
            error.setText("");
            resetService.restart();
        });
        resetService.setOnSucceeded(event -> {
            close();
            new Alert(Alert.AlertType.INFORMATION, CommonStrings.getString("reset_pass.sent"), ButtonType.OK).show();
        });
        resetService.setOnFailed(event -> {
            Throwable exception = resetService.getException();
            // A request error from the API gets a fixed message; any other exception shows its own
            // localized message.
            error.setText(exception instanceof MementoAPI.MementoRequestException
                    ? CommonStrings.getString("reset_pass.fail") : exception.getLocalizedMessage());
        });
    }
}
