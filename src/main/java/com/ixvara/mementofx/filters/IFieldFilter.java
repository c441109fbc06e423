package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

/**
 * The filter of a field type: edits a rule in a node and reads it back.
 */
public interface IFieldFilter<T extends IFilterRules> {
    Node createFilterOption(T rule, FieldTemplate field);

    T saveRule(Node node);

    T createDefaultRules();

    /**
     * The rule as an expression over the variable, or null when the rule has no expression form.
     */
    default String toExpr(String variable, T rule, FieldTemplate field) {
        return null;
    }
}
