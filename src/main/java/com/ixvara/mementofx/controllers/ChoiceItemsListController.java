/*
 * Edits a list of choice items in a ListView: adding, deleting and reordering entries, and
 * changing each item's title, default flag, color and icon through a per-cell context menu.
 * setChoiceItems installs the cell factory, copies the items into a new observable list and
 * registers a listener that hands the whole list to the saver on every list change. Edits to an
 * item's own fields do not change the list, so the cell redraws itself and calls the saver
 * directly. The options decide whether color and icon features appear and whether more than one
 * item may be the default.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.dialogs.ChoiceItemColorPickerDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * The four public controls below are never created here, so they must be assigned from outside
 * before initialize runs.
 */
public class ChoiceItemsListController extends VBox implements Initializable  {
    public ListView<ChoiceFieldControllerBase.ChoiceItem> itemsList;
    public Button upItemButton;
    public Button downItemButton;
    public Button deleteItemButton;

    /**
     * Receives the whole top-level item list and whether the items are kept sorted.
     */
    public interface ChoiceItemSaver {
        void accept(List<ChoiceFieldControllerBase.ChoiceItem> items, boolean sort);
    }

    /**
     * Feature switches read by every cell when it draws itself and builds its context menu.
     */
    public static class ChoiceItemsListOptions {
        /**
         * When false, marking one item as default clears the default flag on every other top-level
         * item.
         */
        public boolean multipleDefault;
        /**
         * Enables the color swatch, the colored title and the color menu entry.
         */
        public boolean color;
        public boolean icon;

        public ChoiceItemsListOptions(boolean multipleDefault, boolean color, boolean icon) {
            this.multipleDefault = multipleDefault;
            this.color = color;
            this.icon = icon;
        }
    }

    /**
     * Cancelling the dialog yields an empty Optional and adds nothing, while confirming with an
     * empty text still adds an item with an empty title.
     */
    public void onAddItem(ActionEvent actionEvent) {
        TextInputDialog dialog = createEditChoiceItemDialog("");
        dialog.setTitle(CommonStrings.getString("field.choice.add_item"));
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(this::addItem);
    }

    /**
     * The new item's code is one more than the highest existing code, nested items included, or 1
     * when the list is empty.
     * With codes 1, 4 and 2 it gets 5. Deleting the highest item lets its code be handed out
     * again.
     */
    private void addItem(String title) {
        ChoiceFieldControllerBase.ChoiceItem item = new ChoiceFieldControllerBase.ChoiceItem();
        item.title = title;
        item.code = ChoiceFieldControllerBase.ChoiceItem.flatItems(itemsList.getItems()).stream().map(ChoiceFieldControllerBase.ChoiceItem::getCode).max(Integer::compare).orElse(0)+1;
        // Adding to the observable list fires the listener from setChoiceItems, which saves the
        // list.
        itemsList.getItems().add(item);
    }

    public void setChoiceItems(ChoiceFieldControllerBase.ChoiceItems choiceItems, Consumer<List<ChoiceFieldControllerBase.ChoiceItem>> saver, ChoiceItemsListOptions options) {
        itemsList.setCellFactory(listView->new ChoiceListItem(options, saver));
        // The items are copied into a new observable list, so adding, removing and moving here
        // never changes the list held by choiceItems.
        itemsList.setItems(FXCollections.observableArrayList(choiceItems.list()));
        // Fires on additions, removals, replacements and permutations, so moves by the up and down
        // buttons are saved too.
        itemsList.getItems().addListener((ListChangeListener)c->saver.accept(itemsList.getItems()));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        BindingUtils.bindingMoveButtonsToList(upItemButton, downItemButton, itemsList);
        // Deleting needs a selection, so the button stays disabled while none exists.
        deleteItemButton.disableProperty().bind(Bindings.isNull(itemsList.getSelectionModel().selectedItemProperty()));
    }


    public void onDeleteItemButton(ActionEvent actionEvent) {
        // The removal fires the list listener, which passes the shortened list to the saver.
        itemsList.getItems().removeAll(itemsList.getSelectionModel().getSelectedItems());
    }

    /**
     * Shared by add and edit; only the default text differs, and the header is cleared so the
     * dialog shows just the prompt.
     */
    private static TextInputDialog createEditChoiceItemDialog(String defaultValue) {
        TextInputDialog dialog = new TextInputDialog(defaultValue);
        dialog.setHeaderText(null);
        dialog.setContentText(CommonStrings.getString("field.choice.add_item.text"));
        return dialog;
    }


    /**
     * Cell that rebuilds its whole graphic and context menu on every update, so the menu always
     * acts on the item currently shown.
     */
    private static class ChoiceListItem extends ListCell<ChoiceFieldControllerBase.ChoiceItem> {

        private Consumer<List<ChoiceFieldControllerBase.ChoiceItem>> saver;
        private ChoiceItemsListOptions options;

        public ChoiceListItem(ChoiceItemsListOptions options, Consumer<List<ChoiceFieldControllerBase.ChoiceItem>> saver) {
            this.saver = saver;
            this.options = options;
        }

        @Override
        protected void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
            super.updateItem(item, empty);
            // Text stays null because the title is drawn by a label inside the graphic.
            setText(null);
            // Cells are reused, so an empty cell must drop the graphic and menu left from its
            // previous item.
            if (isEmpty()) {
                setGraphic(null);
                setContextMenu(null);
            } else {
                Label titleLabel = new Label(item.title);
                // The unbounded maximum width lets Hgrow stretch the title, pushing the default
                // label, icon and swatch to the right edge.
                titleLabel.setMaxWidth(Integer.MAX_VALUE);
                HBox.setHgrow(titleLabel, Priority.ALWAYS);
                HBox box = new HBox(5, titleLabel);
                // The title is tinted only when a color is set and the item asks for colored text;
                // the swatch below needs just the color.
                if (options.color && item.color != null && item.useColorForText) {
                    titleLabel.setTextFill(ColorUtils.colorFromInt(item.color));
                }
                if (item.defaultValue) {
                    Label defaultLabel = new Label(CommonStrings.getString("field.choice.default"));
                    box.getChildren().add(defaultLabel);
                }
                if (options.icon && item.isHaveIcon()) {
                    ImageView iconView = new ImageView(item.getIcon(16));
                    box.getChildren().add(iconView);
                }
                if (options.color && item.color != null) {
                    Rectangle r = new Rectangle();
                    r.setFill(ColorUtils.colorFromInt(item.color));
                    r.setWidth(16);
                    r.setHeight(16);
                    box.getChildren().add(r);
               }
               setGraphic(box);
               // A new menu is made per update, so its listeners capture the item now shown in
               // this cell.
               setContextMenu(createContextMenu(item));
            }
        }

        private ContextMenu createContextMenu(ChoiceFieldControllerBase.ChoiceItem item) {
            CheckMenuItem defaultMenuItem = new CheckMenuItem(CommonStrings.getString("field.choice.default"));
            defaultMenuItem.setSelected(item.defaultValue);
            // Fires on both checking and unchecking, passing the new state on.
            defaultMenuItem.selectedProperty().addListener((observable, oldValue, newValue) -> changeDefaultValue(item, newValue));
            MenuItem editMenuItem = new MenuItem(CommonStrings.getString("edit"));
            editMenuItem.setOnAction(event -> onEditItem(item));

            ContextMenu contextMenu = new ContextMenu(defaultMenuItem, editMenuItem);
            if(options.color) {
                MenuItem colorMenuItem = new MenuItem(CommonStrings.getString("field.choice.color"));
                colorMenuItem.setOnAction(event -> openChoiceColorDialog(item));
                contextMenu.getItems().add(colorMenuItem);
            }

            if(options.icon) {
                MenuItem iconMenuItem = new MenuItem(CommonStrings.getString("field.choice.icon"));
                iconMenuItem.setOnAction(event -> openChoiceIconDialog(item));
                contextMenu.getItems().add(iconMenuItem);
            }

            return contextMenu;
        }

        private void openChoiceIconDialog(ChoiceFieldControllerBase.ChoiceItem item) {
            // The chosen icon string replaces the item's icon; cancelling leaves it unchanged.
            new SelectIconDialog(SelectIconDialog.FIELD_ICONS, 32).showAndWait().ifPresent(s -> {
                item.icon = s;
                updateItem(item);
            });
        }

        private void openChoiceColorDialog(ChoiceFieldControllerBase.ChoiceItem item) {
            // The dialog result pairs the chosen color with whether the title text should use it.
            new ChoiceItemColorPickerDialog(item).showAndWait().ifPresent(
                    color -> setSelectedItemColor(item, color.getKey(), color.getValue())
            );
        }

        private void setSelectedItemColor(ChoiceFieldControllerBase.ChoiceItem item, Color color, boolean useColorForText) {
            item.color = ColorUtils.colorToInt(color);
            item.useColorForText = useColorForText;
            updateItem(item);
        }

        /**
         * Redraws this cell as non-empty and then saves the whole list, because changing an item's
         * fields fires no list change.
         */
        private void updateItem(ChoiceFieldControllerBase.ChoiceItem item) {
            updateItem(item, false);
            saver.accept(getListView().getItems());
        }

        private void changeDefaultValue(ChoiceFieldControllerBase.ChoiceItem item, Boolean newValue) {
            // Only checking a box can conflict; unchecking simply clears this item's flag.
            if(newValue && !options.multipleDefault) {
                // Items are matched by code, so the item being changed is never cleared. With A
                // default and B being checked, A is cleared first, then B becomes default.
                getListView().getItems().stream().filter(c->c.defaultValue && c.code != item.code)
                        .forEach(c->{
                            c.defaultValue = false;
                            // Setting the same element at its own index fires a replace change,
                            // which redraws that row and runs the list listener's save.
                            getListView().getItems().set(getListView().getItems().indexOf(c), c);
                        });
            }
            item.defaultValue = newValue;
            updateItem(item);
        }

        /**
         * Cancelling the dialog keeps the old title and triggers no save.
         */
        public void onEditItem(ChoiceFieldControllerBase.ChoiceItem item) {
            TextInputDialog dialog = createEditChoiceItemDialog(item.title);
            dialog.setTitle(CommonStrings.getString("edit"));
            Optional<String> result = dialog.showAndWait();
            result.ifPresent(s->{
                item.title = s;
                updateItem(item);
            });
        }

    }
}
