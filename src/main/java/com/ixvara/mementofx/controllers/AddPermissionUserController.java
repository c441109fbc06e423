/*
 * Popover form for choosing a user or a team group that gets library rights. A name typed and
 * confirmed with Find, or a double-clicked tree item, goes to the find callback; group names are
 * prefixed with "@". For corporate accounts, a background service loads the team's users and
 * groups into a tree, and the tree is shown only once it has content. The caller's running state
 * hides Find and shows progress, and closing the users manager reloads the team list.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.GetSlaveUsersService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetLibraryRightService;
import com.ixvara.mementofx.dialogs.UsersManagerDialog;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PopupControl;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class AddPermissionUserController extends VBox implements Initializable {
	public TextField userName;
	public Button findButton;
	public ProgressIndicator progress;
	public Label errorMessageLabel;
	public TreeView teamTreeView;
	private Consumer<String> findCallback;
	private PopupControl popOver;
	private GetSlaveUsersService getSlaveUsersService;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	public void setError(String error) {
		errorMessageLabel.setText(error);
	}

	public void init(Consumer<String> findCallback, SetLibraryRightService service, PopOver popOver) {
		// Convenience overload that uses the rights service's running property as the busy signal.
		init(findCallback, service.runningProperty(), popOver);
	}

	public void init(Consumer<String> findCallback, ObservableBooleanValue running, PopupControl popOver) {
		this.findCallback = findCallback;
		this.popOver = popOver;

		// Find and progress follow the running request, so the two are never shown together.
		findButton.visibleProperty().bind(Bindings.not(running));
		progress.visibleProperty().bind(running);

		// Only corporate accounts fetch team data. Otherwise the service stays null, the tree
		// stays empty and so stays hidden.
		if ( MementoAPI.GET.isCorporate() ) {
			getSlaveUsersService = new GetSlaveUsersService();
			// The handler is attached before start so that the result of the first run is not
			// missed. JavaFX runs it on the application thread, which makes the tree update
			// allowed.
			getSlaveUsersService.setOnSucceeded(event -> {
				onLoadSlaveUsers(getSlaveUsersService.getValue());
			});
			getSlaveUsersService.start();
		}

		teamTreeView.setRoot(new TreeItem("root"));
		// The binding watches this root's child list, so the tree appears once onLoadSlaveUsers
		// adds the two category nodes. A root set later would not be tracked.
		teamTreeView.visibleProperty().bind(Bindings.isNotEmpty(teamTreeView.getRoot().getChildren()));
		teamTreeView.managedProperty().bind(teamTreeView.visibleProperty());

		teamTreeView.setOnMouseClicked(event -> {
			// Needs a double click with a selection. The category headers hold plain strings,
			// which onSelectTeamItem ignores.
			if (event.getClickCount() == 2 && teamTreeView.getSelectionModel().getSelectedItem() != null) {
				onSelectTeamItem(((TreeItem) teamTreeView.getSelectionModel().getSelectedItem()).getValue());
			}
		});

		// The error label takes space only while it has text, so clearing the text hides it.
		errorMessageLabel.visibleProperty().bind(errorMessageLabel.textProperty().isNotEmpty());
		errorMessageLabel.managedProperty().bind(errorMessageLabel.visibleProperty());
	}

	private void onSelectTeamItem(Object value) {
		// A user passes its login; a group passes "@" plus its title, which marks it as a group
		// for the callback.
		if ( value instanceof TreeItemUserValue) {
			findCallback.accept(((TreeItemUserValue) value).user.getLogin());
		} else if ( value instanceof TreeItemGroupValue) {
			findCallback.accept("@" + ((TreeItemGroupValue) value).group.getTitle());
		}
	}

	private void onLoadSlaveUsers(MementoGetSlaveUsersCommand.SlaveUsersResult slaveUsersResult) {
		TreeItem teamUsersRoot = new TreeItem(CommonStrings.getString("team_users"));
		teamUsersRoot.setExpanded(true);
		TreeItem teamGroupsRoot = new TreeItem(CommonStrings.getString("team_groups"));
		teamGroupsRoot.setExpanded(true);

		// Deleted users are dropped, while all groups are kept. setAll replaces the earlier
		// children, so a reload does not duplicate items.
		teamUsersRoot.getChildren().setAll(slaveUsersResult.getUsers().stream()
			.filter(u -> !u.isDeleted())
			.map(u -> new TreeItem(new TreeItemUserValue(u))).collect(Collectors.toList()));
		teamGroupsRoot.getChildren().setAll(slaveUsersResult.getGroups().stream()
			.map(g -> new TreeItem(new TreeItemGroupValue(g))).collect(Collectors.toList()));
		teamTreeView.getRoot().getChildren().setAll(teamUsersRoot, teamGroupsRoot);
	}

	public void openUsersManager(ActionEvent actionEvent) {
		(new UsersManagerDialog()).showAndWait();
		// showAndWait blocks until the manager closes, so the restart picks up any users or groups
		// changed there.
		if ( getSlaveUsersService != null ) {
			getSlaveUsersService.restart();
		}
	}

	public void onCancel(ActionEvent actionEvent) {
		popOver.hide();
	}

	public void onFind(ActionEvent actionEvent) {
		findCallback.accept(userName.getText());
	}

	/**
	 * Wraps a group so the tree cell shows its title through toString while the model stays
	 * reachable for selection.
	 */
	private static class TreeItemGroupValue {
		private UserGroupModel3 group;

		public TreeItemGroupValue(UserGroupModel3 group) {
			this.group = group;
		}

		@Override
		public String toString() {
			return group.getTitle();
		}
	}

	private static class TreeItemUserValue {
		private MementoGetSlaveUsersCommand.SlaveUser user;

		public TreeItemUserValue(MementoGetSlaveUsersCommand.SlaveUser user) {
			this.user = user;
		}

		@Override
		public String toString() {
			// A user with login L and email E is shown as "L( E )".
			return user.getLogin() + "( " + user.getEmail() + " )";
		}
	}
}
