/*
 * Both edit paths build the text the edit would produce and apply the edit only when isAccessible
 * accepts that text; a refused edit leaves the field unchanged.
 */
package com.ixvara.mementofx.ui.controls;

import javafx.scene.control.TextField;

/**
 * A text field that refuses any edit whose resulting text isAccessible rejects.
 */
public abstract class ValidatedTextField extends TextField {

    public ValidatedTextField(String text) {
        super(text);
    }

    protected abstract boolean isAccessible(String text);

    @Override
    public void replaceText(int start, int end, String text) {
        // A null text counts as empty, so the substrings below still work.
        String current = getText() != null ? getText() : "";
        // With text "12" and the caret at 2, typing "a" calls replaceText(2, 2, "a"), which checks
        // "12a".
        if (isAccessible(current.substring(0, start) + text + current.substring(end))) {
            super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(String replacement) {
        String current = getText() != null ? getText() : "";
        int start = getSelection().getStart();
        int end = getSelection().getEnd();
        if (isAccessible(current.substring(0, start) + replacement + current.substring(end))) {
            super.replaceSelection(replacement);
        }
    }
}
