/*
 * Edit row for one embedded object inside a parent pane: its FXML layout hosts a supplied pane of
 * field nodes, plus buttons that delete the row or move it up or down among the parent's children.
 * The up and down buttons show only when a move that way exists, and are recomputed on each change
 * to the parent's child list. An EntryLayoutBuilder can be stored as user data on the fields
 * container and later read back from any node tree that contains it.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class EmbeddedObjectEditView {
    @FXML
    VBox listCell;

    @FXML
    AnchorPane fieldsContainer;

    @FXML
    Button upItemButton;

    @FXML
    Button downItemButton;

    @FXML
    Button deleteItemButton;

    public EmbeddedObjectEditView(EmbeddedObjectFieldController.EmbeddedObject object, Pane parent, Pane fieldsNodes) {
        new FXMLLoaderHelper<>("/views/embedded_object_edit_view.fxml", this);
        fieldsContainer.getChildren().add(fieldsNodes);
        // -1 is Region.USE_COMPUTED_SIZE, so the fields pane takes its content's size, and the
        // unbounded max height lets it grow.
        fieldsNodes.setPrefSize(-1, -1);
        fieldsNodes.setMaxHeight(Double.POSITIVE_INFINITY);
        initButtons(parent);
    }

    public static EntryLayoutBuilder getPropertiesLayoutBuilder(Node node) {
        // Finds the container by its CSS id and returns null if none is found.
        Node fieldsContainer = node.lookup("#fieldsContainer");
        return fieldsContainer != null? (EntryLayoutBuilder) fieldsContainer.getUserData() : null;
    }

    public EmbeddedObjectEditView setPropertiesLayoutBuilder(EntryLayoutBuilder builder)
    {
        fieldsContainer.setUserData(builder);
        return this;
    }

    public VBox getListCell() {
        return listCell;
    }

    public void initButtons(Pane parent) {
        // Delete only takes the row node out of the parent; the other rows' button bindings then
        // re-evaluate.
        deleteItemButton.setOnAction(event -> parent.getChildren().remove(listCell));
        upItemButton.setOnAction(event -> moveItem(parent, -1));
        downItemButton.setOnAction(event -> moveItem(parent, 1));
        // Depends on the parent's child list, so it updates on every add, remove or move: with
        // three rows, the first hides up and the last hides down.
        upItemButton.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                parent.getChildren().indexOf(listCell) > 0, parent.getChildren()));
        downItemButton.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                parent.getChildren().indexOf(listCell) < (parent.getChildren().size()-1), parent.getChildren()));

        upItemButton.managedProperty().bind(upItemButton.visibleProperty());
        downItemButton.managedProperty().bind(downItemButton.visibleProperty());
    }

    private void moveItem(Pane parent, int delta) {
        int index = parent.getChildren().indexOf(listCell);
        // Removal comes first, then insertion at index+delta: a row at 1 of 3 moving down is
        // removed, leaving 2 rows, and inserted at 2, after its former neighbour. Buttons hidden
        // at the ends keep index+delta in range.
        parent.getChildren().remove(index);
        parent.getChildren().add(index + delta, listCell);
    }
}
