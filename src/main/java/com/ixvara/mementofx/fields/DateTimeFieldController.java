/*
 * Handles a field type that holds a date with a time of day, edited to the minute. The editor is a
 * date-time picker filled from getEditDateValue, which builds its LocalDateTime through
 * createEditDateValue. Saving turns the picker's LocalDateTime back into a Calendar and passes the
 * resulting Date to saveDateValue. The two shared DateFormat instances give the full and short
 * text forms, and the parser and exporter reuse the same save and read paths.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.exporters.DateFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.DateFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.filters.DateFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.ui.controls.DateTimePicker;

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Date and time field type.
 */
public class DateTimeFieldController extends DateBaseFieldController<LocalDateTime> implements ICalendarField {

    /**
     * Full date with short time, formatted in the default locale and time zone; the short form
     * below uses short parts for both.
     */
    private static DateFormat fullDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
    private static DateFormat shortDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    @Override
    public String getTitle() {
        return "field.type.datetime";
    }

    @Override
    protected String formatDate(Date date) {
        return fullDateTimeFormat.format(date);
    }

    @Override
    protected String formatShortDate(Date date) {
        return shortDateTimeFormat.format(date);
    }

    @Override
    protected LocalDateTime createEditDateValue(Calendar cal) {
        // Calendar months start at 0, so +1 gives the 1-based month of LocalDateTime; seconds are
        // dropped, so 14:05:37 is edited as 14:05.
        return LocalDateTime.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    @Override
    public String getCode() {
        return "ft_date_time";
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        DatePicker datePicker = new DateTimePicker(getEditDateValue(field));

        datePicker.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, datePicker);

        return datePicker;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        DateTimePicker dp = (DateTimePicker)node;
        LocalDateTime localDateTime = dp.getDateTimeValue();
        if (localDateTime != null) {
            Calendar cal = DateUtils.toCalendar(new Date(0));//чтобы в значение не попали миллисекунды текущего времени
            // Calendar.set takes a 0-based month, so March (3) is set as 2; any field not set here
            // keeps its value from the epoch Date.
            cal.set(localDateTime.getYear(), localDateTime.getMonthValue() - 1, localDateTime.getDayOfMonth(),
                    localDateTime.getHour(), localDateTime.getMinute(), localDateTime.getSecond());
            saveDateValue(field, cal.getTime());
        } else {
            saveDateValue(field, null);
        }
    }


    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The field counts as valid only while the picker's text editor holds some text; that text
        // is not parsed here.
        property.bind(((DateTimePicker) node).getEditor().textProperty().isNotEmpty());
        return true;
    }

    @Override
    public IFieldFilter getFilter() {
        return new DateFieldFilter();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        return DateFormat.getDateTimeInstance();
    }

    @Override
    protected long getSecondsForCalc(Date date) {
        // Truncates to whole minutes, then converts to seconds: 125000 ms is 2 whole minutes, so
        // the result is 120.
        return date.getTime()/60000*60;
    }

    @Override
    public IFieldParser getFieldParser() {
        // Parsed values are read as local date-times in the system default zone; a null parse
        // result clears the field.
        return new DateFieldParser((field, dateTime) -> saveDateValue(field, dateTime != null ? Date.from(LocalDateTime.from(dateTime).atZone(ZoneId.systemDefault()).toInstant()) : null));
    }

    @Override
    public IFieldExporter getExporter() {
        // The exporter reads values through getEditDateValue, so exported values match what the
        // editor shows.
        return new DateFieldExporter(true, this::getEditDateValue);
    }
}
