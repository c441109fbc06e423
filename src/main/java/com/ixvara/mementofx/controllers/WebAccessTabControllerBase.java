/*
 * Lets the user set a web page's access type, password and user list, writing every change back
 * into a WebPageAuthModel. init fills the choice box, copies the model's values into the controls,
 * attaches listeners that push later changes into the model, and shows the password row only for
 * access type 1 and the user row only for type 2. The user list shows the current user's groups in
 * short "@group" form while the model holds "@owner:group"; the two name helpers convert between
 * them. The add-user popover, built at the end of init, appends names to the list, and the list
 * listener then passes them on.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.PasswordTextField;
import atlantafx.base.controls.Popover;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

public class WebAccessTabControllerBase {
    public ChoiceBox<Integer> accessChoiceBox;
    public HBox passwordAccessNodes;
    public PasswordTextField passwordField;
    public FontIcon passwordIcon;
    public ListView<String> usersList;
    public HBox usersNodes;
    public Button addUserButton;
    public Button deleteUserButton;

    /**
     * Null until init runs initAddUserPopup, so onAddUser needs init first.
     */
    private Popover addUserPopup;

    protected void initAddUserPopup() {
        FXMLLoaderHelper<AddPermissionUserController> loader = new FXMLLoaderHelper<>("/views/add_permission_user.fxml");

        addUserPopup = new Popover(loader.getLayout());
        // A confirmed name goes into the visible list and the popover closes; the list listener in
        // init then updates the model.
        loader.getController().init(s -> {
            usersList.getItems().add(s);
            addUserPopup.hide();
        }, new SimpleBooleanProperty(false), addUserPopup);
        addUserPopup.setTitle(CommonStrings.getString("library.permissions.add_user"));
        addUserPopup.setArrowLocation(Popover.ArrowLocation.TOP_LEFT);
    }

    // "@group" becomes "@<current user>:group"
    protected String fullUserGroupName(String username) {
        // Names without a leading "@", such as plain usernames, come back unchanged.
        if (username.startsWith("@")) {
            username = "@" + MementoAPI.GET.getUserName() + ":" + username.substring(1);
        }
        return username;
    }

    // "@owner:group" becomes "@group"
    protected String shortUserGroupName(String username) {
        // Only the part between the first and second colon is kept, so "@a:b:c" becomes "@b".
        if (username.startsWith("@") && username.contains(":")) {
            username = "@" + username.split(":")[1];
        }
        return username;
    }

    public void copyPassword(ActionEvent actionEvent) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        // The actual password is copied whether or not it is currently revealed.
        content.putString(passwordField.getPassword());
        clipboard.setContent(content);
    }

    public void onAddUser(ActionEvent actionEvent) {
        addUserPopup.show(addUserButton);
    }

    public void onDeleteUser(ActionEvent actionEvent) {
        // With nothing selected nothing is removed; the delete button is also disabled then.
        usersList.getItems().remove(usersList.getSelectionModel().getSelectedItem());
    }

    public void init(List<Integer> authTypes, WebPagesController.WebPageAuthModel auth) {
        accessChoiceBox.setItems(FXCollections.observableArrayList(authTypes));
        // Each type is shown by its resource key, so type 1 uses "web.page.access.1".
        accessChoiceBox.setConverter(TextUtils.creteStringConverter(i -> CommonStrings.getString("web.page.access." + i)));


        // The model's current type is selected before the listener is attached, so this first
        // selection is not written back.
        accessChoiceBox.getSelectionModel().select(auth.authType().getValue());
        accessChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                auth.authType().set(newValue));

        passwordField.setText(auth.pass().get());
        passwordField.passwordProperty().addListener((observable, oldValue, newValue) -> auth.pass().set(newValue));
        // Binding managed to visible makes the hidden row take no layout space.
        passwordAccessNodes.visibleProperty().bind(accessChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo(1));
        passwordAccessNodes.managedProperty().bind(passwordAccessNodes.visibleProperty());

        passwordIcon.setOnMouseClicked(e -> {
            // The icon is picked from the state before the toggle: it shows eye-off once the
            // password is hidden and eye once it is revealed.
            passwordIcon.setIconLiteral(passwordField.getRevealPassword() ? "fth-eye-off" : "fth-eye");
            passwordField.setRevealPassword(!passwordField.getRevealPassword());
        });

        usersNodes.visibleProperty().bind(accessChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo(2));
        usersNodes.managedProperty().bind(usersNodes.visibleProperty());
        // The current user's groups are loaded in short form before the listener is attached. After
        // that, every list change replaces the model's users, expanding short group names.
        usersList.getItems().addAll(auth.users().stream().map(u -> u.startsWith("@" + MementoAPI.GET.getUserName() + ":") ? shortUserGroupName(u) : u).toList());
        usersList.getItems().addListener((ListChangeListener<Object>) change ->
                auth.users().setAll(usersList.getItems().stream().map(u -> u.contains(":") ? u : fullUserGroupName(u)).toList()));
        deleteUserButton.disableProperty().bind(usersList.getSelectionModel().selectedItemProperty().isNull());
        // The popover is built last, after the list and its listener exist.
        initAddUserPopup();
    }
}
