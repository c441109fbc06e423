/*
 * Parses integer input by reading it as a double, with a comma taken as the decimal point, and
 * accepting only whole values within int range; blank input clears the content.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a whole number into the int content; empty text clears it. "12.0" is read as 12.
 */
public class IntFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        if (StringUtils.isBlank(value)) {
            field.getContent().setIntContent(null);
            return;
        }
        try {
            double number = Double.parseDouble(value.trim().replace(',', '.'));
            // Examples: "12,0" becomes 12.0 and passes, "12.5" fails the rint test, and "3e9"
            // exceeds Integer.MAX_VALUE. NaN also fails, because NaN never equals itself.
            if (number != Math.rint(number) || Math.abs(number) > Integer.MAX_VALUE) {
                throw new NumberFormatException("Not an integer: " + value);
            }
            field.getContent().setIntContent((int) number);
        } catch (NumberFormatException e) {
            // Wraps both parse errors and the whole-number check, keeping the original text in the
            // message.
            throw new FieldParseException("Can't parse integer: " + value, e);
        }
    }
}
