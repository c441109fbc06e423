/*
 * Choice filtering: the editor lists the field's choice items in a CheckComboBox checked from the
 * rule's stored codes, saveRule collects the codes of the checked items, and the rule matches the
 * entry's integer content against those codes.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

import org.controlsfx.control.CheckComboBox;

public class SingleChoiceFieldFilter implements IFieldFilter<SingleChoiceFieldFilter.SingleChoiceFieldFilterRule> {

    @Override
    public Node createFilterOption(SingleChoiceFieldFilterRule rule, FieldTemplate field) {
        // The items come from the field's own controller, which must be a
        // ChoiceFieldControllerBase.
        ChoiceFieldControllerBase.ChoiceItems choiceItems = ((ChoiceFieldControllerBase) field.getController()).listItems(field);

        CheckComboBox<ChoiceFieldControllerBase.ChoiceItem> comboBox = new CheckComboBox<ChoiceFieldControllerBase.ChoiceItem>(FXCollections.observableArrayList(choiceItems.list()));
        List<ChoiceFieldControllerBase.ChoiceItem> selectedItems = choiceItems.getByCodes(rule.codes);
        selectedItems.stream().forEach(i -> comboBox.getCheckModel().check(i));
        comboBox.setId("items");

        return new VBox(5, comboBox);
    }

    @Override
    public SingleChoiceFieldFilterRule saveRule(Node node) {
        ObservableList<ChoiceFieldControllerBase.ChoiceItem> items = ((CheckComboBox)node.lookup("#items")).getCheckModel().getCheckedItems();
        // Built through createDefaultRules so a subclass gets its own rule type.
        SingleChoiceFieldFilterRule rule = createDefaultRules();
        // Checked items are reduced to their codes, so two items sharing a code store it once.
        rule.codes = items.stream().map(i->i.getCode()).collect(Collectors.toSet());
        return rule;
    }

    @Override
    public SingleChoiceFieldFilterRule createDefaultRules() {
        return new SingleChoiceFieldFilterRule();
    }

    public static class SingleChoiceFieldFilterRule implements IFilterRules {

        /**
         * Protected so the multi-choice rule can test against the same codes.
         */
        @SerializedName("c")
        protected Set<Integer> codes = new LinkedHashSet<>();

        @Override
        public boolean test(EntryField field) {
            Integer code = field.getContent().getIntContent();
            // With codes {3, 5}, content 5 matches and no content does not; with no codes, only an
            // entry without content matches.
            return (code != null) ? codes.contains(code) : codes.isEmpty();
        }
    }
}
