/*
 * Exports a date field as text, using the date pattern from the column's formatter options. When
 * the exporter is built with time included, it also appends hours and minutes.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.function.Function;

public class DateFieldExporter implements IFieldExporter<DateFieldFormatter.DateFieldFormatterOptions> {

    private boolean includeTime;
    private Function<EntryField, TemporalAccessor> dateExtractor;

    public DateFieldExporter(boolean includeTime, Function<EntryField, TemporalAccessor> dateExtractor) {
        this.includeTime = includeTime;
        this.dateExtractor = dateExtractor;
    }

    @Override
    public String format(EntryField field, DateFieldFormatter.DateFieldFormatterOptions options) {
        // The pattern is rebuilt on each call. With format dd.MM.yyyy and time included it becomes
        // dd.MM.yyyy HH:mm, so the extracted value must then carry a time of day.
        return DateTimeFormatter.ofPattern(options.format + (includeTime ? " HH:mm" : "")).format(dateExtractor.apply(field));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter();
    }
}
