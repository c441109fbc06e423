/*
 * Exports a multi-choice field by asking its controller for the checked items' text joined with
 * the divider from the choice options. It also supplies a multi-select choice formatter so those
 * options can be set.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

/**
 * Writes the titles of the checked items joined by the chosen divider.
 */
public class MultiChoiceFieldExporter implements IFieldExporter<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {
    @Override
    public String format(EntryField field, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) {
        // The divider comes from the caller's options, and the cast requires a
        // MultiChoiceFieldController.
        return ((MultiChoiceFieldController) field.getTemplate().getController()).getStringValue(field, options.divider);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        // Passing true selects the multi-select form of the formatter; each call makes a new one.
        return new ChoiceFieldFormatter(true);
    }
}
