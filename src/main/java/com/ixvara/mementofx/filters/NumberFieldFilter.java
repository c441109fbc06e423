/*
 * Numeric filtering: a condition choice box and a number field are built from a rule, saveRule
 * reads them back by the ids "condition" and "text", and the rule compares the field's double
 * value with the stored number.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.ui.controls.DoubleTextField;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

public class NumberFieldFilter implements IFieldFilter<NumberFieldFilter.NumberFieldFilterRule> {
    
    /**
     * Array order must match the CONDITION_ constants, because the choice box index is stored as
     * the condition type.
     */
    private String[] conditionCode = new String[]{
        "filter.less",
        "filter.greater",
        "filter.equal",
        "filter.not_equal"
    };

    private static final int CONDITION_LESS = 0;
    private static final int CONDITION_GREATER = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;


    @Override
    public Node createFilterOption(NumberFieldFilterRule rule, FieldTemplate field) {
        ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        choiceBox.getSelectionModel().select(rule.conditionType);
        choiceBox.setId("condition");
        // The field shows and parses the number with RealFieldController's format.
        DoubleTextField textField = new DoubleTextField(rule.value, RealFieldController.format);
        textField.setId("text");
        textField.setPrefWidth(150);

        return new VBox(5, choiceBox, textField);
    }

    @Override
    public NumberFieldFilterRule saveRule(Node node) {
        NumberFieldFilterRule rule = new NumberFieldFilterRule();
        rule.conditionType = ((ChoiceBox)node.lookup("#condition")).getSelectionModel().getSelectedIndex();
        rule.value = ((DoubleTextField)node.lookup("#text")).getDoubleValuePrimitive();
        return rule;
    }

    @Override
    public NumberFieldFilterRule createDefaultRules() {
        return new NumberFieldFilterRule();
    }

    public static class NumberFieldFilterRule implements IFilterRules {

        @SerializedName("v")
        private double value;
        @SerializedName("t")
        private int conditionType = CONDITION_LESS;

        @Override
        public boolean test(EntryField field) {
            Double doubleValue = ((IFieldDoubleValue) field.getTemplate().getController()).getDoubleValue(field);
            // A field without a numeric value fails every condition, including not-equal.
            if (doubleValue == null) {
                return false;
            }

            switch (conditionType) {
                case CONDITION_LESS :
                    return doubleValue < value;
                case CONDITION_GREATER :
                    return doubleValue > value;
                case CONDITION_EQUAL :
                    // Exact double comparison: 0.1 + 0.2 is not equal to a stored 0.3.
                    return (doubleValue == value);
                case CONDITION_NOT_EQUAL :
                    return doubleValue != value;
            }

            // An index outside the four conditions never matches.
            return false;
        }
    }
}
