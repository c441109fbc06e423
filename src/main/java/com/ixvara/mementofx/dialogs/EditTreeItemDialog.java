/*
 * Builds a two-row form for naming a choice item and choosing its parent folder, and returns a
 * Pair of the entered text and the parent's code. The parent combo lists a "none" entry followed
 * by every folder from the flattened item tree. ParentItemCell shows each real folder by full path
 * with a folder icon. For an existing item, its title is filled in and its current parent, found
 * by findParent, is preselected. The result converter maps OK to the pair and any other outcome to
 * null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Pair;

public class EditTreeItemDialog extends Dialog<Pair<String, Integer>> {
    private final GridPane grid;
    private final Label label;
    private final TextField textField;
    private final ComboBox<ChoiceFieldControllerBase.ChoiceItem> parentBox;
    private final Label label2;

    public EditTreeItemDialog(final List<ChoiceFieldControllerBase.ChoiceItem> items) {
        // With no item the dialog works in add mode: empty text and "none" selected.
        this(items, null);
    }

    public EditTreeItemDialog(final List<ChoiceFieldControllerBase.ChoiceItem> items,
                              ChoiceFieldControllerBase.ChoiceItem item) {
        final DialogPane dialogPane = getDialogPane();

        this.textField = new TextField(item != null ? item.title : "");
        this.textField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(this.textField, Priority.ALWAYS);
        GridPane.setFillWidth(this.textField, true);

        label = new Label(CommonStrings.getString("field.choice.add_item.text"));
        label.setPrefWidth(Region.USE_COMPUTED_SIZE);

        label2 = new Label(CommonStrings.getString("folder"));
        label2.setPrefWidth(Region.USE_COMPUTED_SIZE);
        // Pseudo entry meaning "no parent folder"; a negative code maps to a null parent in the result
        ChoiceFieldControllerBase.ChoiceItem rootItem = new ChoiceFieldControllerBase.ChoiceItem();
        rootItem.code = -1;
        rootItem.title = CommonStrings.getString("none");

        // The root entry is always at index 0, ahead of the folders in flatItems order; the
        // default selections below rely on that position.
        parentBox = new ComboBox<>(FXCollections.concat(
                FXCollections.observableArrayList(rootItem),
                FXCollections.observableArrayList(
                ChoiceFieldControllerBase.ChoiceItem
                        .flatItems(items)
                        .stream()
                        .filter(ChoiceFieldControllerBase.ChoiceItem::isFolder)
                        .collect(Collectors.toList()))));

        // Cells get the original tree, not the filtered list, so getFullPath can walk the whole
        // hierarchy.
        parentBox.setCellFactory(listView -> new ParentItemCell(items));

        if (item == null) {
            parentBox.getSelectionModel().select(0);
        } else {
            // An item at top level has no containing folder, so findParent returns null and the
            // selection falls back to "none" at index 0.
            ChoiceFieldControllerBase.ChoiceItem parent = findParent(items, item);
            parentBox.getSelectionModel().select(parent != null ? parent : parentBox.getItems().get(0));
        }
        GridPane.setHgrow(parentBox, Priority.ALWAYS);
        GridPane.setFillWidth(parentBox, true);

        grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setAlignment(Pos.CENTER_LEFT);

        setTitle(CommonStrings.getString("field.choice.add_item"));

        dialogPane.getStyleClass().add("text-input-dialog");
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        updateGrid();

        // given can be null, which yields null. On OK, a folder with code 5 gives Pair(text, 5),
        // while the "none" entry (code -1) gives Pair(text, null).
        setResultConverter(given -> {
            ButtonBar.ButtonData buttonData = given == null ? null : given.getButtonData();
            return buttonData == ButtonBar.ButtonData.OK_DONE ? new Pair<>(textField.getText(),
                            parentBox.getSelectionModel().getSelectedItem() != null &&
                                    parentBox.getSelectionModel().getSelectedItem().getCode() >= 0 ?
                                    parentBox.getSelectionModel().getSelectedItem().getCode() : null) : null;
        });
    }

    private ChoiceFieldControllerBase.ChoiceItem findParent(List<ChoiceFieldControllerBase.ChoiceItem> items, ChoiceFieldControllerBase.ChoiceItem item) {
        // Searches the flattened tree and takes the first item whose children contain the given
        // item, using the list's contains check.
        return ChoiceFieldControllerBase.ChoiceItem.flatItems(items)
            .stream()
            .filter(i-> i.getChildren().contains(item))
            .findFirst()
            .orElse(null);
    }

    /**
     * Exposes the title field so callers can adjust or read it directly.
     */
    public final TextField getEditor() {
        return this.textField;
    }

    private void updateGrid() {
        // Clearing first means a repeated call does not add the same nodes twice, which GridPane
        // would reject as duplicate children.
        this.grid.getChildren().clear();

        this.grid.add(this.label, 0, 0);
        this.grid.add(this.textField, 1, 0);
        this.grid.add(this.label2, 0, 1);
        this.grid.add(parentBox, 1, 1);

        this.getDialogPane().setContent(this.grid);

        // Focus is requested later on the FX thread, after the content has been attached, so the
        // title field gets focus once the dialog appears.
        Platform.runLater(textField::requestFocus);
    }

    public static class ParentItemCell extends ListCell<ChoiceFieldControllerBase.ChoiceItem> {

        private List<ChoiceFieldControllerBase.ChoiceItem> items;

        public ParentItemCell(List<ChoiceFieldControllerBase.ChoiceItem> items) {
            this.items = items;
        }

        @Override
        protected void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must drop the text and icon left from an earlier
            // item.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // Entries with code 0 or above show their full path and a 16-pixel folder icon;
                // the negative-code "none" entry shows only its title and no icon.
                setText(item.getCode() >= 0 ? item.getFullPath(items) : item.title);
                setGraphic(item.getCode() >= 0 ? new ImageView(LibraryIconLoader.GET.loadIconById("field_material:ic_folder_128.png", 16)) : null);
            }
        }
    }
}
