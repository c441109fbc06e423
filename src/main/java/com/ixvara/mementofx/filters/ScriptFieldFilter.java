/*
 * Filtering for script fields with mixed number and text conditions. The editor pairs a condition
 * choice box with a plain text field read back by id; less and greater parse the stored text as a
 * number and compare it with the field's double value, and the remaining conditions compare the
 * field's string value with the text, ignoring case.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.math.NumberUtils;

public class ScriptFieldFilter implements IFieldFilter<ScriptFieldFilter.ScriptFieldFilterRule> {

    /**
     * Order must match the CONDITION_ constants; the selected index is saved directly.
     */
    private String[] conditionCode = new String[]{
        "filter.less",
        "filter.greater",
        "filter.equal",
        "filter.not_equal",
        "filter.contains",
        "filter.not_contains"
    };

    private static final int CONDITION_LESS = 0;
    private static final int CONDITION_GREATER = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;
    private static final int CONDITION_CONTAINS = 4;
    private static final int CONDITION_NOT_CONTAINS = 5;


    @Override
    public Node createFilterOption(ScriptFieldFilterRule rule, FieldTemplate field) {
        VBox vBox = new VBox(5);
        ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        choiceBox.getSelectionModel().select(rule.conditionType);
        choiceBox.setId("condition");
        vBox.getChildren().add(choiceBox);
        TextField textField = new TextField(rule.text);
        textField.setId("text");
        textField.setPrefColumnCount(15);
        vBox.getChildren().add(textField);

        return vBox;
    }

    @Override
    public ScriptFieldFilterRule saveRule(Node node) {
       // The rule comes from createDefaultRules before its fields are overwritten.
       ScriptFieldFilterRule rule = createDefaultRules();
       rule.conditionType = ((ChoiceBox)node.lookup("#condition")).getSelectionModel().getSelectedIndex();
       rule.text = ((TextField)node.lookup("#text")).getText();
       return rule;
    }

    @Override
    public ScriptFieldFilterRule createDefaultRules() {
        return new ScriptFieldFilterRule();
    }

    public static class ScriptFieldFilterRule implements IFilterRules {

        private String text = "";
        private int conditionType = CONDITION_LESS;


        @Override
        public boolean test(EntryField field) {
            if (isNumberCondition()) {
                // Empty or unparsable text counts as 0, e.g. "abc" under LESS matches negative
                // values only.
                double filterValue = NumberUtils.toDouble(text.trim(), 0);
                Double doubleValue = ((IFieldDoubleValue) field.getTemplate().getController()).getDoubleValue(field);
                if (doubleValue == null) {
                    return false;
                }

                // Only LESS and GREATER reach here, so one of these branches always returns and
                // the text comparisons below never see a number condition.
                if (conditionType == CONDITION_LESS) {
                    return doubleValue < filterValue;
                } else if (conditionType == CONDITION_GREATER) {
                    return doubleValue > filterValue;
                }
            }
            
            // A missing string counts as empty, so contains with empty text matches it.
            String value = field.getStringValue();
            if (value == null) {
                value = "";
            }

            switch (conditionType) {
                case CONDITION_CONTAINS :
                    // Lower-casing uses the default locale.
                    return value.toLowerCase().contains(text.toLowerCase());
                case CONDITION_NOT_CONTAINS :
                    return !value.toLowerCase().contains(text.toLowerCase());
                case CONDITION_EQUAL :
                    return value.equalsIgnoreCase(text);
                case CONDITION_NOT_EQUAL :
                    return !value.equalsIgnoreCase(text);
            }

            // An unknown condition index lets every entry pass.
            return true;
        }

        private boolean isNumberCondition() {
            return (conditionType == CONDITION_LESS) || (conditionType == CONDITION_GREATER);
        }
    }
}
