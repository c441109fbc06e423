package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFormatted;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * Writes a field's value as the text of a CSV cell.
 */
public interface IFieldExporter<T extends IFieldFormatter.IFieldFormatterOptions> extends IFormatted<T> {
    String format(EntryField field, T options);
}
