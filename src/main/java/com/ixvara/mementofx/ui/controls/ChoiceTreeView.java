/*
 * Shows choice items as a tree of check boxes in single or multi mode, and keeps the codes of
 * checked items in an observable set. The tree is rebuilt from the item list each time. Empty
 * folders and items outside an optional code filter are dropped, but a folder stays if any of its
 * descendants passes the filter. In single mode, selecting a row checks it, a checked folder is
 * unchecked again, and checking a leaf unchecks every other leaf. The root stays empty until
 * buildItemsTree or setFilter runs. setFilter and onAddNewItem rebuild while keeping the selected
 * row and the expanded folders.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ChoiceTreeView extends TreeView<ChoiceFieldControllerBase.ChoiceItem> {
    private final boolean multi;
    private List<ChoiceFieldControllerBase.ChoiceItem> items;
    /**
     * Codes of checked items, seeded from a copy of defaultSelected so the caller's set is not
     * changed by later checks.
     */
    private final ObservableSet<Integer> selected;
    /**
     * Null means no filtering: every non-empty item is shown.
     */
    private Set<Integer> filter;


    public ChoiceTreeView(boolean multi, List<ChoiceFieldControllerBase.ChoiceItem> items, Set<Integer> defaultSelected) {
        super(new CheckBoxTreeItem<>(new ChoiceFieldControllerBase.ChoiceItem()));
        getRoot().setExpanded(true);
        setShowRoot(false);
        this.multi = multi;
        this.items = items;
        this.selected = FXCollections.observableSet(new HashSet<>(defaultSelected));

        setCellFactory(tree -> new ChoiceItemCheckBoxTreeCell());

        if(!multi){
            // Single mode: selecting a non-folder row checks it, and the leaf listener then
            // unchecks all other leaves.
            getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem<ChoiceFieldControllerBase.ChoiceItem>>) (observable, oldItem, newItem) -> {
                if(newItem != null && !newItem.getValue().isFolder()){
                    ((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>)newItem).setSelected(true);
                }
            });
        }
    }


    public ObservableSet<Integer> getSelected() {
        return selected;
    }

    public void buildItemsTree(boolean expandAll) {
        getRoot().getChildren().setAll(buildItemsTree(items, expandAll));
        // Single mode with a preselected code: the row of the first code from the HashSet iterator
        // is selected.
        if(!multi && selected.size() > 0){
            CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> selectedTreeItem = findTreeItem((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) getRoot(), selected.iterator().next());
            getSelectionModel().select(selectedTreeItem);
        }
    }

    public void setFilter(Set<Integer> filter) {
        this.filter = filter;
        // -1 marks that no row was selected before the rebuild.
        int selectedCode = getSelectionModel().getSelectedItem() != null ? getSelectionModel().getSelectedItem().getValue().getCode() : -1;

        // save expanded items
        Set<Integer> expandedItems = new HashSet<>();
        // Expanded folders are remembered by code, because the rebuild creates new TreeItem
        // objects.
        processTreeItems(getRoot().getChildren(), i -> {
            if(i.isExpanded()){
                expandedItems.add(i.getValue().getCode());
            }
        });

        // Built with expandAll false; the restore step below then sets every item's expansion to
        // exactly the saved state, overriding expansion caused by checked children.
        getRoot().getChildren().setAll(buildItemsTree(items,false));

        getSelectionModel().select(findTreeItem((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) getRoot(), selectedCode));

        // restore expanded items
        processTreeItems(getRoot().getChildren(), i -> i.setExpanded(expandedItems.contains(i.getValue().getCode())));
    }

    /**
     * Single mode drops the previous choice so the new item is the only code. setFilter reselects
     * the old row first, then the new item's row is selected.
     */
    public void onAddNewItem(List<ChoiceFieldControllerBase.ChoiceItem> items, ChoiceFieldControllerBase.ChoiceItem item) {
        this.items = items;
        if(!multi){
            selected.clear();
        }
        selected.add(item.getCode());
        setFilter(filter);
        getSelectionModel().select(findTreeItem((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) getRoot(), item.getCode()));
    }


    /**
     * Example: with filter {7}, a folder with code 3 that holds leaf 7 stays visible through the
     * descendant check, while a sibling leaf 8 is hidden.
     */
    private boolean isVisibleItem(ChoiceFieldControllerBase.ChoiceItem item){
        if(filter != null && !filter.contains(item.getCode())){
            if(!item.isFolder()){
                return false;
            }
            else{
                return ChoiceFieldControllerBase.ChoiceItem.flatItems(item.getChildren()).stream().anyMatch(i -> filter.contains(i.getCode()));
            }
        }
        return true;
    }

    private Node createChoiceItemImage(ChoiceFieldControllerBase.ChoiceItem item){
        HBox box = new HBox(5);

        if(item.isFolder()){
            // A folder always gets the folder icon; its own icon is used only by non-folders.
            box.getChildren().add(new ImageView(LibraryIconLoader.GET.loadIconById("field_material:ic_folder_128.png", 16)));
        }
        else if(item.isHaveIcon()){
            box.getChildren().add(new ImageView(item.getIcon(16)));
        }

        // A color swatch is shown only when the color is not used for the text; colored text is
        // set by ChoiceItemCheckBoxTreeCell.
        if(item.color != null && !item.useColorForText){
            Rectangle r = new Rectangle();
            r.setFill(ColorUtils.colorFromInt(item.color));
            r.setWidth(16);
            r.setHeight(16);
            box.getChildren().add(r);
        }

        // Null when there is nothing to show, so the row gets no empty graphic box.
        return box.getChildren().size() > 0 ? box : null;
    }

    private List<CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>> buildItemsTree(List<ChoiceFieldControllerBase.ChoiceItem> items, boolean expandAll) {
        // Folders without children are dropped before the filter check.
        return items.stream()
                .filter(i -> !i.isFolder() || (i.isFolder() && i.getChildren().size() > 0))
                .filter(this::isVisibleItem)
                .map(i -> {
                    CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> item = new CheckBoxTreeItem<>(i);
                    // Check state is set before the listener is attached, so this initial value
                    // does not change the selected set.
                    item.setSelected(selected.contains(i.code));
                    item.setGraphic(createChoiceItemImage(i));
                    // Independent items do not pass checks between parent and children. In multi
                    // mode, checking a folder checks all its children, and each child reports
                    // through its own listener.
                    if(!multi) item.setIndependent(true);

                    if(i.isFolder()){
                        List<CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>> children = buildItemsTree(i.getChildren(), expandAll);
                        item.getChildren().addAll(children);
                        // Expanded if expandAll, if a direct child is checked, or if a child
                        // folder is expanded. Example: leaf 7 checked in folder B inside folder A;
                        // B opens for its checked child, and A opens because B is open.
                        item.setExpanded(expandAll || children.stream().anyMatch(CheckBoxTreeItem::isSelected) || children.stream().anyMatch(TreeItem::isExpanded));

                        if(!multi){
                            item.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                                // Single mode: a folder cannot stay checked, so the check is
                                // undone through runLater, outside this change notification.
                                Platform.runLater(() -> item.setSelected(false));
                            });
                        }
                    }
                    else{
                        item.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                            // Single mode: once a leaf is checked, every other leaf is unchecked
                            // later, and their listeners remove their codes from selected. Codes
                            // are compared rather than items.
                            if(!multi && newValue && item.isLeaf()){
                                Platform.runLater(() -> processTreeItems(getRoot().getChildren(), ti -> {
                                    if(ti.isLeaf() && !Objects.equals(ti.getValue().getCode(), i.getCode())){
                                        ti.setSelected(false);
                                    }
                                }));
                            }

                            // Keeps selected matching this leaf's check box in both modes.
                            if(newValue){
                                selected.add(item.getValue().getCode());
                            }
                            else{
                                selected.remove(item.getValue().getCode());
                            }
                        });
                    }

                    return item;
                })
                .collect(Collectors.toList());
    }

    /**
     * Depth-first search that starts with the given item itself and returns null if no item has
     * the code. The cast holds because every item in this tree is created as a CheckBoxTreeItem.
     */
    private CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> findTreeItem(CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> item, int code) {
        if(item.getValue().getCode() == code){
            return item;
        }
        for(TreeItem<ChoiceFieldControllerBase.ChoiceItem> child : item.getChildren()){
            CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> found = findTreeItem((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) child, code);
            if(found != null){
                return found;
            }
        }
        return null;
    }


    /**
     * Pre-order walk: each item is passed to the consumer before its descendants.
     */
    private void processTreeItems(List<TreeItem<ChoiceFieldControllerBase.ChoiceItem>> items, Consumer<CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>> consumer){
        for(TreeItem<ChoiceFieldControllerBase.ChoiceItem> child : items){
            consumer.accept((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) child);
            if(child.getChildren().size() > 0){
                processTreeItems(child.getChildren(), consumer);
            }
        }
    }

    public static class ChoiceItemCheckBoxTreeCell extends CheckBoxTreeCell<ChoiceFieldControllerBase.ChoiceItem>{
        @Override
        public void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean b) {
            super.updateItem(item, b);
            if(item != null && item.color != null && item.useColorForText){
                setTextFill(ColorUtils.colorFromInt(item.color));
            }
            else{
                // Cells are reused for different items, so the text color must be reset when the
                // new item has no text color.
                setTextFill(Color.BLACK);
            }
        }
    }
}
