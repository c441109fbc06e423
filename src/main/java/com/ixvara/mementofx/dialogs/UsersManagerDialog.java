/*
 * Shows the user manager view loaded from FXML, with Close to end it and two left-side buttons
 * that ask the controller to create an account or a group. Both actions consume their event so the
 * dialog stays open. Each button is disabled while the controller's progress indicator is visible.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.UsersManagerDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class UsersManagerDialog extends DialogFXMLBase<ButtonType, UsersManagerDialogController> {

    public UsersManagerDialog() {
        super("/views/users_manager.fxml");
        setTitle(CommonStrings.getString("menu.users_manager"));

        ButtonType addUserButton = new ButtonType(CommonStrings.getString("create_account"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().addAll(addUserButton,ButtonType.CLOSE);

        Node  addUserButtonNode = getDialogPane().lookupButton(addUserButton);
        // Consuming the action stops the button from closing the dialog, so the user can add
        // several accounts in turn.
        addUserButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            getController().createNewUser();
            event.consume();
        });
        // Bound to progress visibility, so the button is disabled while an operation shows
        // progress.
        addUserButtonNode.disableProperty().bind(getController().getProgress().visibleProperty());

        ButtonType groupsButton = new ButtonType(CommonStrings.getString("user_manager.group.create"), ButtonBar.ButtonData.LEFT);
        // Added after Close in the list, but LEFT data still places it with the create-account
        // button on the left.
        getDialogPane().getButtonTypes().add(groupsButton);

        Node groupButtonNode = getDialogPane().lookupButton(groupsButton);
        groupButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            getController().createNewGroup();
            event.consume();
        });
        groupButtonNode.disableProperty().bind(getController().getProgress().visibleProperty());
    }

}
