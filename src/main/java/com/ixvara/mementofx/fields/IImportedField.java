package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;

/**
 * A field type whose values can be imported from text.
 */
public interface IImportedField {
    IFieldParser getFieldParser();
}
