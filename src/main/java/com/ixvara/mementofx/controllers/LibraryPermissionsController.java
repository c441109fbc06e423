/*
 * Lets a user view and edit who may access a library, and with which rights, in a table with one
 * row per user, group or public entry. init loads the rows through GetLibraryPermissionsService.
 * Every edit, addition or removal is then sent as one whole LibraryRightModel3 through the single
 * SetLibraryRightService, whose success and failure handlers update the table and the add-user
 * popover. The edit handlers set up in initialize restart a service that exists only after init
 * has run, so init must be called before the table can be edited.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.client.GetLibraryPermissionsService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetLibraryRightService;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.PopOver;

public class LibraryPermissionsController extends BorderPane implements Initializable{

    public ProgressIndicator progress;
    public TableView<LibraryRightModel3> permissionsTable;
    public TableColumn<LibraryRightModel3, String> userColumn;
    public TableColumn<LibraryRightModel3, AccessItem> readColumn;
    public TableColumn<LibraryRightModel3, AccessItem> writeColumn;
    public TableColumn<LibraryRightModel3, AccessItem> createColumn;
    public TableColumn<LibraryRightModel3, AccessItem> deleteColumn;
    public Button deleteUserButton;
    public Button addUserButton;
    public TableColumn<LibraryRightModel3, ObservableList<FieldRightModel3>> fieldsColumns;
    private PopOver addUserPopup;
    private LocalLibrary library;
    /**
     * Shared by every cell edit, add and delete. restart cancels a request that is still running,
     * so when changes come quickly only the last one reports success or failure.
     */
    private SetLibraryRightService setLibraryRightService;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        userColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(getUserTitle(param.getValue())));

        readColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new AccessItem(param.getValue().getRead())));
        // Choices are AccessItem codes. Because AccessItem compares by code, the fresh item from
        // the value factory matches one of these choices. Read offers only codes 1 and 2, while
        // write and delete also offer 0.
        readColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(new AccessItem(1), new AccessItem(2)));
        readColumn.setOnEditCommit(event -> {
            // The row model itself is changed and then sent whole, so the table already shows the
            // new value before the request ends.
            event.getRowValue().mRead = event.getNewValue().code;
            setLibraryRightService.restart(event.getRowValue());
        });

        writeColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new AccessItem(param.getValue().getWrite())));
        writeColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(new AccessItem(1), new AccessItem(2), new AccessItem(0)));
        writeColumn.setOnEditCommit(event -> {
            event.getRowValue().mWrite = event.getNewValue().code;
            setLibraryRightService.restart(event.getRowValue());
        });

        // Create is a boolean in the model. It is shown as code 1 for true and 0 for false, and
        // converted back when an edit is committed.
        createColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new AccessItem(param.getValue().isCreate() ? 1 : 0)));
        createColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(new AccessItem(1), new AccessItem(0)));
        createColumn.setOnEditCommit(event -> {
            event.getRowValue().mCreate = event.getNewValue().code == 1;
            setLibraryRightService.restart(event.getRowValue());
        });

        deleteColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new AccessItem(param.getValue().getDelete())));
        deleteColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(
                new AccessItem(1), new AccessItem(2), new AccessItem(0)));
        deleteColumn.setOnEditCommit(event -> {
            event.getRowValue().mDelete = event.getNewValue().code;
            setLibraryRightService.restart(event.getRowValue());
        });

        fieldsColumns.setCellFactory(column -> new FieldPermissionCell());
        // Each run of the value factory builds a new observable copy, whose listener writes
        // changes back to the row model.
        fieldsColumns.setCellValueFactory(param -> new SimpleObjectProperty<>(createFieldPermissionsList(param)));


        // Keeps onDelete from running when no row is selected.
        deleteUserButton.disableProperty().bind(permissionsTable.getSelectionModel().selectedItemProperty().isNull());
    }


    /**
     * Copies the row's field rights into a new observable list. Any change to that list replaces
     * the model's field list with the list's full content, creating the model's list if it had
     * none, and sends the updated rights. A missing field list gives an empty list, so the cell
     * shows a count of 0.
     */
    private ObservableList<FieldRightModel3> createFieldPermissionsList(TableColumn.CellDataFeatures<LibraryRightModel3, ObservableList<FieldRightModel3>> param) {
        ObservableList<FieldRightModel3> list = (param.getValue().getFields() != null) ?
                FXCollections.observableArrayList(param.getValue().getFields()) : FXCollections.observableArrayList();
        list.addListener(new ListChangeListener<FieldRightModel3>() {
            @Override
            public void onChanged(Change<? extends FieldRightModel3> c) {
                if(param.getValue().getFields() == null) {
                    param.getValue().mFields = new ArrayList<>();
                }
                param.getValue().getFields().clear();
                param.getValue().getFields().addAll(c.getList());
                setLibraryRightService.restart(param.getValue());
            }
        });
        return list;
    }

    /**
     * Groups show as "@" plus the group title, and the public entry as a localized label. A user
     * shows as login, then " / ", then email.
     */
    private String getUserTitle(LibraryRightModel3 rightModel) {
        if(rightModel.isRightForGroup()){
            return "@"+rightModel.getGroup().getTitle();
        }
        return (rightModel.mUserLogin.equals("_all_memento_users_")) ? CommonStrings.getString("library.permissions.all") :
                rightModel.mUserLogin+" / "+rightModel.mUserEmail;
    }

    /**
     * Starts loading the rows, then creates the save service before the add-user popover, because
     * the popover controller is given that service.
     */
    public void init(LocalLibrary library) {
        this.library = library;
        GetLibraryPermissionsService getPermission = new GetLibraryPermissionsService(library.getUuid());
        // The table is hidden while the load runs and shown when it ends, whether it succeeded or
        // failed.
        progress.visibleProperty().bind(getPermission.runningProperty());
        permissionsTable.visibleProperty().bind(progress.visibleProperty().not());
        // setAll replaces any existing rows instead of appending to them.
        getPermission.setOnSucceeded(event -> permissionsTable.getItems().setAll(getPermission.getValue()));
        getPermission.start();
        setLibraryRightService = new SetLibraryRightService(library.getUuid());
        setLibraryRightService.setOnSucceeded(event -> {
            // Results reporting all deny are not added, which keeps a row removed by onDelete from
            // coming back when its zeroed rights are saved.
            if(setLibraryRightService.getValue().isAllDeny()){
                return;
            }
            Integer index = getRightModelIndex(setLibraryRightService.getValue().mUserLogin);
            // Only a login not yet in the table gets a new row, which is then selected. An
            // existing row was already changed in place by its edit.
            if(index == null){
                permissionsTable.getItems().add(setLibraryRightService.getValue());
                permissionsTable.getSelectionModel().select(setLibraryRightService.getValue());
            }
            // Runs after every success, including plain cell edits made while the popover is
            // closed.
            addUserPopup.hide();
        });

        FXMLLoaderHelper<AddPermissionUserController> loader = new FXMLLoaderHelper<>("/views/add_permission_user.fxml");
        addUserPopup = new PopOver(loader.getLayout());
        loader.getController().init(login -> {
            // A login that already has a row is selected, as in onAddPublic, so its rights are not
            // reset to the defaults below behind the row the table shows.
            Integer index = getRightModelIndex(login);
            if(index != null){
                permissionsTable.getSelectionModel().select(index);
                addUserPopup.hide();
                return;
            }
            // A new login starts with create allowed and code 1 for read, write and delete. It
            // appears in the table only once the service succeeds.
            LibraryRightModel3 rightModel = new LibraryRightModel3();
            rightModel.mUserLogin = login;
            rightModel.mCreate = true;
            rightModel.mRead = 1;
            rightModel.mWrite = 1;
            rightModel.mDelete = 1;
            setLibraryRightService.restart(rightModel);
        }, setLibraryRightService, addUserPopup);
        addUserPopup.setTitle(CommonStrings.getString("library.permissions.add_user"));
        addUserPopup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        // Clears any error left from an earlier attempt each time the popover opens.
        addUserPopup.setOnShowing(event -> loader.getController().setError(""));

        // Failures of plain cell edits made while the popover is closed are not shown anywhere.
        setLibraryRightService.setOnFailed(event -> {
            if(addUserPopup.isShowing()){
                loader.getController().setError(getAddUserErrorMessage());
            }
        });
    }

    /**
     * A server error becomes a resource lookup of "error." followed by the server's error message.
     * Any other exception gives its own message.
     */
    private String getAddUserErrorMessage() {
        if(setLibraryRightService.getException() instanceof MementoAPI.MementoRequestException){
            return CommonStrings.getString("error."+((MementoAPI.MementoRequestException)setLibraryRightService.getException()).getErrorMessage());
        }

        return setLibraryRightService.getException().getMessage();
    }

    /**
     * Returns the position of the first row whose login equals the given one, or null when no row
     * matches.
     */
    private Integer getRightModelIndex(String login){
        LibraryRightModel3 model = permissionsTable.getItems().stream().filter(right -> right.mUserLogin.equals(login)).findFirst().orElse(null);
        return (model != null) ? permissionsTable.getItems().indexOf(model) : null;
    }

    /**
     * Removes the selected row at once, then sends the same model with every right set to 0 or
     * false.
     */
    public void onDelete(ActionEvent actionEvent) {
        LibraryRightModel3 item = permissionsTable.getSelectionModel().getSelectedItem();

        permissionsTable.getItems().remove(item);

        item.mDelete = 0;
        item.mWrite = 0;
        item.mRead = 0;
        item.mCreate = false;
        setLibraryRightService.restart(item);
    }

    public void onAddUser(ActionEvent actionEvent) {
        addUserPopup.show(addUserButton);
        // Detaching is turned off after showing, so the popover stays attached to the button.
        addUserPopup.setDetachable(false);
    }

    /**
     * Adds the public row with read code 1 and no write, delete or create rights. If that row
     * already exists it is only selected, and its rights stay unchanged.
     */
    public void onAddPublic(ActionEvent actionEvent) {
        Integer index = getRightModelIndex("_all_memento_users_");
        if(index == null) {
            LibraryRightModel3 rightModel = new LibraryRightModel3();
            rightModel.mUserLogin = "_all_memento_users_";
            rightModel.mCreate = false;
            rightModel.mWrite = 0;
            rightModel.mDelete = 0;
            rightModel.mRead = 1;
            setLibraryRightService.restart(rightModel);
        }else{
            permissionsTable.getSelectionModel().select(index);
        }
    }


    /**
     * Shows a link labelled with the number of field rights, which opens the field-permissions
     * editor for that row.
     */
    private class FieldPermissionCell extends TableCell<LibraryRightModel3,ObservableList<FieldRightModel3>> {
        private Hyperlink link = new Hyperlink("Fields");

        @Override
        protected void updateItem(ObservableList<FieldRightModel3> item, boolean empty) {
            super.updateItem(item, empty);
            if(!empty){
                // The label is bound to the list, so its count follows additions and removals.
                // Binding again when the cell is reused replaces the earlier binding.
                link.textProperty().bind(Bindings.createStringBinding(() -> CommonStrings.getString("fields")+" ("+item.size()+")", item));
                link.setOnAction(event -> openFieldPermissionsPopup(link,item));
                setGraphic(link);
            }else{
                setGraphic(null);
            }
        }


        private void openFieldPermissionsPopup(Hyperlink link, ObservableList<FieldRightModel3> fieldsPermissions){
            // Without a corporate account, the limit dialog is shown instead of the editor.
            if(!MementoAPI.GET.isCorporate()){
                new CloudLimitDialog("library.permissions.fields",
                        CommonStrings.getString("limit.permissions.field"), false).show();
                return;
            }

            FXMLLoaderHelper<EditFieldPermissionsController> loader = new FXMLLoaderHelper<EditFieldPermissionsController>("/views/edit_field_permissions.fxml");
            // The editor gets the same list the cell shows, so its changes reach the row model
            // through the listener from createFieldPermissionsList.
            loader.getController().init(library.getUuid(), fieldsPermissions);
            PopOver popup = new PopOver(loader.getLayout());
            popup.setTitle(CommonStrings.getString("library.permissions.fields"));
            popup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
            popup.show(link);
        }
    }


    /**
     * Wraps a numeric right code so ChoiceBoxTableCell can show and compare it.
     */
    private static class AccessItem {
        private int code;

        public AccessItem(int right) {
            code = right;
        }

        /**
         * Equality by code alone lets ChoiceBoxTableCell match a newly created AccessItem to the
         * existing choice with the same code.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AccessItem that = (AccessItem) o;

            return code == that.code;

        }

        @Override
        public int hashCode() {
            return code;
        }

        @Override
        public String toString() {
            // The label is the resource under "library.permissions." plus the code; for example,
            // code 2 reads "library.permissions.2".
            return CommonStrings.getString("library.permissions."+code);
        }
    }
}
