/*
 * Date filtering: builds a JavaFX editor for a date filter rule, reads the edited controls back
 * into a rule, and tests an entry's date against the rule's period. createFilterOption and
 * saveRule exchange state only through the node ids "type", "from" and "to", and through the rule
 * of the choice index being equal to the PeriodType ordinal. A rule stores that ordinal, plus
 * start and end milliseconds for CUSTOM. Every other period type is recomputed from the clock on
 * each test call by static helpers that share one Calendar, which each helper resets to the
 * current time before changing it.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.resources.CommonStrings;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.time.DateUtils;

public class DateFieldFilter implements IFieldFilter<DateFieldFilter.DateFieldFilterRule> {

    /**
     * Shared working calendar for the period helpers; callers get only the computed longs, never
     * this instance.
     */
    private static final Calendar c = Calendar.getInstance();

    @Override
    public Node createFilterOption(DateFieldFilterRule rule, FieldTemplate field) {
        // Only a CUSTOM rule seeds the pickers from its stored millis; any other type opens them
        // on today's date.
        DatePicker fromDatePicker = new DatePicker((rule.getType() == DateFieldFilter.PeriodType.CUSTOM.ordinal()) ? getDateByLong(rule.start) : LocalDate.now());
        fromDatePicker.setId("from");
        DatePicker toDatePicker = new DatePicker((rule.getType() == DateFieldFilter.PeriodType.CUSTOM.ordinal()) ? getDateByLong(rule.end) : LocalDate.now());
        toDatePicker.setId("to");
        // Items follow PeriodType declaration order, so the selected index equals the enum
        // ordinal; select(rule.getType()) and saveRule both rely on that, and saved rules keep the
        // ordinal, so reordering or inserting constants changes what stored rules mean.
        ChoiceBox periodTypeChoice = new ChoiceBox(FXCollections.observableArrayList(Arrays.asList(PeriodType.values()).stream().map(c -> CommonStrings.getString(c.titleId)).collect(Collectors.toList())));
        // the date pickers are only shown for a custom period
        periodTypeChoice.getSelectionModel().selectedIndexProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                // The raw listener passes the new index as an Object, so it is cast to Number;
                // CUSTOM is ordinal 6.
                fromDatePicker.setVisible(((Number)newValue).intValue() == PeriodType.CUSTOM.ordinal());
                toDatePicker.setVisible(fromDatePicker.isVisible());
        });
        // Selecting after the listener is attached lets this first selection already set the
        // pickers' visibility.
        periodTypeChoice.getSelectionModel().select(rule.getType());
        periodTypeChoice.setId("type");

        return new VBox(5, periodTypeChoice, fromDatePicker, toDatePicker);
    }

    private LocalDate getDateByLong(long time) {
        // The millis are read through a default-zone Calendar, whose MONTH is zero-based, so
        // January (0) becomes LocalDate month 1.
        Calendar cal = DateUtils.toCalendar(new Date(time));
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public DateFieldFilterRule saveRule(Node node) {
        // An empty selection gives -1, which PeriodType.values() rejects with an index exception.
        int periodIndex = ((ChoiceBox)node.lookup("#type")).getSelectionModel().getSelectedIndex();
        DateFieldFilterRule rule = new DateFieldFilterRule();
        rule.type = PeriodType.values()[periodIndex].ordinal();
        if (PeriodType.values()[periodIndex] == PeriodType.CUSTOM) {
            Date fromDate = DateFieldController.getDataPickerDate((DatePicker)node.lookup("#from"));
            // A cleared picker yields null, stored as 0.
            rule.start = (fromDate != null) ? fromDate.getTime() : 0;
            Date toDate = DateFieldController.getDataPickerDate((DatePicker)node.lookup("#to"));
            rule.end = (toDate != null) ? toDate.getTime() : 0;
        }

        return rule;
    }

    @Override
    public DateFieldFilterRule createDefaultRules() {
        // The default rule has type 0 (TODAY) and zero start and end.
        return new DateFieldFilterRule();
    }


    /**
     * Gson writes the fields under the short names t, s and e.
     */
    public static class DateFieldFilterRule implements IFilterRules {

        @SerializedName("t")//type
        private int type;
        @SerializedName("s")
        private long start;
        @SerializedName("e")
        private long end;

        @Override
        public boolean test(EntryField field) {
            // CUSTOM is checked first because its supplier is null; other types call their
            // supplier, so e.g. TODAY always means the day of the call.
            Period period = (type == PeriodType.CUSTOM.ordinal()) ? new Period(start, end) : PeriodType.values()[type].periodFunction.get();
            // The field's controller must be a DateBaseFieldController; an entry with no date
            // never matches.
            Date date = ((DateBaseFieldController) field.getTemplate().getController()).getDateValue(field);
            if (date != null) {
                long time = date.getTime();
                // Both bounds are inclusive, which is why the period helpers end at 23:59:59.999.
                return (time >= period.start) && (time <= period.end);
            }

            return false;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Inclusive range in epoch milliseconds.
     */
    private static class Period {
        private long start;
        private long end;

        public Period(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public static enum PeriodType {
        TODAY("period.today", DateFieldFilter::today),
        YESTERDAY("period.yesterday", DateFieldFilter::yesterday),
        THIS_WEEK("period.this_week", DateFieldFilter::thisWeek),
        THIS_MONTH("period.this_month", DateFieldFilter::thisMonth),
        LAST_WEEK("period.last_week", DateFieldFilter::lastWeek),
        LAST_MONTH("period.last_month", DateFieldFilter::lastMonth),
        /**
         * CUSTOM has no supplier; its range comes from the rule's stored start and end.
         */
        CUSTOM("period", null),
        THIS_YEAR("period.this_year", DateFieldFilter::thisYear);

        public final String titleId;
        Supplier<Period> periodFunction;

        PeriodType(String titleId, Supplier<Period> periodFunction) {
            this.titleId = titleId;
            this.periodFunction = periodFunction;
        }
    }

    public static Period today() {
        // Start is midnight and end is the last millisecond of the current day in the default time
        // zone.
        c.setTimeInMillis(System.currentTimeMillis());

        long start = startOfDay(c).getTimeInMillis();
        long end = endOfDay(c).getTimeInMillis();

        return new Period(start, end);
    }

    public static Period yesterday() {
        c.setTimeInMillis(System.currentTimeMillis());
        // Calendar.add carries across month and year ends, e.g. 1 March becomes the last day of
        // February.
        c.add(Calendar.DAY_OF_MONTH, -1);

        long start = startOfDay(c).getTimeInMillis();
        long end = endOfDay(c).getTimeInMillis();

        return new Period(start, end);
    }

    /**
     * Weeks always run Monday to Sunday, whatever first weekday the calendar's locale uses.
     */
    public static Period thisWeek() {
        c.setTimeInMillis(System.currentTimeMillis());

        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        long start, end;
        // This branch equals the else branch with an offset of 0.
        if (dayOfWeek == Calendar.MONDAY) {
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        } else {
            // Calendar numbers SUNDAY 1 through SATURDAY 7; Wednesday (4) steps back 4 - 2 = 2
            // days to Monday, while Sunday steps back 6 because it ends the week.
            c.add(Calendar.DAY_OF_MONTH, - ((dayOfWeek == Calendar.SUNDAY) ? 6 : (dayOfWeek - Calendar.MONDAY)));
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        }

        return new Period(start, end);
    }

    public static Period lastWeek() {
        c.setTimeInMillis(System.currentTimeMillis());
        // Moving back seven days first, then applying the same Monday-to-Sunday steps as thisWeek,
        // yields the previous calendar week.
        c.add(Calendar.DAY_OF_YEAR, -7);

        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        long start, end;
        if (dayOfWeek == Calendar.MONDAY) {
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        } else {
            c.add(Calendar.DAY_OF_MONTH, - ((dayOfWeek == Calendar.SUNDAY) ? 6 : (dayOfWeek - Calendar.MONDAY)));
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        }

        return new Period(start, end);
    }

    public static Period thisYear() {
        c.setTimeInMillis(System.currentTimeMillis());

        // Day 1 of month 0 is January 1.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, 0);
        long start = startOfDay(c).getTimeInMillis();
        c.set(Calendar.MONTH, 11);
        // With the day still 1, switching to month 11 and adding 30 days lands on December 31.
        c.add(Calendar.DAY_OF_MONTH, 30);
        long end = endOfDay(c).getTimeInMillis();

        return new Period(start, end);
    }

    public static Period thisMonth() {
        c.setTimeInMillis(System.currentTimeMillis());

        c.set(Calendar.DAY_OF_MONTH, 1);
        long start = startOfDay(c).getTimeInMillis();
        // Forward one month, then back one day, reaches the last day, e.g. 1 February becomes 1
        // March, then 29 February in a leap year.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        long end = endOfDay(c).getTimeInMillis();

        return new Period(start, end);
    }

    public static Period lastMonth() {
        c.setTimeInMillis(System.currentTimeMillis());
        // The month shift runs before the day is set to 1; e.g. 31 March becomes the end of
        // February, then 1 February.
        c.add(Calendar.MONTH, -1);

        c.set(Calendar.DAY_OF_MONTH, 1);
        long start = startOfDay(c).getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        long end = endOfDay(c).getTimeInMillis();

        return new Period(start, end);
    }


    /**
     * Changes the given calendar in place and returns that same instance, so calls can be chained.
     */
    public static Calendar startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    /**
     * Sets the last millisecond of the calendar's current day, in place.
     */
    public static Calendar endOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        return c;
    }

}
