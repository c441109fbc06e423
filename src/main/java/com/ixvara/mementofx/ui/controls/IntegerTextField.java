/*
 * Text field that accepts only integer input and can step its value by a numeric amount.
 */
package com.ixvara.mementofx.ui.controls;

import org.apache.commons.lang3.StringUtils;

public class IntegerTextField extends ValidatedTextField implements INumericTextField {

    public IntegerTextField(String text){
        super(text);
    }


    @Override
    protected boolean isAccessible(String text) {
        // A lone "-" is accepted so that a negative number can be typed one character at a time;
        // getIntValue returns null for it.
        return text.isEmpty() || (text.length() == 1 && text.charAt(0) == '-') || isInteger(text);
    }

    public Integer getIntValue() {
        try {
            return StringUtils.isEmpty(getText()) ? null : Integer.parseInt(getText());
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    public void inc(double step){
        Integer value = getIntValue();
        if (value == null){
            value = 0;
        }
        // Empty or unparseable text counts as 0, and the step is truncated, so a step of 1.9 adds
        // 1.
        setText(String.valueOf(value + (int)step));
    }
}
