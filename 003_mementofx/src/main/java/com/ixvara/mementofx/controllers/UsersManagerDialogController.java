/*
 * Runs a dialog for managing an account's sub-users and user groups in two tables. initialize
 * wires cell factories and edit handlers, then starts GetSlaveUsersService. Its result fills the
 * users table with the signed-in admin first, plus the groups table, the group id-to-title map and
 * the license total. Edits to a user's status or groups update the row locally and then restart a
 * matching background service, whose success shows a toast. Creating or deleting a group likewise
 * changes the local tables and map and calls the server. The license total decides whether users
 * can be reactivated or created and whether groups can be made.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.client.AddUserGroupService;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.GetSlaveUsersService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetSlaveUserStatusService;
import com.ixvara.mementofx.client.SetUserGroupsService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.CreateAccountDialog;
import com.ixvara.mementofx.ui.ActionButtonTableCell;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.ui.ToastMessageBuilder;
import com.ixvara.mementofx.ui.controls.Toast;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.commons.collections.CollectionUtils;

public class UsersManagerDialogController extends BorderPane implements Initializable {

    public ProgressIndicator progress;
    public TableView<MementoGetSlaveUsersCommand.SlaveUser> usersTable;

    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, String> userNameColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, String> userFullNameColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, String> userEmailColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, UserStatus> userStatusColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, ObservableList<Long>> userGroupColumn;

    public Label licensesUsed;
    public TabPane tabPane;
    public TableView<UserGroupModel3> groupsTable;
    public TableColumn<UserGroupModel3, String> groupNameColumn;
    public TableColumn<UserGroupModel3, String> groupMembersColumn;

    public Tab usersTab;
    public Tab groupsTab;

    private SetSlaveUserStatusService setSlaveUserStatusService = new SetSlaveUserStatusService();

    /**
     * Holds the seat count from the last load. It is compared with the number of non-deleted rows
     * to decide whether a user can be activated or created, and zero also blocks group creation.
     */
    private int totalLicenses;

    private GetSlaveUsersService getSlaveUsersService;
    public HBox bottomToolbar;
    private SetUserGroupsService setSlaveUserGroupsService = new SetUserGroupsService();
    /**
     * Maps group id to title for the group cells, the member text and the toasts. It is replaced
     * as a whole on each load and changed in place when a group is added or deleted.
     */
    private Map<Long, String> groups = new LinkedHashMap<>();

    public TableColumn<UserGroupModel3, Button> deleteGroupColumn;
    private AddUserGroupService addUserGroupService = new AddUserGroupService();

    public StackPane stackPane;
    private Toast snackbar;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        userNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getProfile().getUsername()));
        userFullNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getProfile().getName()));
        userEmailColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getEmail()));
        // A fresh UserStatus is made for each cell, and equals on the deleted flag lets it match
        // the shared DELETED and ACTIVE choices.
        userStatusColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new UserStatus(param.getValue().isDeleted())));
        userStatusColumn.setCellFactory(param -> new UserStatusChoiceBoxTableCell<>());
        userStatusColumn.setOnEditCommit(
                (EventHandler<TableColumn.CellEditEvent<MementoGetSlaveUsersCommand.SlaveUser, UserStatus>>) event -> {
                    // Only a real change is stored and sent. The row is updated before the server
                    // call, so the table shows the new status at once.
                    if (event.getNewValue().deleted != event.getRowValue().isDeleted()) {
                        event.getRowValue().setDeleted(event.getNewValue().deleted);
                        setSlaveUserStatusService.restart(event.getRowValue(), event.getNewValue().deleted);
                    }
                }
        );

        // The cell gets a copy of the user's group ids, so edits inside the cell leave the row
        // untouched until commit.
        userGroupColumn.setCellValueFactory(param -> new SimpleListProperty<>(FXCollections.observableArrayList(param.getValue().getGroups())));
        userGroupColumn.setCellFactory(param -> new GroupTableCell<>(groups));
        userGroupColumn.setOnEditCommit(
                (EventHandler<TableColumn.CellEditEvent<MementoGetSlaveUsersCommand.SlaveUser, ObservableList<Long>>>) event -> {
                    // isEqualCollection ignores order, so choosing the same groups in a different
                    // order sends nothing.
                    if (!CollectionUtils.isEqualCollection(event.getNewValue(), event.getRowValue().getGroups())) {
                        event.getRowValue().setGroups(new ArrayList<>(event.getNewValue()));
                        // The groups table is refreshed so that its members column, computed from
                        // each user's group list, shows the change.
                        groupsTable.refresh();
                        setSlaveUserGroupsService.restart(event.getRowValue(), event.getNewValue());
                    }
                }
        );

        deleteGroupColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null, CommonStrings.getString("delete"), "fth-trash", this::onDeleteGroup));

        getSlaveUsersService = new GetSlaveUsersService();
        // While the load runs only the progress indicator is visible. The tabs and the bottom
        // toolbar appear once the service stops running.
        progress.visibleProperty().bind(getSlaveUsersService.runningProperty());
        tabPane.visibleProperty().bind(progress.visibleProperty().not());
        bottomToolbar.visibleProperty().bind(tabPane.visibleProperty());

        // Restarting this service, as createNewUser does after an account is made, reloads the
        // whole table through this same handler.
        getSlaveUsersService.setOnSucceeded(event -> onLoadSlaveUsers(getSlaveUsersService.getValue()));
        getSlaveUsersService.start();

        snackbar = new Toast(stackPane);
        // After the server confirms, the toast uses the status and login from the service result,
        // and the license label is recounted.
        setSlaveUserStatusService.setOnSucceeded(event -> {
            snackbar.enqueue(new ToastMessageBuilder()
                    .setMessage(String.format(CommonStrings.getString(setSlaveUserStatusService.getValue().isDeleted() ? "user.status.deleted.message" : "user.status.active.message"), setSlaveUserStatusService.getValue().getLogin()))
                    .build()
            );
            updateTotalLicenses();
        });

        setSlaveUserGroupsService.setOnSucceeded(event -> snackbar.enqueue(
                new ToastMessageBuilder().setMessage(
                        setSlaveUserGroupsService.getValue().getGroups().isEmpty() ?
                                String.format(CommonStrings.getString("user.groups.excluded"), setSlaveUserGroupsService.getValue().getLogin()) :
                                String.format(CommonStrings.getString("user.groups.included"), setSlaveUserGroupsService.getValue().getLogin(), getGroupsText(setSlaveUserGroupsService.getValue().getGroups()))
                ).build()
        ));

        groupNameColumn.setCellValueFactory(param ->  new ReadOnlyStringWrapper(param.getValue().getTitle()));
        // Member names are computed when the row's cell value is built, so the column needs
        // groupsTable.refresh() after any membership change.
        groupMembersColumn.setCellValueFactory(param ->  new SimpleObjectProperty<>(getUsersByGroup(param.getValue())));

        addUserGroupService.setOnSucceeded(event -> {
            UserGroupModel3 group = addUserGroupService.getValue();
            // The new group goes into the table and the id map. Refreshing the users table
            // rebuilds its cells, so the group cells then offer the new id.
            groupsTable.getItems().add(group);
            groups.put(group.getId(), group.getTitle());
            snackbar.enqueue(new ToastMessageBuilder()
                    .setMessage(String.format(CommonStrings.getString("user_manager.group.create.success"), group.getTitle()))
                    .build());
            usersTable.refresh();
        });
    }

    private void onDeleteGroup(UserGroupModel3 userGroup) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("users_manager.groups.delete.confirmation"), userGroup.getTitle()));
        // Only an OK answer deletes. The group is removed from the table, the map and every user's
        // group list before the server call starts, and the code does not wait for that call.
        if (alert.showAndWait().get() == ButtonType.OK) {
            groupsTable.getItems().remove(userGroup);
            groups.remove(userGroup.getId());
            usersTable.getItems().forEach(su -> su.getGroups().remove(userGroup.getId()));
            usersTable.refresh();
            new CloudCommandService<>(() -> MementoAPI.GET.deleteUserGroup(userGroup.getId())).start(); //todo: mb wee need to show result?
        }
    }

    public ProgressIndicator getProgress() {
        return progress;
    }

    /**
     * Joins with ", " the logins of users whose group list holds the group id. A group with no
     * members gives an empty string.
     */
    private String getUsersByGroup(UserGroupModel3 selectedGroup) {
        return usersTable.getItems().stream()
                .filter(su -> su.getGroups().contains(selectedGroup.getId()))
                .map(MementoGetSlaveUsersCommand.SlaveUser::getLogin)
                .collect(Collectors.joining(", "));
    }

    private String getGroupsText(Collection<Long> groupIds) {
       // Ids missing from the map, such as a group that was just deleted, are dropped rather than
       // shown.
       return groupIds.stream().map(g -> groups.get(g)).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    /**
     * Wraps the deleted flag so the status column can show localized text. equals and hashCode use
     * only that flag.
     */
    public static class UserStatus {
        static UserStatus DELETED = new UserStatus(true);
        static UserStatus ACTIVE = new UserStatus(false);
        private boolean deleted;

        private UserStatus(boolean deleted) {
            this.deleted = deleted;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserStatus that = (UserStatus) o;
            return deleted == that.deleted;
        }

        @Override
        public int hashCode() {
            return (deleted ? 1 : 0);
        }

        @Override
        public String toString() {
            return CommonStrings.getString("user.status." + (deleted ? "deleted" : "active"));
        }
    }

    public class UserStatusChoiceBoxTableCell<S extends MementoGetSlaveUsersCommand.SlaveUser> extends ChoiceBoxTableCell<S, UserStatus> {

        public UserStatusChoiceBoxTableCell() {
            // Both choices start in the list, and startEdit removes or re-adds ACTIVE on each
            // edit.
            super(FXCollections.observableArrayList(UserStatus.DELETED, UserStatus.ACTIVE));
        }

        @Override
        public void startEdit() {
            super.startEdit();

            // The admin row is left alone. For example, with totalLicenses 3 and 3 active rows, a
            // deleted user loses the ACTIVE choice and cannot be reactivated; once a seat frees
            // up, ACTIVE is added back on the next edit.
            if (!isAdmin()) {
                @SuppressWarnings("unchecked")
                ChoiceBox<UserStatus> choiceBox = (ChoiceBox<UserStatus>) getGraphic();
                if (totalLicenses <= getActiveUsers()) {  //no free slots
                    if (getItem().deleted) {
                        choiceBox.getItems().remove(UserStatus.ACTIVE);
                    }
                } else {
                    if (!choiceBox.getItems().contains(UserStatus.ACTIVE)) {
                        choiceBox.getItems().add(UserStatus.ACTIVE);
                    }
                }
            }
        }

        private boolean isAdmin() {
            // The admin row is the one whose login equals the signed-in user name. An empty row is
            // never the admin row.
            return getTableRow().getItem() != null && getTableRow().getItem().getLogin().equals(MementoAPI.GET.getUserName());
        }

        @Override
        public void updateItem(UserStatus item, boolean empty) {
            super.updateItem(item, empty);
            // The admin row shows a fixed admin label instead of a status and cannot be edited.
            if (isAdmin()) {
                setEditable(false);
                setText(CommonStrings.getString("user.admin"));
            } else {
                setEditable(true);
            }
        }
    }

    private static class GroupTableCell<S extends MementoGetSlaveUsersCommand.SlaveUser> extends CheckComboBoxTableCell<S, Long> {
        public GroupTableCell(Map<Long, String> groups) {
            // Titles are looked up live in the map passed in, and an id the map lacks shows
            // "Unknown". The choice list is a copy of the map's keys taken when the cell is built.
            super(TextUtils.creteStringConverter(i -> groups.containsKey(i) ? groups.get(i) : "Unknown"),
                    FXCollections.observableArrayList(groups.keySet()));
        }

        @Override
        public void startEdit() {
            super.startEdit();
        }

        private boolean isAdmin() {
            return getTableRow().getItem() != null && getTableRow().getItem().getLogin().equals(MementoAPI.GET.getUserName());
        }

        @Override
        public void updateItem(ObservableList<Long> item, boolean empty) {
            super.updateItem(item, empty);
            // The admin row shows the "filter.tab.all" text instead of its groups and cannot be
            // edited.
            if (isAdmin()) {
                setEditable(false);
                setText(CommonStrings.getString("filter.tab.all"));
            } else {
                setEditable(true);
            }
        }
    }

    private MementoGetSlaveUsersCommand.SlaveUser createAdminUser() {
        // The admin row is built from the locally stored profile of the signed-in user, not from
        // the server's list.
        UserProfileModel3 profile = Database.DB.getUserProfile(MementoAPI.GET.getUserName());
        return new MementoGetSlaveUsersCommand.SlaveUser(profile);
    }

    private void onLoadSlaveUsers(MementoGetSlaveUsersCommand.SlaveUsersResult event) {
        // Collectors.toMap throws IllegalStateException if two groups share an id.
        groups = event.getGroups().stream().collect(Collectors.toMap(UserGroupModel3::getId, UserGroupModel3::getTitle));
        // A new cell factory makes the table rebuild the group cells with the current map and choices.
        userGroupColumn.setCellFactory(param -> new GroupTableCell<>(groups));
        usersTable.getItems().clear();
        // The admin row always comes first, followed by the sub-users from the server.
        usersTable.getItems().add(createAdminUser());
        usersTable.getItems().addAll(event.getUsers());

        totalLicenses = event.getStorage().getSlaveUsers();
        updateTotalLicenses();

        groupsTable.getItems().setAll(event.getGroups());
    }

    private void updateTotalLicenses() {
        long activeUsers = getActiveUsers();
        // The active count and the total are formatted into the label, and the total shown is at
        // least 1. For example, totalLicenses 0 is displayed as 1.
        licensesUsed.setText(String.format(CommonStrings.getString("users_manager.licenses"), +activeUsers, Math.max(totalLicenses, 1)));
    }

    private long getActiveUsers() {
        // Counts every non-deleted row, the admin row included.
        return usersTable.getItems().stream()
                    .filter(slaveUser -> !slaveUser.isDeleted())
                    .count();
    }

    public void createNewUser() {
        tabPane.getSelectionModel().select(usersTab);
        // With no free seat, for example 2 licenses and 2 active rows, a limit dialog is shown
        // instead of account creation. A created account reloads the whole user list.
        if (totalLicenses <= getActiveUsers()) {
            CloudLimitDialog limitDialog = new CloudLimitDialog("create_account", CommonStrings.getString("user.limit.message"), false);
            limitDialog.show();
        } else {
            new CreateAccountDialog().setSlave(true).showAndWait().ifPresent(authPair -> getSlaveUsersService.restart());
        }
    }

    public void createNewGroup() {
        // Groups need at least one license. With 0, the limit dialog explains that groups are not
        // available.
        if (totalLicenses == 0) {
            CloudLimitDialog limitDialog = new CloudLimitDialog("user_manager.group.create", CommonStrings.getString("user_manager.group.not_available"), false);
            limitDialog.show();
        } else {
            tabPane.getSelectionModel().select(groupsTab);

            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle(CommonStrings.getString("user_manager.group.create"));
            dialog.setGraphic(null);
            dialog.setContentText(CommonStrings.getString("user_manager.group.create.hint"));
            dialog.setHeaderText(null);
            // OK stays disabled while the name field is empty, so an empty name is never sent.
            dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(dialog.getEditor().textProperty().isEmpty());

            dialog.showAndWait().ifPresent(groupName -> {
                addUserGroupService.restart(groupName);
            });
        }
    }

}
