package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.EntryField;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

/**
 * A user name: picked from the names the field already has, with the signed-in user first.
 */
public class UserFieldController extends DynamicListFieldController {
    @Override
    public String getTitle() {
        return "field.type.user";
    }

    @Override
    public String getCode() {
        return "ft_user";
    }

    @Override
    @SuppressWarnings("unchecked")
    public Node createCardEdit(EntryField field, Pane parent) {
        ComboBox<String> comboBox = (ComboBox<String>) super.createCardEdit(field, parent);
        String user = MementoAPI.GET.getUserName();
        List<String> items = comboBox.getItems();
        if (user != null && !items.contains(user)) {
            items.add(0, user);
        }
        return comboBox;
    }
}
