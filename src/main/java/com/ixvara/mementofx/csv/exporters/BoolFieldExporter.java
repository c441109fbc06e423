/*
 * Exports a boolean field as the String.valueOf text of its controller's boolean value for that
 * field, so a value normally reads "true" or "false"; options are ignored.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.BooleanFieldController;

public class BoolFieldExporter implements IFieldExporter<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        // The cast assumes a BooleanFieldController; any other controller throws
        // ClassCastException.
        return String.valueOf(((BooleanFieldController) field.getTemplate().getController()).getBooleanValue(field));
    }
}
