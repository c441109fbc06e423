/*
 * Shared base for date fields. It stores a value as epoch milliseconds in the field's string
 * content, and getDateValue turns that back into a Date. Subclasses choose the display format, the
 * editor value type and how values are normalized before comparing. The template's int content
 * holds the default mode, 1 for none and 2 for now, which new content and empty editors use. The
 * same date is given out as milliseconds for double values, whole seconds for calculations and a
 * JavaScript Date for scripts.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.controls.DateTimePicker;
import com.ixvara.resources.CommonStrings;

import java.time.LocalDateTime;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public abstract class DateBaseFieldController<T extends Temporal> extends FieldControllerBase
  implements IFieldDoubleValue, IIndexField, ICalcValue, IImportedField {

  public static final int DEFAULT_VALUE_NULL = 1;
  public static final int DEFAULT_VALUE_NOW = 2;

  @Override
  public boolean isEmptyValue(EntryField field) {
    return StringUtils.isEmpty(field.getContent().getStringContent());
  }

  @Override
  public String getStringValue(EntryField field) {
    Date date = getDateValue(field);
    // Empty content gives null rather than formatting a missing date.
    return date != null ? formatDate(getDateValue(field)) : null;
  }

  @Override
  protected String getStringValueAsListStatus(EntryField field) {
    Date date = getDateValue(field);
    return date != null ? formatShortDate(getDateValue(field)) : null;
  }

  @Override
  public Node createCardView(EntryField field, Pane parent) {
    Label label = new Label(getStringValue(field));
    label.setStyle("-fx-font-size:14;");
    return label;
  }

  public Date getDateValue(EntryField field) {
    String strContent = field.getContent().getStringContent();
    // The content must be a long number of milliseconds, otherwise parseLong throws
    // NumberFormatException.
    return StringUtils.isEmpty(strContent) ? null : new Date(Long.parseLong(strContent));
  }

  @Override
  public Object getObjectValue(EntryField field) {
    return getDateValue(field);
  }

  /**
   * Used only by compare, so a subclass can drop the time part and compare by day.
   */
  protected Date getDateValueNormalized(EntryField field) {
    return getDateValue(field);
  }

  protected void saveDateValue(EntryField field, Date date) {
    field.getContent().setStringContent(date != null ? String.valueOf(date.getTime()) : null);
  }

  @Override
  public int compare(EntryField field1, EntryField field2) {
    // ObjectUtils.compare ranks null below any date, so empty fields sort first in ascending
    // order.
    return ObjectUtils.compare(getDateValueNormalized(field1), getDateValueNormalized(field2));
  }


  protected abstract String formatDate(Date date);
  protected abstract String formatShortDate(Date date);

  protected Date createDefaultDate(FieldTemplate template) {
    return isDefaultNow(template) ? new Date() : null;
  }

  protected boolean isDefaultNow(FieldTemplate template) {
    // Only mode 2 means "now"; any other value gives no default.
    return template.getContent().getIntContent().intValue() == DEFAULT_VALUE_NOW;
  }

  @Override
  public FieldContent createDefaultEmptyContent(FieldTemplate template) {
    FieldContent content = new FieldContent();

    Date defaultDate = createDefaultDate(template);
    if (defaultDate != null) {
      // When the default is not now, the content stays empty.
      content.setStringContent(String.valueOf(defaultDate.getTime()));
    }
    return content;
  }

  protected T getEditDateValue(EntryField field) {
    Date date = getDateValue(field);
    if (date == null) {
      // An empty field opens its editor on the template default, so with "now" the editor shows
      // the current time.
      date = createDefaultDate(field.getTemplate());
      if (date == null) {
        return null;
      }
    }

    return createEditDateValue(DateUtils.toCalendar(date));
  }

  protected abstract T createEditDateValue(Calendar cal);

  @Override
  public Double getDoubleValue(EntryField field) {
    Date date = getDateValue(field);
    // Milliseconds since the epoch, as a double.
    return date != null ? (double)date.getTime() : null;
  }

  @Override
  public String getCalcValue(EntryField field) {
    Date date = getDateValue(field);
    return date != null ? String.valueOf(getSecondsForCalc(date)) : null;
  }

  protected long getSecondsForCalc(Date date) {
    // Integer division drops the milliseconds, so 1500 ms gives 1 and -1500 ms gives -1.
    return date.getTime() / 1000L;
  }

  @Override
  public Object getJavaScriptValue(EntryField field, Scriptable scope) {
    Date date = getDateValue(field);
    // Builds a script Date from the same milliseconds, in the current script context.
    return date != null ? Context.getCurrentContext().newObject(scope, "Date", new Object[]{date.getTime()}) : null;
  }


  @Override public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
    // Choosing NOW writes 2 and choosing NONE writes 1 into the template's int content.
    return new FieldPropertiesBuilder()
      .addHint(template)
      .add("defaultValue", DateDefaultTypes.class,
          isDefaultNow(template) ? DateDefaultTypes.NOW : DateDefaultTypes.NONE,
              anEnum -> template.getContent().setIntContent(anEnum == DateDefaultTypes.NOW ? DEFAULT_VALUE_NOW : DEFAULT_VALUE_NULL))
      .addRequired(template)
      .build();
  }

  private enum DateDefaultTypes {
    NONE("date.default.none"),
    NOW("date.default.now");

    private String title;
    DateDefaultTypes(String title) {
      // Titles are looked up once, when the enum is first used.
      this.title = CommonStrings.getString(title);
    }

    @Override
    public String toString() {
      return title;
    }
  }

  @Override
  public TemplateContent createDefaultTemplateContent(String templateUUID) {
    TemplateContent content = super.createDefaultTemplateContent(templateUUID);
    // New templates start with no default date.
    content.setIntContent(DEFAULT_VALUE_NULL);
    return content;
  }

  @Override
  public boolean isSupportAggregation(IAggrFunction<?> function) {
    // Only max and min make sense for dates here.
    return function.getCode().equals("max") || function.getCode().equals("min");
  }

  @Override
  public void setCardEditValue(EntryField field, Node node, Object value) {
    Date date = null;
    if (value instanceof Date) {
      date = (Date)value;
    } else if (value instanceof String && NumberUtils.isNumber((String)value)) {
      try {
        date = new Date(Long.parseLong((String)value));
      } catch (NumberFormatException e) {
        date = null;
      }
    }

    T editValue = date != null ? createEditDateValue(DateUtils.toCalendar(date)) : null;
    // A date-time picker's value is only the date; its date and time go in through its own setter.
    if (node instanceof DateTimePicker) {
      ((DateTimePicker)node).setDateTimeValue((LocalDateTime)editValue);
    } else {
      ((ComboBoxBase)node).setValue(editValue);
    }
  }
}
