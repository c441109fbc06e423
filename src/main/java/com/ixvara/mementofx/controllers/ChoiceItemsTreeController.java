/*
 * Edits a hierarchy of choice items in a TreeView, where folder items hold nested children.
 * initialize binds the button states to the selection and the sort toggle. setChoiceItems stores
 * the saver, wraps the items in TreeItems under a hidden root and wires the mouse and sort
 * handlers. Each edit (add, move, edit, delete, default, color, icon, sort toggle) ends in
 * updateItem, which refreshes the cells and hands the top-level items and sort flag to the saver.
 * Top-level order is read from the root's TreeItem children, while nested order lives in each
 * folder's ChoiceItem child list.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.dialogs.ChoiceItemColorPickerDialog;
import com.ixvara.mementofx.dialogs.EditTreeItemDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ChoiceItemsTreeController extends VBox implements Initializable {
    public TreeView<ChoiceFieldControllerBase.ChoiceItem> itemsTree;
    public Button upItemButton;
    public Button downItemButton;
    public Button deleteItemButton;
    public ToggleButton sortItemsButton;

    public HBox moveButtons;

    /**
     * When false, marking an item as default clears the default flag on every other item.
     */
    private boolean multipleDefault;
    /**
     * Receives the top-level items and the sort flag after every change; it is set by
     * setChoiceItems.
     */
    private ChoiceItemsListController.ChoiceItemSaver saver;

    /**
     * Cancelling the dialog adds nothing, but a confirmed empty title still adds an item.
     */
    public void onAddItem(ActionEvent actionEvent) {
        TextInputDialog dialog = ChoiceItemsHelper.createEditChoiceItemDialog("");
        dialog.setTitle(CommonStrings.getString("field.choice.add_item"));

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(this::addItem);
    }

    public void onAddFolder(ActionEvent actionEvent) {
        TextInputDialog dialog = ChoiceItemsHelper.createEditChoiceItemDialog("");
        dialog.setTitle(CommonStrings.getString("field.tree.add_folder"));

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(this::addFolder);
    }

    /**
     * Same as addItem, but flags the item as a folder, so it can take children and shows the
     * folder icon.
     */
    private void addFolder(String title) {
        ChoiceFieldControllerBase.ChoiceItem item = new ChoiceFieldControllerBase.ChoiceItem();
        item.title = title;
        item.code = getNextItemCode();
        item.folder = true;

        addChoiceItem(item);
    }

    private void addItem(String title) {
        ChoiceFieldControllerBase.ChoiceItem item = new ChoiceFieldControllerBase.ChoiceItem();
        item.title = title;
        item.code = getNextItemCode();

        addChoiceItem(item);
    }

    /**
     * Inserts into the selected folder, or into the folder holding the selected item, or at top
     * level when nothing is selected. The ChoiceItem is also added to the parent's child list,
     * since nested children are read back from those lists.
     */
    private void addChoiceItem(ChoiceFieldControllerBase.ChoiceItem item) {
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> newItem = new TreeItem<>(item);

        TreeItem<ChoiceFieldControllerBase.ChoiceItem> selected = itemsTree.getSelectionModel().getSelectedItem();
        if(selected != null) {
            if(!selected.getValue().isFolder()) {
                selected = selected.getParent();
            }

            selected.getChildren().add(newItem);
            selected.getValue().getChildren().add(item);
            selected.setExpanded(true);
        } else {
            itemsTree.getRoot().getChildren().add(newItem);
        }

        // With sorting on, the new item is placed by title among its siblings in both structures
        // rather than left at the end.
        if(sortItemsButton.isSelected()) {
            newItem.getParent().getChildren().sort(Comparator.comparing(t -> t.getValue().title));
            newItem.getParent().getValue().sortChildren();
        }

        // Clearing first leaves the new item as the only selection, even though multiple selection
        // is enabled.
        itemsTree.getSelectionModel().clearSelection();
        itemsTree.getSelectionModel().select(newItem);

        updateItem();
    }

    /**
     * Gives one above the largest code among the items flatItems yields from the top-level list.
     * Codes 2, 5 and 3 give 6, and no items give 1.
     */
    private int getNextItemCode() {
        return ChoiceFieldControllerBase.ChoiceItem.flatItems(getRootItems()).stream()
                .map(ChoiceFieldControllerBase.ChoiceItem::getCode).max(Integer::compare).orElse(0) + 1;
    }

    /**
     * Top-level items come from the tree's root children, so their order follows the tree rather
     * than the hidden root's value.
     */
    private List<ChoiceFieldControllerBase.ChoiceItem> getRootItems() {
        return itemsTree.getRoot().getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList());
    }

    /**
     * Recursively wraps items in TreeItems, descending only into folders. The new TreeItems start
     * collapsed.
     */
    private List<TreeItem<ChoiceFieldControllerBase.ChoiceItem>> buildItemsTree(List<ChoiceFieldControllerBase.ChoiceItem> items) {
        return items.stream().map(i -> {
            TreeItem<ChoiceFieldControllerBase.ChoiceItem> item = new TreeItem<>(i);
            if(i.isFolder()) {
                item.getChildren().addAll(buildItemsTree(i.getChildren()));
            }
            return item;
        }).collect(Collectors.toList());
    }

    public void setChoiceItems(ChoiceFieldControllerBase.ChoiceItems choiceItems,
                               ChoiceItemsListController.ChoiceItemSaver saver) {
        this.saver = saver;
        List<ChoiceFieldControllerBase.ChoiceItem> items = choiceItems.list();

        // The root holds a blank ChoiceItem and is hidden, so the given items appear as top-level
        // rows.
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> root = new TreeItem<>(new ChoiceFieldControllerBase.ChoiceItem());
        root.setExpanded(true);
        root.getChildren().addAll(buildItemsTree(items));

        itemsTree.setShowRoot(false);
        itemsTree.setRoot(root);

        itemsTree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The factory calls createContextMenu for each cell, so each cell gets its own menu and
        // bindings.
        itemsTree.setCellFactory(treeView -> new ChoiceTreeItem(createContextMenu()));

        itemsTree.setOnMouseClicked(event -> {
            if(event.getClickCount() == 2 && itemsTree.getSelectionModel().getSelectedItems().size() == 1
                && !itemsTree.getSelectionModel().getSelectedItem().getValue().isFolder())  {
                onEditItem(itemsTree.getSelectionModel().getSelectedItem().getValue());
            }
        });

        sortItemsButton.setSelected(choiceItems.isSort());
        // Turning sort on orders the top-level items by their natural ordering, calls sortChildren
        // on each and rebuilds the tree, which drops expansion state. Turning it off keeps the
        // current order. Either way the new flag is saved.
        sortItemsButton.selectedProperty().addListener((observable, oldValue, newValue) ->  {
            if(newValue) {
                List<ChoiceFieldControllerBase.ChoiceItem> sorted = getRootItems().stream().sorted().collect(Collectors.toList());
                sorted.forEach(ChoiceFieldControllerBase.ChoiceItem::sortChildren);
                root.getChildren().setAll(buildItemsTree(sorted));
            }
            updateItem();
        });

        // A click on a row with no item clears the selection. A double-click on a selected leaf
        // opens the edit dialog, and a folder with no children counts as a leaf here.
        itemsTree.setOnMouseClicked(event -> {
            if(event.getTarget() instanceof TreeCell && ((TreeCell)event.getTarget()).getItem() == null) {
                itemsTree.getSelectionModel().clearSelection();
            } else if(event.getClickCount() == 2 && itemsTree.getSelectionModel().getSelectedItem() != null
                    && itemsTree.getSelectionModel().getSelectedItem().isLeaf())  {
                onEditItem(itemsTree.getSelectionModel().getSelectedItem().getValue());
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        deleteItemButton.disableProperty().bind(Bindings.isNull(itemsTree.getSelectionModel().selectedItemProperty()));
        // The move buttons are hidden while sorting is on, and unmanaged so they take no layout
        // space.
        moveButtons.visibleProperty().bind(sortItemsButton.selectedProperty().not());
        moveButtons.managedProperty().bind(moveButtons.visibleProperty());

        // Up and down are disabled at the first and last sibling, which keeps index + delta in
        // range in moveSelectedTreeItem. These bindings only watch the selected item, so they
        // recompute on selection changes.
        upItemButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> itemsTree.getSelectionModel().getSelectedItem() == null ||
                        itemsTree.getSelectionModel().getSelectedItem().previousSibling() == null,
                itemsTree.getSelectionModel().selectedItemProperty()));

        downItemButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> itemsTree.getSelectionModel().getSelectedItem() == null ||
                        itemsTree.getSelectionModel().getSelectedItem().nextSibling() == null,
                itemsTree.getSelectionModel().selectedItemProperty()));

        upItemButton.setOnAction(event -> moveSelectedTreeItem(-1));
        downItemButton.setOnAction(event -> moveSelectedTreeItem(1));
    }

    /**
     * Shifts the selected item past its neighbour: at index 2 with delta -1, it is removed and
     * reinserted at 1. The root's placeholder value is skipped because top-level order is read
     * from the tree.
     */
    private void moveSelectedTreeItem(int delta) {
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> treeItem = itemsTree.getSelectionModel().getSelectedItem();
        TreeItem<ChoiceFieldControllerBase.ChoiceItem> parent = treeItem.getParent();
        int index = parent.getChildren().indexOf(treeItem);
        parent.getChildren().remove(index);
        parent.getChildren().add(index + delta, treeItem);
        if(itemsTree.getRoot() != parent) {
            parent.getValue().getChildren().remove(treeItem.getValue());
            parent.getValue().getChildren().add(index + delta, treeItem.getValue());
        }

        // Reselecting fires a selection change, so the up/down bindings re-evaluate against the
        // item's new position.
        itemsTree.getSelectionModel().clearSelection();
        itemsTree.getSelectionModel().select(treeItem);

        updateItem();
    }

    private ContextMenu createContextMenu() {
        // True when no selected item is a folder. The default, color and icon entries are hidden
        // otherwise.
        var notFolderBinding = Bindings.createBooleanBinding(() -> itemsTree.getSelectionModel()
                .getSelectedItems().stream()
                .map(TreeItem::getValue)
                .noneMatch(ChoiceFieldControllerBase.ChoiceItem::isFolder),
                itemsTree.getSelectionModel().getSelectedItems());

        CheckMenuItem defaultMenuItem = new CheckMenuItem(CommonStrings.getString("field.choice.default"));
        defaultMenuItem.setOnAction(event -> {
            changeDefaultValue(itemsTree.getSelectionModel().getSelectedItem().getValue(), defaultMenuItem.isSelected());
        });
        // Default and edit act on getSelectedItem, so they are enabled only when exactly one row
        // is selected.
        defaultMenuItem.disableProperty().bind(Bindings.size(itemsTree.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        defaultMenuItem.visibleProperty().bind(notFolderBinding);

        MenuItem editMenuItem = new MenuItem(CommonStrings.getString("edit"));
        editMenuItem.setOnAction(event -> onEditItem(itemsTree.getSelectionModel().getSelectedItem().getValue()));
        editMenuItem.disableProperty().bind(Bindings.size(itemsTree.getSelectionModel().getSelectedItems()).isNotEqualTo(1));

        ContextMenu contextMenu = new ContextMenu(defaultMenuItem, editMenuItem);
        // Syncs the check mark with the selected item's default flag each time the menu opens.
        contextMenu.setOnShowing(event -> {
            TreeItem<ChoiceFieldControllerBase.ChoiceItem> selectedItem = itemsTree.getSelectionModel().getSelectedItem();
            defaultMenuItem.setSelected(selectedItem != null && selectedItem.getValue().defaultValue);
        });

        MenuItem colorMenuItem = new MenuItem(CommonStrings.getString("field.choice.color"));
        colorMenuItem.setOnAction(event -> openChoiceColorDialog());
        colorMenuItem.visibleProperty().bind(notFolderBinding);
        contextMenu.getItems().add(colorMenuItem);

        MenuItem iconMenuItem = new MenuItem(CommonStrings.getString("field.choice.icon"));
        iconMenuItem.setOnAction(event -> openChoiceIconDialog(saver));
        iconMenuItem.visibleProperty().bind(notFolderBinding);
        contextMenu.getItems().add(iconMenuItem);

        MenuItem deleteMenuItem = new MenuItem(CommonStrings.getString("delete"));
        deleteMenuItem.setOnAction(event -> onDeleteItemButton(event));
        contextMenu.getItems().add(deleteMenuItem);

        return contextMenu;
    }

    private List<ChoiceFieldControllerBase.ChoiceItem> getSelectedItems() {
        return itemsTree.getSelectionModel().getSelectedItems().stream().map(TreeItem::getValue).collect(Collectors.toList());
    }

    private void openChoiceIconDialog(ChoiceItemsListController.ChoiceItemSaver saver) {
        // The chosen icon goes to every selected item, not just the primary one.
        new SelectIconDialog(SelectIconDialog.FIELD_ICONS, 32).showAndWait().ifPresent(s -> {
            getSelectedItems().forEach(item -> item.icon = s);
            updateItem();
        });
    }

    /**
     * The dialog starts from the primary selected item, but the result is applied to all selected
     * items. The result pairs the color with whether it also colors the title text.
     */
    private void openChoiceColorDialog() {
        new ChoiceItemColorPickerDialog(itemsTree.getSelectionModel().getSelectedItem().getValue())
                .showAndWait().ifPresent(color -> setSelectedItemColor(color.getKey(), color.getValue()));
    }

    private void setSelectedItemColor(Color color, boolean useColorForText) {
        getSelectedItems().forEach(item -> {
            item.color = ColorUtils.colorToInt(color);
            item.useColorForText = useColorForText;
        });
        updateItem();
    }

    /**
     * Redraws the cells so changed titles, flags and colors show, then passes the whole top-level
     * list with the sort flag to the saver.
     */
    private void updateItem() {
        itemsTree.refresh();
        saver.accept(getRootItems(), sortItemsButton.isSelected());
    }

    /**
     * With multipleDefault off, setting a default first clears the flag on every other item,
     * matched by code, among those flatItems returns.
     */
    private void changeDefaultValue(ChoiceFieldControllerBase.ChoiceItem item, Boolean newValue) {
        if(newValue && !multipleDefault) {
            List<ChoiceFieldControllerBase.ChoiceItem> items = ChoiceFieldControllerBase.ChoiceItem.flatItems(getRootItems());
            items.stream().filter(c -> c.defaultValue && c.code != item.code).forEach(c -> {
                c.defaultValue = false;
                items.set(items.indexOf(c), c);
            });
        }

        item.defaultValue = newValue;
        updateItem();
    }

    /**
     * The dialog result pairs the new title with the code of the chosen parent, or null for top
     * level. If the parent changed, the item moves to the end of the new parent in both
     * structures.
     */
    public void onEditItem(ChoiceFieldControllerBase.ChoiceItem item) {
        EditTreeItemDialog dialog = new EditTreeItemDialog(getRootItems(), item);
        MementoApp.app.initTheme(dialog);
        dialog.setTitle(CommonStrings.getString("edit"));
        dialog.showAndWait().ifPresent(s -> {

            item.title = s.getKey();

            TreeItem<ChoiceFieldControllerBase.ChoiceItem> editedItem = findByCode(itemsTree.getRoot().getChildren(), item.getCode());
            TreeItem<ChoiceFieldControllerBase.ChoiceItem> parentItem = (s.getValue() != null) ?
                    findByCode(itemsTree.getRoot().getChildren(), s.getValue()) :
                    itemsTree.getRoot();

            if(editedItem.getParent() != parentItem) {
                // The ChoiceItem lists are updated before the TreeItem is removed, because removal
                // clears the TreeItem's parent.
                editedItem.getParent().getValue().getChildren().remove(editedItem.getValue());
                parentItem.getValue().getChildren().add(editedItem.getValue());

                editedItem.getParent().getChildren().remove(editedItem);
                parentItem.getChildren().add(editedItem);
            }

            updateItem();
        });
    }

    /**
     * Copies the selection, because removing TreeItems changes the live selected list. The
     * ChoiceItem lists are updated in a first pass while getParent still returns the parent.
     */
    public void onDeleteItemButton(ActionEvent actionEvent) {
        var selected = new ArrayList<>(itemsTree.getSelectionModel().getSelectedItems());
        selected.forEach(s -> s.getParent().getValue().getChildren().remove(s.getValue()));
        selected.forEach(s -> s.getParent().getChildren().remove(s));
        updateItem();
    }

    /**
     * Depth-first search that returns the first item with the code, or null when none has it.
     */
    private TreeItem<ChoiceFieldControllerBase.ChoiceItem> findByCode(List<TreeItem<ChoiceFieldControllerBase.ChoiceItem>> items, int code) {
        for(TreeItem<ChoiceFieldControllerBase.ChoiceItem> i : items) {
            if(i.getValue().getCode() == code) return i;
            if(i.getChildren().size() > 0) {
                TreeItem<ChoiceFieldControllerBase.ChoiceItem> ci = findByCode(i.getChildren(), code);
                if(ci != null) {
                    return ci;
                }
            }
        }
        return null;
    }

    /**
     * Renders an item as its title plus an optional default label, a folder or item icon, and a
     * color swatch. Empty rows get no graphic and no context menu, so right-clicking them shows
     * nothing.
     */
    public static class ChoiceTreeItem extends TreeCell<ChoiceFieldControllerBase.ChoiceItem> {

        private final ContextMenu contextMenu;

        public ChoiceTreeItem(ContextMenu contextMenu) {
            this.contextMenu = contextMenu;
        }

        @Override
        protected void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);

            if(isEmpty()) {
                setGraphic(null);
                setContextMenu(null);
            } else {
                Label titleLabel = new Label(item.title);
                // The title grows to fill the row, pushing the other graphics to the right edge.
                titleLabel.setMaxWidth(Integer.MAX_VALUE);
                HBox.setHgrow(titleLabel,Priority.ALWAYS);
                HBox box = new HBox(5, titleLabel);

                // With useColorForText the title takes the item's color. The swatch below appears
                // whenever a color is set.
                if(item.color != null && item.useColorForText) {
                    titleLabel.setTextFill(ColorUtils.colorFromInt(item.color));
                }

                if(item.defaultValue) {
                    Label defaultLabel = new Label(CommonStrings.getString("field.choice.default"));
                    box.getChildren().add(defaultLabel);
                }

                // Folders always show the folder icon, even when an icon is set.
                if(item.isFolder()) {
                    ImageView folderView = new ImageView(
                            LibraryIconLoader.GET.loadIconById("field_material:ic_folder_128.png", 16));
                    box.getChildren().add(folderView);
                } else if(item.isHaveIcon()) {
                    ImageView iconView = new ImageView(item.getIcon(16));
                    box.getChildren().add(iconView);
                }

                if(item.color != null) {
                    Rectangle r = new Rectangle();
                    r.setFill(ColorUtils.colorFromInt(item.color));
                    r.setWidth(16);
                    r.setHeight(16);
                    box.getChildren().add(r);
                }

                setGraphic(box);
                setContextMenu(contextMenu);
            }
        }
    }
}
