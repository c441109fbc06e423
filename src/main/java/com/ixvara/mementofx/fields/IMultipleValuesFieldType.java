package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;

import java.util.List;

/**
 * A field type that holds several values; the list is a modifiable copy.
 */
public interface IMultipleValuesFieldType {
    List<String> getStringValues(EntryField field);
}
