/*
 * The group option is either OPTION_SPLIT or null. The check box saves it through the saver each
 * time it is toggled, and createGroupValueExtractor chooses the extractor from it. With splitting
 * on, the key keeps each value's boundary so the grouping can separate the values again.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IMultipleValuesFieldType;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;

/**
 * Groups a field with several values either by the whole value or, with the split option, into
 * one group per value: the values are joined with SPLIT, where the grouping splits them.
 */
public class MultipleValuesGroupBuilder implements IFieldGroupBuilder {
    public static final String OPTION_SPLIT = "split";
    /**
     * Marks where one value ends and the next begins, so ["a", "b"] becomes "a&split&b".
     */
    public static final String SPLIT = "&split&";

    @Override
    public Node createGroupOptionNode(String option, Consumer<String> saver) {
        CheckBox split = new CheckBox(CommonStrings.getString("group_multiple_values_split"));
        split.setSelected(OPTION_SPLIT.equals(option));
        // Unchecking saves null rather than an empty string, which is the value the equals checks
        // treat as "no split".
        split.selectedProperty().addListener((observable, oldValue, newValue) -> saver.accept(newValue ? OPTION_SPLIT : null));
        return split;
    }

    @Override
    public Function<EntryField, String> createGroupValueExtractor(FieldTemplate template, String option) {
        // Without splitting, the field's whole string value is the group key.
        return OPTION_SPLIT.equals(option) ? new MultipleValuesGroupExtractor() : EntryField::getStringValue;
    }

    public static class MultipleValuesGroupExtractor implements Function<EntryField, String> {
        @Override
        public String apply(EntryField field) {
            List<String> values = ((IMultipleValuesFieldType) field.getTemplate().getController()).getStringValues(field);
            // An empty value list gives a null key instead of an empty string. The cast requires
            // the field's controller to implement IMultipleValuesFieldType.
            return values.isEmpty() ? null : String.join(SPLIT, values);
        }
    }
}
