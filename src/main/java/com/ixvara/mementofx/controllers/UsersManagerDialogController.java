/*
 * A dialog pane manages subordinate user accounts and groups: a users table with editable status
 * and group membership, a groups table with member counts, and a licenses-used label. initialize
 * sets up the cells and the background services, then starts loading users; while that load runs,
 * the progress indicator shows and the tabs and toolbar are hidden. Each edit updates the row
 * model at once and then restarts a service to send the change, and that service's success handler
 * shows a notification. The groups map of id to title is shared state: group cells read it for
 * their choices and labels, the loader replaces it and group creation adds to it.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.AddUserGroupService;
import com.ixvara.mementofx.client.GetSlaveUsersService;
import com.ixvara.mementofx.client.SetSlaveUserStatusService;
import com.ixvara.mementofx.client.SetUserGroupsService;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.CreateAccountDialog;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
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
import javafx.fxml.Initializable;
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

import org.controlsfx.control.NotificationPane;

public class UsersManagerDialogController extends BorderPane implements Initializable {
    public ProgressIndicator progress;
    public TableView<MementoGetSlaveUsersCommand.SlaveUser> usersTable;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser,String> userNameColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser,String> userEmailColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser,UserStatus> userStatusColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, ObservableList<Long>> userGroupColumn;
    public NotificationPane notificationPane;
    public Label licensesUsed;
    public TabPane tabPane;
    public TableView<UserGroupModel3> groupsTable;
    public TableColumn<UserGroupModel3,String> groupNameColumn;
    public TableColumn<UserGroupModel3,Long> groupMembersColumn;
    public Tab usersTab;
    public Tab groupsTab;
    public HBox bottomToolbar;
    private SetSlaveUserStatusService setSlaveUserStatusService = new SetSlaveUserStatusService();
    private int totalLicenses;
    private GetSlaveUsersService getSlaveUsersService;
    private SetUserGroupsService setSlaveUserGroupsService = new SetUserGroupsService();
    private Map<Long,String> groups = new LinkedHashMap<>();
    private AddUserGroupService addUserGroupService = new AddUserGroupService();

    /**
     * Status values for the status column. Equality depends only on the deleted flag, so the new
     * instance each cell value creates matches the DELETED or ACTIVE constant held in the choice
     * lists.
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
            if (this == o){
                return true;
            }
            if (o == null || getClass() != o.getClass()){
                return false;
            }
            UserStatus that = (UserStatus)o;
            return deleted == that.deleted;
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals: 1 for deleted, 0 for active.
            return deleted ? 1 : 0;
        }

        @Override
        public String toString() {
            // The localized label from "user.status.deleted" or "user.status.active" is what the
            // choice box displays.
            return CommonStrings.getString("user.status."+(deleted ? "deleted" : "active"));
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        userNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getLogin()));
        userEmailColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getEmail()));

        userStatusColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new UserStatus(param.getValue().isDeleted())));
        userStatusColumn.setCellFactory(param-> new UserStatusChoiceBoxTableCell<>());
        // The row model changes first, so getActiveUsers sees the new status before the server
        // call finishes.
        userStatusColumn.setOnEditCommit(event -> {
            event.getRowValue().setDeleted(event.getNewValue().deleted);
            setSlaveUserStatusService.restart(event.getRowValue(), event.getNewValue().deleted);
        });

        // The cell edits a copy of the user's group ids; the commit handler writes a new list back
        // to the row.
        userGroupColumn.setCellValueFactory(param -> new SimpleListProperty<>(FXCollections.observableArrayList(param.getValue().getGroups())));
        userGroupColumn.setCellFactory(param->new GroupTableCell<>());
        userGroupColumn.setOnEditCommit(event -> {
            event.getRowValue().setGroups(new ArrayList<>(event.getNewValue()));
            // Member counts are computed from users' group lists, so the groups table is refreshed
            // to recount them.
            groupsTable.refresh();
            setSlaveUserGroupsService.restart(event.getRowValue(), event.getNewValue());
        });

        getSlaveUsersService = new GetSlaveUsersService();
        // Visibility chain: the progress indicator shows while the load runs, the tab pane is
        // hidden then, and the toolbar follows the tab pane.
        progress.visibleProperty().bind(getSlaveUsersService.runningProperty());
        tabPane.visibleProperty().bind(progress.visibleProperty().not());
        bottomToolbar.visibleProperty().bind(tabPane.visibleProperty());

        getSlaveUsersService.setOnSucceeded(event -> onLoadSlaveUsers(getSlaveUsersService.getValue()));
        getSlaveUsersService.start();

        setSlaveUserStatusService.setOnSucceeded(event->{
            // The message key is chosen by the returned user's deleted flag, and that user's login
            // is filled into it.
            UIUtils.showAutoHideNotifiction(notificationPane,
                                            String.format(
                                                    CommonStrings.getString(setSlaveUserStatusService.getValue().isDeleted() ?
                                                                            "user.status.deleted.message"
                                                                            : "user.status.active.message"),
                                                    setSlaveUserStatusService.getValue().getLogin()));
            updateTotalLicenses();
        });

        // An empty group list gives the "excluded" message with only the login; otherwise the
        // login and the comma-joined group titles are shown.
        setSlaveUserGroupsService.setOnSucceeded(event->
                UIUtils.showAutoHideNotifiction(notificationPane,
                                        setSlaveUserGroupsService.getValue().getGroups().isEmpty()
                                                   ? String.format(CommonStrings.getString("user.groups.excluded"), setSlaveUserGroupsService.getValue().getLogin())
                                                   : String.format(CommonStrings.getString("user.groups.included"),
                                                                   setSlaveUserGroupsService.getValue().getLogin(),
                                                                   getGroupsText(setSlaveUserGroupsService.getValue().getGroups())))
        );

        groupNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getTitle()));
        groupMembersColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(getCountUsersByGroup(param.getValue())));


        // The new group goes into both the table and the map, and the users table is refreshed so
        // rebuilt group cells offer it as a choice.
        addUserGroupService.setOnSucceeded(event ->{
            UserGroupModel3 group = addUserGroupService.getValue();
            groupsTable.getItems().add(group);
            groups.put(group.getId(), group.getTitle());
            UIUtils.showAutoHideNotifiction(notificationPane, String.format(CommonStrings.getString("user_manager.group.create.success"), group.getTitle()));
            usersTable.refresh();
        });
    }

    public ProgressIndicator getProgress() {
        return progress;
    }


    private class GroupTableCell<S> extends CheckComboBoxTableCell<S,Long> {
        public GroupTableCell() {
            // The choice list copies the map's keys when the cell is built, so later map changes
            // reach only cells made after a refresh. An id missing from the map is shown as
            // "Unknown".
            super(TextUtils.creteStringConverter(i -> groups.containsKey(i) ? groups.get(i) : "Unknown"),
                  FXCollections.observableArrayList(groups.keySet()));

        }

        @Override
        public void startEdit() {
            super.startEdit();

        }
    }


    private long getCountUsersByGroup(UserGroupModel3 group){
        // Counts users whose group list contains this group's id. For example, users with groups
        // [1], [1, 2] and [] give a count of 2 for group 1.
        return usersTable.getItems().stream().filter(u->u.getGroups().contains(group.getId())).count();
    }


    private String getGroupsText(Collection<Long> ids){
        // Ids missing from the map are dropped. For example, ids [1, 5] with the map {1: "Sales"}
        // give "Sales".
        return ids.stream().map(i->groups.get(i)).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    private void onLoadSlaveUsers(MementoGetSlaveUsersCommand.SlaveUsersResult event) {
        // The map is replaced rather than merged. Collectors.toMap throws IllegalStateException if
        // two groups share an id.
        groups = event.getGroups().stream().collect(Collectors.toMap(UserGroupModel3::getId, UserGroupModel3::getTitle));

        usersTable.getItems().setAll(event.getUsers());
        // Cells made before the load copied an empty choice list, so they are made again.
        usersTable.refresh();
        // The license total is the storage's slave-user count, and it is the limit checked in
        // createNewUser and startEdit.
        totalLicenses = event.getStorage().getSlaveUsers();
        updateTotalLicenses();
        // Groups are set after the users, so their member counts are computed against the loaded
        // user list.
        groupsTable.getItems().setAll(event.getGroups());
    }

    private void updateTotalLicenses(){
        long active = getActiveUsers();
        // Fills the format with active users first and the total second, for example 3 and 5.
        licensesUsed.setText(String.format(CommonStrings.getString("users_manager.licenses"), active, totalLicenses));
    }


    private long getActiveUsers(){
        return usersTable.getItems().stream().filter(slaveUser -> !slaveUser.isDeleted()).count();
    }

    public void createNewUser() {
        tabPane.getSelectionModel().select(usersTab);
        // The limit counts as reached when active users are at or above the total. For example, 5
        // licenses and 5 active users open the limit dialog. Before the first load the total is 0,
        // so this branch is always taken.
        if(totalLicenses <= getActiveUsers()){
            new CloudLimitDialog("create_account", CommonStrings.getString("user.limit.message"), false).show();
        }
        else {
            new CreateAccountDialog()
                    .setSlave(true)
                    .showAndWait()
                    .ifPresent(authPair -> getSlaveUsersService.restart());
        }
    }

    public void createNewGroup() {
        tabPane.getSelectionModel().select(groupsTab);
        TextInputDialog textInputDialog = new TextInputDialog();
        textInputDialog.setTitle(CommonStrings.getString("user_manager.group.create"));
        textInputDialog.setGraphic(null);
        textInputDialog.setContentText(CommonStrings.getString("user_manager.group.create.hint"));
        textInputDialog.setHeaderText(null);
        // OK stays disabled while the name field is empty.
        textInputDialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(textInputDialog.getEditor().textProperty().isEmpty());
        textInputDialog.showAndWait().ifPresent(groupName->{
            addUserGroupService.restart(groupName);
        });
    }

    public class UserStatusChoiceBoxTableCell<S> extends ChoiceBoxTableCell<S, UserStatus>{

        public UserStatusChoiceBoxTableCell() {
            // Each cell gets its own list, so removing ACTIVE in startEdit affects only that cell.
            super(FXCollections.observableArrayList(UserStatus.DELETED, UserStatus.ACTIVE));
        }

        @Override
        public void startEdit() {
            super.startEdit();
            ChoiceBox<UserStatus> choiceBox = (ChoiceBox) getGraphic();
            // Without free licenses a deleted user can't be made active again
            if(totalLicenses <= getActiveUsers()){
                // Only deleted rows lose the ACTIVE choice; active rows keep both choices so they
                // can still be deleted.
                if(getItem().deleted){
                    choiceBox.getItems().remove(UserStatus.ACTIVE);
                }
            }else if(!choiceBox.getItems().contains(UserStatus.ACTIVE)){
                choiceBox.getItems().add(UserStatus.ACTIVE);
            }
        }
    }
}
