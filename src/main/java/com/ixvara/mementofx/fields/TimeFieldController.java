/*
 * Handles a time-of-day field on top of the date base controller, storing each value as a Date
 * whose date part is fixed at the epoch. Only the hour, minute and second carry meaning. Editing
 * goes through an editable combo box of half-hour LocalTime values, and saveCardEdit turns the
 * chosen time back into such a Date. CSV import uses the same save path, and export reads the same
 * LocalTime the editor starts from. Fields compare by seconds since midnight.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.TimeFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.TimeFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;
import javafx.util.converter.LocalTimeStringConverter;

import org.apache.commons.lang3.time.DateUtils;

public class TimeFieldController extends DateBaseFieldController<LocalTime> {

  /**
   * A single static instance in the locale's short time style serves both display methods below.
   */
  private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

  public TimeFieldController() {
  }

  @Override
  public String getTitle() {
    return "field.type.time";
  }

  @Override
  protected String formatDate(Date date) {
    return timeFormat.format(date);
  }

  @Override
  protected String formatShortDate(Date date) {
    return timeFormat.format(date);
  }

  @Override
  protected LocalTime createEditDateValue(Calendar cal) {
    // Only hour, minute and second are taken from the calendar, so milliseconds and the date part
    // are dropped.
    return LocalTime.of(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
  }

  @Override
  public String getCode() {
    return "ft_time_interval";
  }

  @Override
  public int compare(final EntryField field1, final EntryField field2) {
    // A field with no date counts as 0 seconds, so empty values sort together with midnight.
    long seconds1 = getNumberSeconds(field1);
    long seconds2 = getNumberSeconds(field2);
    return Long.compare(seconds1, seconds2);
  }

  private long getNumberSeconds(EntryField field) {
    Date date = getDateValue(field);
    if (date == null) {
      return 0;
    }
    return getNumberSeconds(DateUtils.toCalendar(date));
  }

  private int getNumberSeconds(Calendar c) {
    // For example, 13:45:10 gives 13*3600 + 45*60 + 10 = 49510 seconds.
    return c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
  }

  @Override
  public Node createCardEdit(EntryField field, Pane parent) {
    // An editable time box offering the half hours.
    ComboBox<LocalTime> timePicker = new ComboBox<>(FXCollections.observableArrayList(java.util.stream.IntStream.range(0, 48).mapToObj(i -> LocalTime.of(i / 2, i % 2 * 30)).toList()));
    timePicker.setEditable(true);
    // The time is always shown as two-digit 24-hour "HH:mm", while input accepts one- or two-digit
    // hours with optional seconds, such as "9:05" or "09:05:30".
    timePicker.setConverter(new LocalTimeStringConverter(DateTimeFormatter.ofPattern("HH:mm"), DateTimeFormatter.ofPattern("H:mm[:ss]")) {
      @Override
      public LocalTime fromString(String value) {
        // Text that is no time keeps the box's time; the box commits it when it loses focus,
        // where a parse error would go uncaught.
        try {
          return super.fromString(value);
        } catch (DateTimeParseException e) {
          return timePicker.getValue();
        }
      }
    });
    // The starting time is whatever the base controller derives from the stored Date, or null when
    // the field is empty.
    timePicker.setValue(getEditDateValue(field));
    timePicker.setPromptText(field.getTemplate().getHint());
    setEditWidth(field, timePicker);
    return timePicker;
  }

  @Override
  public void saveCardEdit(Node node, EntryField field) {
    ComboBox<LocalTime> timePicker = (ComboBox<LocalTime>) node;
    LocalTime localTime = timePicker.getValue();
    saveLocalTimeValue(field, localTime);
  }

  private void saveLocalTimeValue(EntryField field, LocalTime localTime) {
    // A null time, from an emptied box or an empty import cell, clears the stored value.
    if (localTime == null) {
      saveDateValue(field, null);
    }
    else {
      // The calendar starts at the epoch in the default time zone, so every saved time shares one
      // date and differs only in its time fields.
      Calendar cal = DateUtils.toCalendar(new Date(0));
      cal.set(Calendar.HOUR_OF_DAY, localTime.getHour());
      cal.set(Calendar.MINUTE, localTime.getMinute());
      cal.set(Calendar.SECOND, localTime.getSecond());
      cal.set(Calendar.MILLISECOND, 0);
      saveDateValue(field, cal.getTime());
    }
  }

  @Override
  public boolean bindEditValidator(Node node, BooleanProperty property) {
    ComboBox<?> timePicker = (ComboBox<?>) node;
    // The bound flag is true only while the editor text is non-empty; it ignores whether that text
    // parses.
    property.bind(timePicker.getEditor().textProperty().isNotEmpty());
    return true;
  }

  @Override
  public Format getDoubleValueTextFormat(FieldTemplate template) {
    // This uses the locale's default time style, not the short style used for display.
    return DateFormat.getTimeInstance();
  }

  @Override
  public IFieldParser getFieldParser() {
    return new TimeFieldParser((field, temporalAccessor) -> {
      // The parser may pass null, and any non-null accessor must carry a time-of-day for
      // LocalTime.from to succeed.
      LocalTime localTime = temporalAccessor != null ? LocalTime.from(temporalAccessor) : null;
      saveLocalTimeValue(field, localTime);
    });
  }

  @Override
  public IFieldExporter getExporter() {
    return new TimeFieldExporter(this::getEditDateValue);
  }

  @Override
  public boolean isSupportAggregation(IAggrFunction<?> function) {
    return true;
  }
}
