/*
 * Text filtering: the editor pairs a condition choice box with a two-row text area, saveRule reads
 * both back by id, and the rule compares the field's string value with the stored text, ignoring
 * case.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class StringFieldFilter implements IFieldFilter<StringFieldFilter.StringFieldFilterRule> {
    
    /**
     * Order must match the CONDITION_ constants; the selected index is saved as the condition
     * type.
     */
    private String[] conditionCode = new String[]{
        "filter.contains",
        "filter.not_contains",
        "filter.equal",
        "filter.not_equal",
    };

    private static final int CONDITION_CONTAINS = 0;
    private static final int CONDITION_NOT_CONTAINS = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;


    @Override
    public Node createFilterOption(StringFieldFilterRule rule, FieldTemplate field) {
        VBox vBox = new VBox(5);
        ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        choiceBox.getSelectionModel().select(rule.conditionType);
        choiceBox.setId("condition");
        vBox.getChildren().add(choiceBox);
        // A text area allows line breaks, and they take part in the comparison.
        TextArea textField = new TextArea(rule.text);
        textField.setId("text");
        textField.setPrefRowCount(2);
        textField.setPrefColumnCount(15);
        vBox.getChildren().add(textField);

        return vBox;
    }

    @Override
    public StringFieldFilterRule saveRule(Node node) {
       StringFieldFilterRule rule = new StringFieldFilterRule();
       rule.conditionType = ((ChoiceBox)node.lookup("#condition")).getSelectionModel().getSelectedIndex();
       rule.text = ((TextArea)node.lookup("#text")).getText();
       return rule;
    }

    @Override
    public StringFieldFilterRule createDefaultRules() {
        return new StringFieldFilterRule();
    }

    public static class StringFieldFilterRule implements IFilterRules {

        private String text = "";
        /**
         * A new rule is "contains" with empty text, which every entry satisfies.
         */
        private int conditionType = StringFieldFilter.CONDITION_CONTAINS;


        @Override
        public boolean test(EntryField field) {
            String value = field.getStringValue();
            if (value == null) {
                // A missing value counts as empty, so equal with empty text matches it.
                value = "";
            }

            switch (conditionType) {
                case CONDITION_CONTAINS :
                    // Both sides are lower-cased, e.g. text "Abc" matches "xxABCyy".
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
    }
}
