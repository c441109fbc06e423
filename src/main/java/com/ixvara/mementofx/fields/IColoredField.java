package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;

/**
 * A field type that can give an entry its colour (an ARGB int, or null).
 */
public interface IColoredField {
    Integer getColor(EntryField field);
}
