package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

/**
 * A field type that can be edited right in the entries list.
 */
public interface IFieldListEditable {
    boolean isEditInList(FieldTemplate template);

    void saveEditInList(FieldTemplate template, boolean editInList);

    Node createEditInList(Entry entry, EntryField field);
}
