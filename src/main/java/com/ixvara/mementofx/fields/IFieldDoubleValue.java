package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.text.Format;

/**
 * A field type whose value reads as a number.
 */
public interface IFieldDoubleValue {
    Double getDoubleValue(EntryField field);

    Format getDoubleValueTextFormat(FieldTemplate template);
}
