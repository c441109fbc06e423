/*
 * Shared helpers for choice-item editing. One appends a new item to a flat list with the next free
 * code. The other builds a themed text dialog for entering an item title.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.control.TextInputDialog;

public class ChoiceItemsHelper {

    public static void addItem(String title, List<ChoiceFieldControllerBase.ChoiceItem> items) {
        ChoiceFieldControllerBase.ChoiceItem item = new ChoiceFieldControllerBase.ChoiceItem();
        item.title = title;
        // The code is one above the largest code in the given list, so codes 3 and 7 give 8, and
        // an empty list gives 1.
        item.code = items.stream().map(ChoiceFieldControllerBase.ChoiceItem::getCode).max(Integer::compare).orElse(0);
        item.code++;
        items.add(item);
    }

    public static TextInputDialog createEditChoiceItemDialog(String defaultValue) {
        final TextInputDialog dialog = new TextInputDialog(defaultValue);
        MementoApp.app.initTheme(dialog);
        dialog.setHeaderText(null);
        dialog.setContentText(CommonStrings.getString("field.choice.add_item.text"));
        return dialog;
    }

}
