/*
 * A text field for a decimal number that converts between numbers and text with the given
 * NumberFormat. The constructor and setNumberValue write a formatted value, or empty text for
 * null. getDoubleValue parses the text back, giving null when it is empty or unparsable.
 * isAccessible accepts empty text, a lone minus sign, or text the format parses to its very end.
 */
package com.ixvara.mementofx.ui.controls;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import org.apache.commons.lang3.StringUtils;

public class DoubleTextField extends ValidatedTextField {
    private NumberFormat format;

    public DoubleTextField(Number value, NumberFormat format) {
        // The format argument is used here before the field is set, so a non-null value needs a
        // non-null format.
        super(value != null ? format.format(value) : "");
        this.format = format;
    }

    @Override
    protected boolean isAccessible(String text) {
        // A lone "-" is allowed on its own so that a negative number can be started.
        return text.isEmpty() || (text.length() == 1 && text.charAt(0) == '-') || isDouble(text);
    }

    public Double getDoubleValue() {
        if (StringUtils.isEmpty(getText())) {
            return null;
        }
        else {
            try {
                return format.parse(getText()).doubleValue();
            } catch (ParseException e) {
                return null;
            }
        }
    }

    private boolean isDouble(String text) {
        ParsePosition parsePosition = new ParsePosition(0);
        format.parse(text, parsePosition);
        // A partial parse is rejected; with a typical format, "1.5x" stops at index 3 while the
        // length is 4.
        return (parsePosition.getIndex() == text.length());
    }

    public void setNumberValue(Number value) {
        setText(value != null ? format.format(value) : "");
    }

    public double getDoubleValuePrimitive() {
        Double value = getDoubleValue();
        // Empty or unparsable text is returned as 0.
        return  value != null ? value : 0;
    }

}
