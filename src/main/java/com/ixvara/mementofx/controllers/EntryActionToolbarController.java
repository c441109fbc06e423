/*
 * Holds the buttons for acting on one entry, plus a box of script action buttons that can be
 * refilled. `init` binds each button's enabled state to the access manager's create, edit and
 * delete rights. It shows restore only for a selected entry with status 1, and shows exactly one
 * of the two favorite buttons depending on the favorite binding. The setters attach the caller's
 * action handlers, and `init` should run after FXML injection, since `initialize` does nothing.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

public class EntryActionToolbarController extends ToolBar implements Initializable {

    public HBox entryScriptActions;
    public Button editEntryButton;
    public Button deleteEntryButton;
    public Button restoreEntryButton;
    public Button copyEntryButton;
    public Button addFavEntryButton;
    public Button removeFavEntryButton;

    public void clearActions() {
        // Removes all script buttons and the separators between them.
        entryScriptActions.getChildren().clear();
    }

    public void addScriptActionButton(Button actionButton) {
        // A separator goes only between buttons, never first. For example, adding a third button
        // appends a separator and then the button, leaving five children.
        if (entryScriptActions.getChildren().size() > 0) {
            entryScriptActions.getChildren().add(new Separator());
        }
        entryScriptActions.getChildren().add(actionButton);
    }

    public EntryActionToolbarController init(LibraryAccessManager libraryAccessManager, ReadOnlyObjectProperty<Entry> selectedEntry, BooleanBinding favorite) {
        editEntryButton.disableProperty().bind(libraryAccessManager.canEdit().not());
        deleteEntryButton.disableProperty().bind(libraryAccessManager.canDelete().not());
        // Binding `managed` to `visible` makes a hidden button give up its space in the toolbar;
        // the favorite buttons below do the same.
        restoreEntryButton.managedProperty().bind(restoreEntryButton.visibleProperty());
        restoreEntryButton.disableProperty().bind(libraryAccessManager.canEdit().not());
        // restore is offered only for entries with status 1
        restoreEntryButton.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> selectedEntry.getValue() != null && selectedEntry.getValue().getStatus() == 1,
                selectedEntry));

        copyEntryButton.disableProperty().bind(libraryAccessManager.canCreate().not());
        addFavEntryButton.managedProperty().bind(addFavEntryButton.visibleProperty());
        removeFavEntryButton.managedProperty().bind(removeFavEntryButton.visibleProperty());
        // Exactly one of add and remove is visible at any time, flipping as the favorite binding
        // changes.
        addFavEntryButton.visibleProperty().bind(favorite.not());
        removeFavEntryButton.visibleProperty().bind(favorite);
        // Returns itself so calls can be chained after loading.
        return this;
    }

    public void setEditCallback(EventHandler<ActionEvent> callback) {
        editEntryButton.setOnAction(callback);
    }

    public void setCopyCallback(EventHandler<ActionEvent> callback) {
        copyEntryButton.setOnAction(callback);
    }

    public void setDeleteCallback(EventHandler<ActionEvent> callback) {
        deleteEntryButton.setOnAction(callback);
    }

    public void setRestoreCallback(EventHandler<ActionEvent> callback) {
        restoreEntryButton.setOnAction(callback);
    }

    public void setAddToFavoriteCallback(EventHandler<ActionEvent> callback) {
        addFavEntryButton.setOnAction(callback);
    }

    public void setRemoveFromFavoriteCallback(EventHandler<ActionEvent> callback) {
        removeFavEntryButton.setOnAction(callback);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }
}
