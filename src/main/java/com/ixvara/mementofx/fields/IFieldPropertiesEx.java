/*
 * Describes an extra properties page for a field template: a title, a node built from the template
 * and a fields getter, and optional chained pages.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

public interface IFieldPropertiesEx {
    String getPropertiesExTitle();
    Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter);
    /**
     * Null means there is no further page in the chain.
     */
    default IFieldPropertiesEx nextFieldPropertiesEx() {
        return null;
    }

    /**
     * The page opens expanded when the field is selected.
     */
    default boolean isExpandedExNode() {
        return false;
    }
}
