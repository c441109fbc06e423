package com.ixvara.mementofx.depends;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;

/**
 * What a master field changes in a slave field. The slave states are codes of getSlaveValues that
 * the current master values switch on.
 */
public interface IFieldDependType extends ITitledObject {
    String getCode();

    List<DependValue> getSlaveValues(FieldTemplate slaveTemplate);

    void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate slaveTemplate);

    void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate slaveTemplate);
}
