/*
 * Parses "HH:mm" or "HH:mm:ss" text into a time and passes it, or null for empty text, to the
 * saver; the options argument is not used.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

public class TimeFieldParser implements IFieldParser {
    private BiConsumer<EntryField, TemporalAccessor> timeSaver;

    public TimeFieldParser(BiConsumer<EntryField, TemporalAccessor> timeSaver) {
        this.timeSaver = timeSaver;
    }

    public void parse(EntryField correspondingEntryField, String value, IFieldFormatter.IFieldFormatterOptions fieldFormatterOptions) throws FieldParseException {
        try {
            // HH needs two digits, so "09:05" parses but "9:05" throws; every failure is wrapped
            // as FieldParseException.
            timeSaver.accept(correspondingEntryField, StringUtils.isEmpty(value) ? null : DateTimeFormatter.ofPattern("HH:mm[:ss]").parse(value));
        } catch (Exception e) {
            throw new FieldParseException(e.getLocalizedMessage(), e);
        }
    }
}
