package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.ui.controls.ChoiceTreeView;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.HBox;

/**
 * Shows in a tree slave only the items the master values switch on (and the folders above them).
 */
public class TreeContentDependType implements IFieldDependType {
    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.TreeContentDependType";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.content");
    }

    @Override
    public List<DependValue> getSlaveValues(FieldTemplate slaveTemplate) {
        return ChoiceFieldControllerBase.ChoiceItem.flatItems(((ChoiceFieldControllerBase) slaveTemplate.getController())
                .listItems(slaveTemplate).list()).stream()
                .filter(i -> !i.isFolder())
                .map(i -> new DependValue(i.title, String.valueOf(i.code))).collect(Collectors.toList());
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate slaveTemplate) {
        // the tree editor is a menu button (first in its box) whose only item holds the tree
        MenuButton menuButton = (MenuButton) ((HBox) editNode).getChildren().get(0);
        ((ChoiceTreeView) ((CustomMenuItem) menuButton.getItems().get(0)).getContent())
                .setFilter(slaveStates.stream().map(Integer::valueOf).collect(Collectors.toSet()));
    }

    @Override
    public void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate slaveTemplate) {
        // a shown value is not limited
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
