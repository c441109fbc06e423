/*
 * Converts text or script values into date-times and passes them, or null for empty text, to the
 * saver. Script values that ScriptUtils.toDate accepts become their epoch milliseconds as a digit
 * string, so they take the same path as typed timestamps. parse reads an all-digit string as epoch
 * milliseconds in the system zone and anything else as text in the options' date pattern with
 * optional time parts. Any failure is rethrown as FieldParseException.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DateFieldParser implements IFieldParser<DateFieldFormatter.DateFieldFormatterOptions> {
    private BiConsumer<EntryField, TemporalAccessor> dateSaver;

    public DateFieldParser(BiConsumer<EntryField, TemporalAccessor> dateSaver) {
        this.dateSaver = dateSaver;
    }

    public void parseJavaScript(EntryField correspondingEntryField, Object value) throws FieldParseException {
        var date = ScriptUtils.toDate(value);

        if (date != null) {
            // A time before the epoch gives a leading minus, which isDigits rejects, so such a
            // value goes to the pattern path instead.
            parse(correspondingEntryField, String.valueOf(date.getTime()), getDefaultParserOptions());
        } else {
            parse(correspondingEntryField, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    public void parse(EntryField correspondingEntryField, String value, DateFieldFormatter.DateFieldFormatterOptions fieldFormatterOptions) throws FieldParseException {
        try {
            // Only null or "" clears the date; a blank string such as " " goes on to be parsed.
            if (StringUtils.isEmpty(value))
                dateSaver.accept(correspondingEntryField, null);
            else {
                // The instant is shown in the system default zone, so the same number gives
                // different wall-clock times on machines set to different zones.
                if (NumberUtils.isDigits(value))
                    dateSaver.accept(correspondingEntryField, LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(Long.parseLong(value)), ZoneId.systemDefault()));
                else
                    dateSaver.accept(correspondingEntryField, getFormatter(fieldFormatterOptions).parse(value));
            }
        } catch (Exception e) {
            // Exceptions thrown by the saver are wrapped here as well.
            throw new FieldParseException(e.getLocalizedMessage(), e);
        }
    }

    protected DateTimeFormatter getFormatter(DateFieldFormatter.DateFieldFormatterOptions options) {
        // The bracketed sections are optional, so the date alone, the date with " HH:mm" or
        // "'T'HH:mm", and either of those with ":ss" all parse; a new formatter is built on each
        // call.
        return DateTimeFormatter.ofPattern(options.format + "[ HH:mm]['T'HH:mm][:ss]");
    }

    public IFieldFormatter getFieldFormatter() {
        return new DateFieldFormatter();
    }
}
