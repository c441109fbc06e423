/*
 * Applies the visibility depend type, whose only slave state is VISIBLE. The edit node and the
 * view node follow the same rule: the field's row is shown when the active states contain VISIBLE
 * and hidden otherwise.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;

/**
 * Shows the slave field only while a master value switches on the "visible" state.
 */
public class VisibleFieldDependType implements IFieldDependType {
    /**
     * This single slave state is what a master value must switch on for the field to appear.
     */
    public static final String VISIBLE = "visible";

    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.VisibleFieldDependType";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.visible");
    }

    @Override
    public List<DependValue> getSlaveValues(FieldTemplate slaveTemplate) {
        return Collections.singletonList(new DependValue(CommonStrings.getString("depends.slave.visible"), VISIBLE));
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate slaveTemplate) {
        // With no active states, for example when no master value matches, the field is hidden.
        setVisible(editNode, slaveStates.contains(VISIBLE));
    }

    @Override
    public void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate slaveTemplate) {
        setVisible(viewNode, slaveStates.contains(VISIBLE));
    }

    private void setVisible(Node node, boolean visible) {
        // The field's row (title and value) is the parent of its node.
        Node row = node.getParent() != null ? node.getParent() : node;
        // When the node has no parent yet, the node itself is hidden instead of a row.
        row.setVisible(visible);
        // Clearing managed as well as visible removes the hidden row from layout, so it leaves no
        // empty space.
        row.setManaged(visible);
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
