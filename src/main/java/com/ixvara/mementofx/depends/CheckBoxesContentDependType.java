/*
 * Applies the content depend type to check box fields. The slave's possible states are its choice
 * items, and when the master values change, each child of the edit pane is shown or hidden by
 * whether its item code is among the active states. Hidden boxes are also deselected through
 * unselect(), which subclasses override for other button types, and view nodes are left unchanged.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Pane;

/**
 * Shows only the check boxes of the items the master values switch on.
 */
public class CheckBoxesContentDependType implements IFieldDependType {
    @Override
    public String getCode() {
        // The code is the identifier stored in depend options; RadioButtonsContentDependType
        // overrides it with its own.
        return "com.ixvara.droidbase.depend.CheckBoxesContentDependType";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.content");
    }

    @Override
    public List<DependValue> getSlaveValues(FieldTemplate slaveTemplate) {
        // The states are the choice item codes as strings, the same list ChoiceContentDependType
        // offers.
        return ChoiceContentDependType.choiceValues(slaveTemplate);
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate slaveTemplate) {
        ((Pane) editNode).getChildren().forEach(b -> {
            // Each child must carry its ChoiceItem as user data, and its code as a string is
            // looked up in slaveStates; for example, code 3 stays visible only if "3" is in the
            // set.
            boolean visible = slaveStates.contains(String.valueOf(((ChoiceFieldControllerBase.ChoiceItem) b.getUserData()).code));
            b.setVisible(visible);
            // setManaged(false) also takes the hidden box out of layout, so it leaves no gap.
            b.setManaged(visible);
            if (!visible) {
                // A box the master switches off is cleared, so its value does not remain selected
                // while hidden.
                unselect(b);
            }
        });
    }

    /**
     * This is the hook for subclasses whose children are other button types; the radio variant
     * casts to RadioButton here.
     */
    protected void unselect(Node button) {
        ((CheckBox) button).setSelected(false);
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
