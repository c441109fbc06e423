package com.ixvara.mementofx.utils;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;

public class BindingUtils {

    /**
     * Constant boolean binding ( always return true or false)
     */
    public static BooleanBinding createConstantBooleanBinding(final boolean value){
        // Nothing ever invalidates this binding, so it keeps the given value for good.
        return new BooleanBinding() {
            @Override
            protected boolean computeValue() {
                return value;
            }
        };
    }


    public static void bindingMoveButtonsToList(ButtonBase upItemButton, ButtonBase downItemButton, ListView itemsList) {
        // Up is recomputed when the selected item changes, and is disabled with no selection (-1)
        // or on the first row.
        upItemButton.disableProperty().bind(Bindings.createBooleanBinding(()-> itemsList.getSelectionModel().getSelectedIndex() < 1,
                itemsList.getSelectionModel().selectedItemProperty()));

        // Down is disabled with no selection or on the last row; with 5 items, index 4 disables
        // it. Callers set the list after this call, so it also follows the items property and the
        // content of its list.
        ListProperty items = new SimpleListProperty();
        items.bind(itemsList.itemsProperty());
        downItemButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> itemsList.getSelectionModel().getSelectedIndex() < 0 || itemsList.getSelectionModel().getSelectedIndex() >= items.size() - 1,
                itemsList.getSelectionModel().selectedItemProperty(), items));

        upItemButton.setOnAction(event -> moveSelectedListItem(itemsList, -1) );
        downItemButton.setOnAction(event -> moveSelectedListItem(itemsList, +1) );
    }

    /**
     * Removes the item, then reinserts it at index + shift, so index 2 moved up lands at 1. The
     * disabled buttons keep the target index in range.
     */
    private static void moveSelectedListItem(ListView itemsList, int shift) {
        Object item = itemsList.getSelectionModel().getSelectedItem();
        int index = itemsList.getSelectionModel().getSelectedIndex();
        itemsList.getItems().remove(index);
        itemsList.getItems().add(index + shift, item);
        // The item is selected again by value, so with equal items the first match is selected.
        itemsList.getSelectionModel().select(item);
    }


    /**
     * Adds the items of the given lists to {@code into} and keeps it in sync with their later changes.
     */
    public static ObservableList<String> mergeList(ObservableList<String> into, ObservableList<String>... lists){
        // Mutates and returns the given list. Listeners are never removed, and later additions are
        // appended at the end. A removal drops every equal string from the list, including copies
        // that came from other lists.
        ObservableList<String> list = into;
        for (ObservableList<String> l : lists){
            list.addAll(l);
            l.addListener((ListChangeListener<String>) c -> {
                while (c.next()){
                    if (c.wasAdded()){
                        list.addAll(c.getAddedSubList());
                    }
                    if (c.wasRemoved()){
                        list.removeAll(c.getRemoved());
                    }
                }
            });
        }
        return list;
    }

}
