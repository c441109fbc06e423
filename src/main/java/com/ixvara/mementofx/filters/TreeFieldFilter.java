/*
 * Keeps the multi-choice rule shape, where the codes set holds the chosen item codes.
 * createFilterOption shows those codes as checked in a ChoiceTreeView with the id "items", and
 * saveRule reads the selection back from that tree. createDefaultRules returns a
 * TreeFieldFilterRule, so both new and saved rules have addCode.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.ui.controls.ChoiceTreeView;

import java.util.LinkedHashSet;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * Filter for tree fields: the items are picked in a tree, and an entry matches when it has any of
 * them.
 */
public class TreeFieldFilter extends MultiChoiceFieldFilter {

    @Override
    public SingleChoiceFieldFilterRule createDefaultRules() {
        return new TreeFieldFilterRule();
    }

    @Override
    public Node createFilterOption(SingleChoiceFieldFilterRule rule, FieldTemplate field) {
        // The tree lists the items of the field's choice controller, with the rule's current codes
        // preselected.
        ChoiceTreeView treeView = new ChoiceTreeView(true,
                ((ChoiceFieldControllerBase) field.getController()).listItems(field).list(), rule.codes);
        treeView.buildItemsTree(false);
        treeView.setId("items");
        treeView.setPrefHeight(250);
        return new VBox(5, treeView);
    }

    @Override
    public SingleChoiceFieldFilterRule saveRule(Node node) {
        SingleChoiceFieldFilterRule rule = createDefaultRules();
        // The selection is copied into a LinkedHashSet, which keeps the selection order and drops
        // duplicates.
        rule.codes = new LinkedHashSet<>(((ChoiceTreeView) node.lookup("#items")).getSelected());
        return rule;
    }

    public static class TreeFieldFilterRule extends MultiChoiceFieldFilterRule {
        /**
         * Returns the rule itself so calls can be chained, e.g. new
         * TreeFieldFilterRule().addCode(1).addCode(2).
         */
        public TreeFieldFilterRule addCode(int code) {
            codes.add(code);
            return this;
        }
    }
}
