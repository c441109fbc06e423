/*
 * Runs the login screen: it fills the form from stored main options, and it starts a login at once
 * when a saved password exists. A background LoginService authenticates and fetches the cloud
 * libraries. Its task catches the expected errors, posts a message and returns null. The
 * controller switches between three panes (form, progress, error). On success it saves the login
 * options and passes the result to the application, so setApp must have been called before a login
 * succeeds.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.CreateAccountDialog;
import com.ixvara.mementofx.dialogs.ProxySettingsDialog;
import com.ixvara.mementofx.dialogs.ResetPasswordDialog;
import com.ixvara.mementofx.utils.CryptoUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONException;

public class LoginController extends AnchorPane implements Initializable {

    @FXML
    Label version;

    @FXML
    CheckBox remember;

    @FXML
    TextField userField;
    @FXML
    PasswordField passwordField;

    @FXML
    Button login;

    @FXML
    VBox loginFields;
    @FXML
    VBox loginProgress;
    @FXML
    VBox errorMessage;

    @FXML
    Label errorMessageLabel;


    private MementoApp application;
    /**
     * Key shared by cryptPass and decryptPass, so a password encrypted in one session decrypts in
     * the next.
     */
    private static final String SECRET = "PLACEHOLDER_KEY0";


    public void setApp(MementoApp application) {
        this.application = application;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Joins the localized word from CommonStrings with the "version" value from the
        // application properties.
        version.setText(CommonStrings.getString("version") + " " + MementoApp.app.getProperties().getProperty("version"));

        userField.setText(Database.DB.mainOptionsString().getOrDefault("login", ""));

        // The flag is stored as the string "true" or "false", so it is compared with
        // Boolean.toString(true) rather than parsed.
        if (Database.DB.mainOptionsString().getOrDefault("save_pass", "false").equals(Boolean.toString(true))){
            remember.setSelected(true);
            if (Database.DB.mainOptionsString().containsKey("pass")){
                // Decrypts the saved password and logs in straight away; the null event is allowed
                // because processLogin never reads it.
                passwordField.setText(decryptPass(Database.DB.mainOptionsString().get("pass")));
                processLogin(null);
            }
        }
    }

    /**
     * Handler for the error pane; it returns the user to the input form.
     */
    public void OnHideErrorMessage(ActionEvent event) {
        showLoginFields();
    }

    /**
     * A new service is built on every call from the current field values: the user name is
     * trimmed, the password is not. Binding the error label to the service message shows whatever
     * text the task last posted with updateMessage.
     */
    public void processLogin(ActionEvent event) {
        showLoginProgress();

        LoginService loginService = new LoginService(userField.getText().trim(), passwordField.getText());
        errorMessageLabel.textProperty().bind(loginService.messageProperty());

        loginService.setOnSucceeded(workerStateEvent -> {
            // The task catches its expected exceptions and returns null, so a failed login still
            // arrives here as a success, with a null value.
            if (((Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>)workerStateEvent.getSource()).getValue() == null){
                showErrorMessage();
            } else {
                Database.DB.mainOptionsString().put("login", userField.getText().trim());
                Database.DB.mainOptionsString().put("save_pass", Boolean.toString(remember.isSelected()));
                if (remember.isSelected()){
                    // Encrypts the password currently in the field, which is the one that just
                    // succeeded.
                    Database.DB.mainOptionsString().put("pass", cryptPass());
                } else {
                    Database.DB.mainOptionsString().remove("pass");
                }
                // Commits once after all puts so login, save_pass and pass are written together.
                Database.DB.commit();

                MementoGetMyLibrariesCommand3.GetMyLibrariesResult result = ((Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>) workerStateEvent.getSource()).getValue();
                application.gotoMain(result);
            }
        });
        loginService.start();
    }

    /**
     * AES-encrypts the password field with SECRET; decryptPass reverses it with the same key.
     */
    private String cryptPass(){
        return CryptoUtils.encryptAES(SECRET, passwordField.getText().toString());
    }


    private String decryptPass(String encryptPass){
        return CryptoUtils.decryptAES(SECRET, encryptPass);
    }

    /**
     * Each of the three pane methods makes exactly one of the form, progress and error panes
     * visible.
     */
    private void showLoginProgress(){
        loginFields.setVisible(false);
        loginProgress.setVisible(true);
        errorMessage.setVisible(false);
    }

    private void showLoginFields(){
        loginFields.setVisible(true);
        loginProgress.setVisible(false);
        errorMessage.setVisible(false);
    }

    private void showErrorMessage(){
        loginFields.setVisible(false);
        loginProgress.setVisible(false);
        errorMessage.setVisible(true);
    }

    public void openRememberPassword(ActionEvent actionEvent) {
        new ResetPasswordDialog().showAndWait();
    }

    public void openCreateAccount(ActionEvent actionEvent) {
        // The dialog result pairs the new login (key) with its password (value); they fill the
        // form and start a login.
        new CreateAccountDialog().showAndWait().ifPresent(authPair -> {
            userField.setText(authPair.getKey());
            passwordField.setText(authPair.getValue());
            processLogin(null);
        });
    }

    public void cancel(ActionEvent actionEvent) {
        // The window is found through the login button's scene, since the controller holds no
        // stage of its own.
        Stage stage = (Stage) login.getScene().getWindow();
        stage.close();
    }

    public void openSettings(ActionEvent actionEvent) {
        // Settings are saved only when the dialog returns a value.
        new ProxySettingsDialog().showAndWait().ifPresent(MementoClientSettings::save);
    }


    /**
     * Static, so it holds no reference to the controller; it works only from the credentials
     * copied in at construction.
     */
    private static class LoginService extends Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {
        private String login;
        private String pass;

        public LoginService(String login, String pass) {
            this.login = login;
            this.pass = pass;
        }

        @Override
        protected Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> createTask() {
            return new Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>() {
                @Override
                protected MementoGetMyLibrariesCommand3.GetMyLibrariesResult call() throws Exception {
                    try {
                        // auth must succeed before getCloudLibraries is called; any listed
                        // exception skips the fetch and falls through to the null return.
                        MementoAPI.GET.auth(login, pass);
                        return MementoAPI.GET.getCloudLibraries();
                    } catch (IOException e) {
                        updateMessage(CommonStrings.getString("io_error"));
                    } catch (JSONException e) {
                        updateMessage("Error " + e.getMessage());
                    } catch (MementoAPI.MementoRequestException e) {
                        // The server response code chooses the message: 503, 505 and 530 each map
                        // to a localized string, and any other code is shown raw with the server's
                        // error text.
                        if (e.getResponseCode() == 503) {
                            updateMessage(CommonStrings.getString("auth_error"));
                        } else if (e.getResponseCode() == 505) {
                            updateMessage(CommonStrings.getString("old_version_error"));
                            // Besides the message, this code also starts an immediate update
                            // check.
                            new CheckUpdateService().checkNow();
                        } else if (e.getResponseCode() == 530){
                            updateMessage(CommonStrings.getString("auth_error_user_blocked"));
                        } else {
                            updateMessage("Error " + e.getResponseCode() + " " + e.getErrorMessage());
                        }
                    }

                    // a null result tells the caller that login failed
                    return null;
                }
            };
        }
    }
}
