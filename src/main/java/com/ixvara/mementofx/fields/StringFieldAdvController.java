package com.ixvara.mementofx.fields;

/**
 * Base of the text types with a meaning of their own (phone, e-mail, link, password, barcode,
 * rich text): their line layout is fixed by the type, so the single-line and autocomplete options
 * are not offered.
 */
public abstract class StringFieldAdvController extends StringFieldController {
    @Override
    protected boolean isHaveSingleLineOptions() {
        return false;
    }

    @Override
    protected boolean isHaveAutocompleteOptions() {
        return false;
    }
}
