/*
 * Runs an account sign-up form: it checks the fields locally, then runs CreateAccountService in
 * the background and either passes the username and password to a callback or shows an error. The
 * progress indicator follows the service's running state and the form is visible only while it is
 * hidden. The error label shows only when it has text, and the window resizes whenever that text
 * changes. The owning dialog uses getDisableOK for its OK button and calls register as its action;
 * setRegisterCallback must be called before any registration can succeed, since the success
 * handler calls it directly.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.CreateAccountService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class CreateAccountDialogController extends StackPane implements Initializable {

    public TextField username;
    public TextField pass;
    public TextField pass2;
    public TextField email;
    public ProgressIndicator progress;
    public VBox registerLayout;
    public Label error;

    private Consumer<Pair<String, String>> registerCallback;
    /**
     * Passed unchanged to the service with each request.
     */
    private boolean slave;
    /**
     * One service instance is reused; register restarts it for every attempt.
     */
    private CreateAccountService createAccountService = new CreateAccountService();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        createAccountService.setOnFailed(this::onFail);
        // The credentials are read from the fields when the success event fires, not when the
        // request was sent.
        createAccountService.setOnSucceeded(event -> registerCallback.accept(getAuthPair()));
        progress.visibleProperty().bind(createAccountService.runningProperty());
        registerLayout.visibleProperty().bind(progress.visibleProperty().not());
        error.visibleProperty().bind(error.textProperty().isNotEmpty());
        // Binding managed to visible means a hidden error label takes no layout space.
        error.managedProperty().bind(error.visibleProperty());

        // Needs the label to sit in a shown window, since it resizes that window to fit the new
        // message.
        error.textProperty().addListener((observable, oldValue, newValue) -> error.getScene().getWindow().sizeToScene());
    }

    public CreateAccountDialogController setSlave(boolean slave) {
        this.slave = slave;
        return this;
    }

    public void setRegisterCallback(Consumer<Pair<String, String>> registerCallback) {
        this.registerCallback = registerCallback;
    }

    public Pair<String, String> getAuthPair() {
        return new Pair<>(username.getText(), pass.getText());
    }

    private void onFail(WorkerStateEvent workerStateEvent) {
        Throwable exception = createAccountService.getException();
        // Server-side errors become the localized key "register.fail." plus the server's error
        // code; any other exception shows its own localized message.
        if(exception instanceof MementoAPI.MementoRequestException) {
            String errorMsg = ((MementoAPI.MementoRequestException)exception).getErrorMessage();
            error.setText(CommonStrings.getString("register.fail." +errorMsg));
        } else {
            error.setText(exception.getLocalizedMessage());
        }
    }

    /**
     * OK stays disabled while any of the four fields is empty or a request is running.
     */
    public BooleanBinding getDisableOK() {
        return  username.textProperty().isEmpty()
                .or(pass.textProperty().isEmpty())
                .or(pass2.textProperty().isEmpty())
                .or(email.textProperty().isEmpty())
                .or(createAccountService.runningProperty())
                ;
    }

    public void register() {
        if(validate()) {
            // restart cancels any request still running and starts a new one with the current
            // field values.
            createAccountService.set(username.getText(), pass.getText(), email.getText(), slave).restart();
        }
    }

    /**
     * Checks run in order and stop at the first failure, so mismatched passwords together with a
     * bad email show only the password message.
     */
    private boolean validate() {
        if(!pass.getText().equals(pass2.getText())) {
            error.setText(CommonStrings.getString("register.validate.pass"));
            return false;
        }
        if(!validateUsername(username.getText())) {
            error.setText(CommonStrings.getString("register.validate.username"));
            return false;
        }
        if(!TextUtils.validateEmail(email.getText())) {
            error.setText(CommonStrings.getString("register.validate.email"));
            return false;
        }
        return true;
    }

    /**
     * Accepts only Unicode letters and digits, so "user_1" fails on the underscore; an empty name
     * passes here, but OK is disabled while it is empty.
     */
    private boolean validateUsername(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isLetterOrDigit(text.charAt(i)))
                return false;
        }
        return true;
    }
}
