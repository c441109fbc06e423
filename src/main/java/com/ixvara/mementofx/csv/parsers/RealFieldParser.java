/*
 * Parses real-number input with Double.parseDouble after trimming and turning commas into dots;
 * blank input clears the content.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a number into the real content; a decimal comma is accepted, empty text clears it.
 */
public class RealFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        if (StringUtils.isBlank(value)) {
            field.getContent().setRealContent(null);
            return;
        }
        try {
            // Example: " 3,5 " becomes 3.5, while "1,234.5" becomes "1.234.5" and fails with a
            // FieldParseException.
            field.getContent().setRealContent(Double.parseDouble(value.trim().replace(',', '.')));
        } catch (NumberFormatException e) {
            throw new FieldParseException("Can't parse number: " + value, e);
        }
    }
}
