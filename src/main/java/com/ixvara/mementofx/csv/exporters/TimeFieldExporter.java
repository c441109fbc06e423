/*
 * Exports a time field by pulling a LocalTime out of the field with the supplied extractor and
 * formatting it as 24-hour HH:mm:ss; a null time gives a null cell.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

/**
 * Writes the time as HH:mm:ss, the form the time parser reads back.
 */
public class TimeFieldExporter implements IFieldExporter<IFieldFormatter.IFieldFormatterOptions> {
    /**
     * Decides which part of the field holds the time; it is set once in the constructor.
     */
    private final Function<EntryField, LocalTime> timeExtractor;

    public TimeFieldExporter(Function<EntryField, LocalTime> timeExtractor) {
        this.timeExtractor = timeExtractor;
    }

    @Override
    public String format(EntryField field, IFieldFormatter.IFieldFormatterOptions options) {
        LocalTime time = timeExtractor.apply(field);
        // Example: 9:05:07 pm gives "21:05:07", and seconds are written even when they are zero.
        return time != null ? DateTimeFormatter.ofPattern("HH:mm:ss").format(time) : null;
    }
}
