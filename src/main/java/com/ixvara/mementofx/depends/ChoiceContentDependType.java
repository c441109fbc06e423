/*
 * Applies the content depend type to single-choice combo box fields. The slave's states are its
 * choice item codes as strings, and on each master change the combo's items are rebuilt from the
 * template's full list, keeping only the active codes. The current selection survives only if it
 * is still offered, and view nodes are left unchanged.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

/**
 * Limits the items a single choice slave offers to those the master values switch on.
 */
public class ChoiceContentDependType implements IFieldDependType {
    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.ChoiceContentDependType";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.content");
    }

    @Override
    public List<DependValue> getSlaveValues(FieldTemplate slaveTemplate) {
        return choiceValues(slaveTemplate);
    }

    /**
     * This helper is shared with CheckBoxesContentDependType; codes become strings because depend
     * states are compared as strings.
     */
    static List<DependValue> choiceValues(FieldTemplate template) {
        return ((ChoiceFieldControllerBase) template.getController()).listItems(template).list().stream()
                .map(i -> new DependValue(i.title, String.valueOf(i.code))).collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate slaveTemplate) {
        // The edit node must be a ComboBox; any other node type fails here with a
        // ClassCastException.
        ComboBox<ChoiceFieldControllerBase.ChoiceItem> comboBox = (ComboBox<ChoiceFieldControllerBase.ChoiceItem>) editNode;
        // The selection is read before setAll replaces the items, because it may need to be
        // restored afterwards.
        ChoiceFieldControllerBase.ChoiceItem selected = comboBox.getValue();
        // The list is rebuilt from the template each time rather than from the combo's current
        // items, so items hidden by an earlier call come back once the master allows them again.
        List<ChoiceFieldControllerBase.ChoiceItem> items = ((ChoiceFieldControllerBase) slaveTemplate.getController())
                .listItems(slaveTemplate).list().stream()
                .filter(i -> slaveStates.contains(String.valueOf(i.code))).collect(Collectors.toList());
        comboBox.getItems().setAll(items);
        // This relies on ChoiceItem equality. For example, with states {"1","2"}, a selected item
        // of code 3 is not in items and the value becomes null.
        comboBox.setValue(selected != null && items.contains(selected) ? selected : null);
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
