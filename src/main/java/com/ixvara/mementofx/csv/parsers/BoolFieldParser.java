/*
 * Parses boolean input into int content of 1 or 0. Script booleans and numbers are converted
 * directly with JavaScript truth rules, and anything else is turned into text and sent through
 * parse. That method matches the trimmed text, ignoring case, against fixed English words, the
 * field's own yes/no values and the localized common strings.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.resources.CommonStrings;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;

/**
 * Reads true/false, yes/no, 1/0, or the field's own yes/no words; empty text is false.
 */
public class BoolFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        // Context.toBoolean treats 0 and NaN as false and every other number as true, so 2 stores
        // 1.
        if (value instanceof Boolean || value instanceof Number) {
            field.getContent().setIntContent(Context.toBoolean(value) ? 1 : 0);
        } else {
            // Options are passed as null here, and parse does not read them.
            parse(field, javaScriptObjectToString(value), null);
        }
    }

    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        String v = StringUtils.trimToEmpty(value);
        BooleanFieldController.BooleanProperties properties = BooleanFieldController.BooleanProperties.parse(field.getTemplate());
        // The yes list is checked first, so a word found in both lists counts as true. Empty text
        // skips this check, so a blank custom yes value cannot match it.
        if (!v.isEmpty() && isAnyOf(v, "true", "yes", "1", properties._yesValue, CommonStrings.getString("boolean.true"))) {
            field.getContent().setIntContent(1);
        } else if (v.isEmpty() || isAnyOf(v, "false", "no", "0", properties._notValue, CommonStrings.getString("boolean.false"))) {
            field.getContent().setIntContent(0);
        } else {
            // Unmatched text such as "maybe" leaves the content unchanged.
            throw new FieldParseException("Can't parse boolean: " + value);
        }
    }

    private static boolean isAnyOf(String value, String... words) {
        for (String w : words) {
            // Candidate words are trimmed and null ones become empty, which never matches because
            // value is non-empty here.
            if (value.equalsIgnoreCase(StringUtils.trimToEmpty(w))) {
                return true;
            }
        }
        return false;
    }
}
