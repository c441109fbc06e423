/*
 * Offers two mutually exclusive grouping modes for multiple-value fields, "split" and "tree". A
 * pair of check boxes chooses the mode, and their state is saved as a single option string or
 * null. The option then selects the extractor. With "tree", a field is keyed by its first value
 * with its path separators marked. With "split", the work is passed to
 * MultipleValuesGroupBuilder's extractor.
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
import javafx.scene.layout.VBox;

public class TreeFieldGroupBuilder implements IFieldGroupBuilder {
    public static final String OPTION_SPLIT = "split";
    public static final String OPTION_TREE = "tree";

    @Override
    public Node createGroupOptionNode(String option, Consumer<String> saver){
        CheckBox split = new CheckBox(CommonStrings.getString("group_multiple_values_split"));
        CheckBox tree = new CheckBox(CommonStrings.getString("group."+OPTION_TREE));

        split.setSelected(OPTION_SPLIT.equals(option));

        split.selectedProperty().addListener((observable, oldValue, newValue) -> {
            saver.accept(newValue ? OPTION_SPLIT: null);
        });
        // Each box is disabled while the other is checked, so at most one option can be set
        // through this node; unchecking a box saves null.
        split.disableProperty().bind(tree.selectedProperty());

        tree.setSelected(OPTION_TREE.equals(option));
        tree.selectedProperty().addListener((observable, oldValue, newValue) -> {
            saver.accept(newValue ? OPTION_TREE: null);
        });
        tree.disableProperty().bind(split.selectedProperty());

        return new VBox(5, split, tree);
    }

    @Override
    public Function<EntryField, String> createGroupValueExtractor(FieldTemplate template, String option) {
        if (OPTION_TREE.equals(option)) {
            return new TreeValuesGroupExtractor();
        } else if (OPTION_SPLIT.equals(option)) {
            return new MultipleValuesGroupBuilder.MultipleValuesGroupExtractor();
        }
        // When neither option is set, no extractor is returned, so callers must handle null.
        return null;
    }

    public static class TreeValuesGroupExtractor implements Function<EntryField, String> {
        @Override
        public String apply(EntryField field) {
            List<String> values = ((IMultipleValuesFieldType)field.getController()).getStringValues(field);
            // Only the first value is kept, so "a/b" becomes "a&break&b"; a field with no values
            // gives null.
            if (values.size() >= 1) {
                // path separators of the first value mark the tree levels
                values.set(0, values.get(0).replaceAll("/", "&break&"));
                return values.get(0);
            }
            return null;
        }
    }
}
