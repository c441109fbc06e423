package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFormatted;
import com.ixvara.mementofx.db.models.EntryField;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;

/**
 * Reads a text value (a CSV cell, a script value) into a field's content.
 */
public interface IFieldParser<T extends IFieldFormatter.IFieldFormatterOptions> extends IFormatted<T> {

    void parse(EntryField field, String value, T options) throws FieldParseException;

    default void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
    }

    /**
     * A script value as text; null and undefined give "".
     */
    default String javaScriptObjectToString(Object value) {
        return value == null || value instanceof Undefined ? "" : Context.toString(value);
    }

    class FieldParseException extends Exception {
        public FieldParseException(String message) {
            super(message);
        }

        public FieldParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
