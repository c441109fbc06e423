/*
 * Edits a checked/unchecked rule in a two-item choice box with the id "value", which saveRule
 * finds again by lookup on the returned box. The selected index becomes the rule's boolean. The
 * rule compares that boolean with the value read through the field's BooleanFieldController.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

/**
 * Matches entries whose check box is set (or not set).
 */
public class BooleanFieldFilter implements IFieldFilter<BooleanFieldFilter.BooleanFieldFilterRule> {

    @Override
    public Node createFilterOption(BooleanFieldFilterRule rule, FieldTemplate field) {
        // index 0 is "checked", index 1 is "unchecked"
        ChoiceBox<String> choiceBox = new ChoiceBox<>(FXCollections.observableArrayList(
                CommonStrings.getString("boolean.true"), CommonStrings.getString("boolean.false")));
        // true selects index 0 and false selects index 1, following the item order above.
        choiceBox.getSelectionModel().select(rule.value ? 0 : 1);
        choiceBox.setId("value");
        return new VBox(5, choiceBox);
    }

    @Override
    public BooleanFieldFilterRule saveRule(Node node) {
        BooleanFieldFilterRule rule = createDefaultRules();
        // Index 0 gives true and index 1 gives false. No selection returns -1, which also gives
        // false.
        rule.value = ((ChoiceBox<?>) node.lookup("#value")).getSelectionModel().getSelectedIndex() == 0;
        return rule;
    }

    @Override
    public BooleanFieldFilterRule createDefaultRules() {
        return new BooleanFieldFilterRule();
    }

    public static class BooleanFieldFilterRule implements IFilterRules {
        /**
         * Stored in JSON under the key "v". It defaults to true, so a new rule matches checked
         * entries.
         */
        @SerializedName("v")
        private boolean value = true;

        @Override
        public boolean test(EntryField field) {
            // Casts the field's controller to BooleanFieldController, so the rule works only on
            // fields of that type.
            return ((BooleanFieldController) field.getTemplate().getController()).getBooleanValue(field) == value;
        }
    }
}
