package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.EntryField;

/**
 * A field type whose value can be used in calc expressions.
 */
public interface ICalcValue {
    /**
     * The value as the calculator reads it (a number as text, or text); null when empty.
     */
    default String getCalcValue(EntryField field) {
        return field.getTemplate().getController().getRawStringValue(field);
    }
}
