/*
 * Connection settings form whose controls are bound straight to a settings object built from the
 * user config, so every edit lands in that object at once. The disable bindings chain off the
 * proxy type and the two check boxes. The dialog returns that same object on OK and null
 * otherwise.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.resources.CommonStrings;

import java.net.Proxy;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Edits the proxy and private server settings read from the user config. The result, on OK, is the
 * edited settings, which the caller saves; Cancel leaves the config untouched.
 */
public class ProxySettingsDialog extends Dialog<MementoClientSettings> {

    public ProxySettingsDialog() {
        // Each dialog builds its own settings object from the user config, and every binding below
        // edits that object.
        MementoClientSettings settings = new MementoClientSettings(MementoApp.app.getUserConfig());
        setTitle(CommonStrings.getString("settings.connection"));

        ChoiceBox<Proxy.Type> type = new ChoiceBox<>();
        type.getItems().setAll(Proxy.Type.values());
        type.valueProperty().bindBidirectional(settings.type);

        TextField host = new TextField();
        host.textProperty().bindBidirectional(settings.host);
        // The spinner limits the port to 1..65535 and starts at the stored port. Spinner's value
        // property is read-only, so a listener copies changes back instead of a two-way binding.
        Spinner<Integer> port = new Spinner<>(1, 65535, settings.port.get());
        port.setEditable(true);
        port.valueProperty().addListener((observable, oldPort, newPort) -> settings.port.set(newPort));

        CheckBox auth = new CheckBox(CommonStrings.getString("proxy.auth"));
        auth.selectedProperty().bindBidirectional(settings.auth);
        TextField login = new TextField();
        login.textProperty().bindBidirectional(settings.login);
        PasswordField pass = new PasswordField();
        pass.textProperty().bindBidirectional(settings.pass);

        CheckBox privateServer = new CheckBox(CommonStrings.getString("private_server"));
        privateServer.selectedProperty().bindBidirectional(settings.privateServer);
        TextField privateServerHost = new TextField();
        privateServerHost.setPromptText("https://");
        privateServerHost.textProperty().bindBidirectional(settings.privateServerHost);

        // Proxy fields are off for a direct connection, credentials without proxy auth, and the
        // server address without a private server.
        host.disableProperty().bind(type.valueProperty().isEqualTo(Proxy.Type.DIRECT));
        // Port and the auth box follow the host's disabled state, so choosing DIRECT turns off the
        // whole proxy group at once.
        port.disableProperty().bind(host.disableProperty());
        auth.disableProperty().bind(host.disableProperty());
        // Login is off when the proxy is off or auth is unticked; for example, HTTP with auth
        // unticked leaves host and port enabled but login and pass disabled.
        login.disableProperty().bind(host.disableProperty().or(auth.selectedProperty().not()));
        pass.disableProperty().bind(login.disableProperty());
        privateServerHost.disableProperty().bind(privateServer.selectedProperty().not());

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label(CommonStrings.getString("proxy.type")), type);
        grid.addRow(1, new Label(CommonStrings.getString("proxy.host")), host);
        grid.addRow(2, new Label(CommonStrings.getString("proxy.port")), port);
        // Check boxes sit in the second column with no label, so they line up under the fields.
        grid.add(auth, 1, 3);
        grid.addRow(4, new Label(CommonStrings.getString("proxy.login")), login);
        grid.addRow(5, new Label(CommonStrings.getString("proxy.pass")), pass);
        grid.add(privateServer, 1, 6);
        grid.addRow(7, new Label(CommonStrings.getString("private_server.host")), privateServerHost);
        getDialogPane().setContent(grid);

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        // The same object the controls edited is returned, so the caller gets every change made
        // before OK.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? settings : null);
    }
}
