/*
 * Contract for grouping entries by a field: a node that edits the option, plus extractors that map
 * a field to its group key.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Node;

public interface IFieldGroupBuilder {
    Node createGroupOptionNode(String option, Consumer<String> saver);

    Function<EntryField, String> createGroupValueExtractor(FieldTemplate template, String option);

    /**
     * Unless this is overridden, the raw key is the display string, and a new string extractor is
     * created on every call of the returned function.
     */
    default Function<EntryField, Object> createGroupRawValueExtractor(FieldTemplate template, String option) {
        return (field) -> createGroupValueExtractor(template, option).apply(field);
    }
}
