/*
 * Stores a duration as seconds in the field's real content and shows it as h:mm:ss through one
 * shared DurationFormat. Text typed in the card editor or imported goes through parseDuration,
 * which folds colon-separated parts into seconds. The card editor keeps the old value when the
 * text does not parse, while the import parser turns the same failure into a FieldParseException.
 * The displayed value, the editor's initial text and values pushed into the input control all use
 * the same format, so what is shown can be typed back, e.g. "1:02:05" parses to 3725.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

/**
 * A length of time, kept as seconds in the real content and shown as h:mm:ss. It is typed as
 * h:mm:ss, mm:ss or a number of seconds.
 */
public class DurationFieldController extends NumberFieldController {
    /**
     * DurationFormat has no fields, so a single static instance serves every call here.
     */
    private static final Format format = new DurationFormat();

    /**
     * Seconds as h:mm:ss, e.g. 3725 gives "1:02:05".
     */
    public static class DurationFormat extends Format {
        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            // Fractional seconds are rounded first, e.g. 59.6 gives 60, which prints as "0:01:00".
            long seconds = Math.round(((Number) obj).doubleValue());
            // The sign is written once in front and the magnitude is formatted, so -90 prints as
            // "-0:01:30" rather than with negative parts.
            if (seconds < 0) {
                toAppendTo.append('-');
                seconds = -seconds;
            }
            // Hours are not wrapped at 24, so 90000 seconds prints as "25:00:00".
            return toAppendTo.append(String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return null;
        }
    }

    @Override
    public String getTitle() {
        return "field.type.duration";
    }

    @Override
    public String getCode() {
        return "ft_duration";
    }

    @Override
    protected Number getNumberValue(EntryField field) {
        // A null real content means no value, which getStringValue turns into null text instead of
        // formatting.
        return field.getContent().getRealContent();
    }

    @Override
    public String getStringValue(EntryField field) {
        Number seconds = getNumberValue(field);
        return seconds != null ? format.format(seconds) : null;
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        // Callers asking for this field's numeric text format get h:mm:ss as well, not a plain
        // number.
        return format;
    }

    /**
     * Seconds from "h:mm:ss", "m:ss" or "s"; null for empty text.
     */
    public static Double parseDuration(String text) throws NumberFormatException {
        // Blank text yields null, which the card editor and the import parser then store as the
        // real content.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        // A leading minus applies to the whole duration, e.g. "-1:30" gives -90.
        boolean negative = value.startsWith("-");
        double seconds = 0;
        // Each part multiplies the running total by 60 first, so "1:02:05" gives (1*60+2)*60+5 =
        // 3725 and "90" stays 90. Parts are not range-checked, so "1:75" gives 135, and an empty
        // part as in "1::5" throws NumberFormatException.
        for (String part : (negative ? value.substring(1) : value).split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part.trim());
        }
        return negative ? -seconds : seconds;
    }

    @Override
    protected TextInputControl createTextInputControl(EntryField field) {
        TextField textField = new TextField(getStringValue(field));
        textField.setPromptText("h:mm:ss");
        return textField;
    }

    @Override
    protected void setNumberToInputControl(TextInputControl textInputControl, Number value) {
        textInputControl.setText(format.format(value));
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        try {
            // parseDuration runs before setRealContent, so a failed parse skips the write
            // entirely, while blank text does write null.
            field.getContent().setRealContent(parseDuration(getTextInputControl(node).getText()));
        } catch (NumberFormatException e) {
            // text that is not a duration leaves the value unchanged
        }
    }

    @Override
    public IFieldParser getFieldParser() {
        // Imports use the same parsing rules as the card editor, but a bad value raises
        // FieldParseException carrying the text; the options argument is not used.
        return (field, value, options) -> {
            try {
                field.getContent().setRealContent(parseDuration(value));
            } catch (NumberFormatException e) {
                throw new IFieldParser.FieldParseException("Can't parse duration: " + value, e);
            }
        };
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Only the hint and required settings are offered, in place of the parent type's property
        // list.
        return new FieldPropertiesBuilder().addHint(template).addRequired(template).build();
    }
}
