/*
 * Date-only field that edits through a DatePicker holding a LocalDate. It stores the chosen day as
 * local midnight in epoch milliseconds and compares values by day only. Dates are shown in the
 * locale's full and short formats, CSV import turns each parsed value into the start of its day,
 * and CSV export works from the same LocalDate that the editor uses.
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

import java.text.DateFormat;
import java.text.Format;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.time.DateUtils;

public class DateFieldController extends DateBaseFieldController<LocalDate> implements ICalendarField {

  private static DateFormat fullDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
  private static DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

  @Override
  public String getTitle() {
    return "field.type.date";
  }

  @Override
  protected String formatDate(Date date) {
    return fullDateFormat.format(date);
  }

  @Override
  protected String formatShortDate(Date date) {
    return shortDateFormat.format(date);
  }

  @Override
  protected LocalDate createEditDateValue(Calendar cal) {
    // Calendar months count from 0, so one is added for LocalDate.
    return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
  }

  @Override
  public String getCode() {
    return "ft_date";
  }

  @Override
  public Date getDateValueNormalized(EntryField field) {
    Date date = getDateValue(field);
    if (date != null) {
      // Dropping the time makes two values on the same day compare as equal.
      date = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
    }
    return date;
  }

  @Override
  public Node createCardEdit(EntryField field, Pane parent) {
    // The picker starts on the stored day, or on the template default when the field is empty.
    DatePicker datePicker = new DatePicker(getEditDateValue(field));
    datePicker.setPromptText(field.getTemplate().getHint());
    setEditWidth(field, datePicker);
    return datePicker;
  }

  @Override
  public void saveCardEdit(Node node, EntryField field) {
    saveDateValue(field, getDataPickerDate((DatePicker) node));
  }

  public static Date getDataPickerDate(DatePicker dp) {
    // Parsing the editor text picks up a date that was typed but not yet committed to the picker's
    // value.
    LocalDate localDate = dp.getConverter().fromString(dp.getEditor().getText());
    if (localDate != null) {
      // Starting from Date(0) and setting every field down to seconds gives exactly local midnight
      // of the chosen day, with milliseconds at zero.
      Calendar cal = DateUtils.toCalendar(new Date(0));
      cal.set(localDate.getYear(), localDate.getMonthValue() - 1, localDate.getDayOfMonth(), 0, 0 ,0);
      return cal.getTime();
    } else {
      return null;
    }
  }

  @Override
  public boolean bindEditValidator(Node node, BooleanProperty property) {
    // The edit counts as valid only while the editor text is not empty.
    property.bind(((DatePicker)node).getEditor().textProperty().isNotEmpty());
    return true;
  }

  @Override
  public IFieldFilter getFilter() {
    return new DateFieldFilter();
  }

  @Override
  public Format getDoubleValueTextFormat(FieldTemplate template) {
    return DateFormat.getDateInstance();
  }

  @Override
  public IFieldParser getFieldParser() {
    return new DateFieldParser((field, dateTime) ->
        saveDateValue(field, dateTime != null ? Date.from(LocalDate.from(dateTime).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()) : null));
  }

  @Override
  public IFieldExporter getExporter() {
    // The exporter gets the editor's LocalDate, so an empty field whose default is now exports the
    // current date.
    return new DateFieldExporter(false, this::getEditDateValue);
  }
}
