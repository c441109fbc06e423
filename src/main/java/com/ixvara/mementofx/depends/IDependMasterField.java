package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.util.Callback;

/**
 * A field type whose value other fields can depend on. Values are the codes of getDependMasterValues.
 */
public interface IDependMasterField {
    List<DependValue> getDependMasterValues(FieldTemplate template);

    Set<String> getEditDependMasterValues(Node editView, FieldTemplate template);

    Set<String> getViewDependMasterValues(EntryField field);

    void setEditDependMasterChangeListener(Node editView, EntryField field, Callback<EntryField, Void> callback);
}
