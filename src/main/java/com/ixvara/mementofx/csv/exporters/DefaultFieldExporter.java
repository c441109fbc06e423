/*
 * Fallback exporter that writes the controller's raw string value for the field, ignoring any
 * options.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

public class DefaultFieldExporter implements IFieldExporter<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        return field.getTemplate().getController().getRawStringValue(field);
    }
}
