/*
 * Groups entries by a date field at day, month or year granularity. The option string picked in
 * the combo box maps to a Calendar field through getTruncateCalendarField, and both extractors
 * rely on that mapping. The string extractor turns it into a display label through
 * getDateFormatter. The raw extractor truncates the date so that entries in the same month or year
 * compare equal. Any option other than "month" or "year", including "day" and null, maps to 0 and
 * leaves values unchanged.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.utils.DateUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

public class DateFieldGroupBuilder implements IFieldGroupBuilder, IFieldGroupEnumeratedBuilder {
    @Override
    public Node createGroupOptionNode(String option, Consumer<String> saver){
        ComboBox<String> groupType = new ComboBox(FXCollections.observableArrayList(getGroupTypes()));
        groupType.setMaxWidth(Double.POSITIVE_INFINITY);

        // A null option falls back to the first type, "day"; because this selection happens before
        // the listener is attached, the initial choice is not passed to saver.
        groupType.getSelectionModel().select((option != null) ? option: getGroupTypes().get(0));
        groupType.setConverter(createGroupTypesStringConverter());

        groupType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            saver.accept(newValue);
        });
        return groupType;
    }

    @Override
    public Function<EntryField, String> createGroupValueExtractor(FieldTemplate template, String option) {
        return (field) -> {
            if (field.isEmptyValue()) {
                return null;
            }
            // A new formatter is built for every field; for "day" or an unknown option it is null,
            // and the field's own string value is shown instead.
            DateFormat formatter = getDateFormatter(getTruncateCalendarField(option), template);
            if (formatter == null) {
                return field.getStringValue();
            }
            // Assumes the field's controller is a DateBaseFieldController; any other controller
            // throws ClassCastException here.
            Date date = ((DateBaseFieldController)field.getController()).getDateValue(field);
            return formatter.format(date);
        };
    }

    @Override
    public Function<EntryField, Object> createGroupRawValueExtractor(FieldTemplate template, String option) {
        return (field) -> {
            if (field.isEmptyValue()) {
                return null;
            }

            int truncateField = getTruncateCalendarField(option);
            if (truncateField == 0 || field.isEmptyValue()) {
                return field.getObjectValue();
            }

            if (truncateField == Calendar.WEEK_OF_YEAR) {
                return DateUtils.truncateByWeekOfYear((Date) field.getObjectValue());
            } else {
                // Commons Lang truncate zeroes every smaller unit, so for MONTH a date in the
                // middle of a month becomes the first of that month at midnight; the result is
                // copied into a new Date from its millisecond time.
                return new Date(org.apache.commons.lang3.time.DateUtils.truncate((Date) field.getObjectValue(), truncateField).getTime());
            }
        };
    }

    protected DateFormat getDateFormatter(int truncateCalendarField, FieldTemplate template) {
        switch (truncateCalendarField) {
            case Calendar.DATE:
                return null;
            case Calendar.MONTH:
                return new SimpleDateFormat("MMMM yyyy");
            case Calendar.YEAR:
                return new SimpleDateFormat("yyyy");
        }

        return null;
    }

    /**
     * Maps "month" and "year" to Calendar constants and everything else to 0, which both
     * extractors treat as no grouping beyond the stored value.
     */
    protected int getTruncateCalendarField(String option){
        if ("month".equals(option)){
            return Calendar.MONTH;
        }
        if ("year".equals(option)){
            return Calendar.YEAR;
        }
        return 0;
    }

    @Override
    public List<String> getGroupTypes() {
        return Arrays.asList("day", "month", "year");
    }

    @Override
    public StringConverter<String> createGroupTypesStringConverter() {
        return TextUtils.creteStringConverter((c) -> CommonStrings.getString("date_entries_group_type_"+c));
    }
}
