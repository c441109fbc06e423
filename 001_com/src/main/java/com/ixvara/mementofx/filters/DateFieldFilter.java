/*
 * Provides a date filter for entry fields, made of a form that edits a rule and the rule that
 * tests field values. createFilterOption builds a choice box of period types plus two date
 * pickers, and saveRule reads them back by their ids "type", "from" and "to", so it only works on
 * a node built by createFilterOption. A rule stores the period type's ordinal and, for a custom
 * period, inclusive millisecond bounds. All relative periods are recomputed from the current time
 * on every test, using one static Calendar that each period method first resets to now.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.time.DateUtils;

public class DateFieldFilter implements IFieldFilter<DateFieldFilter.DateFieldFilterRule> {

    /**
     * Shared scratch calendar for the static period methods; each one resets it to the current
     * time before use, so no result depends on an earlier call.
     */
    private static final Calendar c = Calendar.getInstance();

    @Override
    public Node createFilterOption(DateFieldFilterRule rules, FieldTemplate field) {
        // A custom rule opens with its saved start day; any other type shows today, which only
        // matters if the user switches to a custom period.
        DatePicker fromDatePicker = new DatePicker(rules.getType() == PeriodType.CUSTOM.ordinal() ? getDateByLong(rules.start) : LocalDate.now());
        fromDatePicker.setId("from");
        fromDatePicker.setPrefWidth(-1);
        fromDatePicker.setMaxWidth(Double.MAX_VALUE);
        // Binding managed to visible makes a hidden picker take no space in the VBox.
        fromDatePicker.managedProperty().bind(fromDatePicker.visibleProperty());
        DatePicker toDatePicker   = new DatePicker(rules.getType() == PeriodType.CUSTOM.ordinal() ? getDateByLong(rules.end) : LocalDate.now());
        toDatePicker.setId("to");
        toDatePicker.setPrefWidth(-1);
        toDatePicker.setMaxWidth(Double.MAX_VALUE);
        toDatePicker.managedProperty().bind(toDatePicker.visibleProperty());

        // Items follow PeriodType declaration order, so a selected index equals a PeriodType
        // ordinal in both directions.
        ChoiceBox periodTypeChoice = new ChoiceBox(FXCollections.observableArrayList(Arrays.stream(PeriodType.values()).map(c -> CommonStrings.getString(c.titleId)).collect(Collectors.toList())));
        // The listener is attached before the initial select, so selecting the saved type also
        // sets the pickers' visibility; they show only for a custom period.
        periodTypeChoice.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            fromDatePicker.setVisible(newValue.intValue() == PeriodType.CUSTOM.ordinal());
            toDatePicker.setVisible(fromDatePicker.isVisible());
        });
        periodTypeChoice.getSelectionModel().select(rules.getType());
        periodTypeChoice.setId("type");
        periodTypeChoice.setPrefWidth(-1);
        periodTypeChoice.setMaxWidth(Double.MAX_VALUE);

        return new VBox(5, periodTypeChoice, fromDatePicker, toDatePicker);
    }

    /**
     * Converts epoch millis to a LocalDate in the default time zone; Calendar months start at 0,
     * hence the +1 (e.g. Calendar.MARCH, 2, becomes month 3).
     */
    private LocalDate getDateByLong(long time) {
        Calendar cal = DateUtils.toCalendar(new Date(time));
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public DateFieldFilterRule saveRule(Node node) {
        // The selected index is used directly as a PeriodType ordinal.
        PeriodType type = PeriodType.values()[((ChoiceBox)node.lookup("#type")).getSelectionModel().getSelectedIndex()];
        DateFieldFilterRule rule = new DateFieldFilterRule();
        rule.type = type.ordinal();
        // Only a custom period stores bounds; other types keep start and end at 0 and compute
        // their range when tested.
        if(type == PeriodType.CUSTOM) {
            Date fromDate = DateFieldController.getDataPickerDate((DatePicker) node.lookup("#from"));
            // The start snaps to 00:00:00.000 and the end below to 23:59:59.999, so both chosen
            // days are fully included; an empty picker stores 0.
            rule.start = fromDate != null ? startOfDay(DateUtils.toCalendar(fromDate)).getTimeInMillis() : 0;

            Date toDate   = DateFieldController.getDataPickerDate((DatePicker) node.lookup("#to"));
            rule.end = toDate != null ? endOfDay(DateUtils.toCalendar(toDate)).getTimeInMillis() : 0;
        }
        return rule;
    }

    @Override
    public DateFieldFilterRule createDefaultRules() {
        // Fields keep Java defaults: type 0 is TODAY, with start and end 0.
        return new DateFieldFilterRule();
    }


    /**
     * Each period method returns inclusive bounds in epoch millis in the default time zone and
     * leaves the shared calendar moved.
     */
    public static Period today() {
        c.setTimeInMillis(System.currentTimeMillis());
        long start = startOfDay(c).getTimeInMillis();
        long end   = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    public static Period yesterday() {
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DATE, -1);
        long start = startOfDay(c).getTimeInMillis();
        long end   = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    /**
     * Weeks run Monday to Sunday. With Calendar.SUNDAY as 1 and MONDAY as 2, a Wednesday (4) steps
     * back 4-2=2 days, and a Sunday steps back 6; the start then moves 6 days ahead to Sunday's
     * last millisecond.
     */
    public static Period thisWeek() {
        c.setTimeInMillis(System.currentTimeMillis());
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        long start, end;
        if(dayOfWeek == Calendar.MONDAY) {
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DATE, 6);
            end = endOfDay(c).getTimeInMillis();
        } else {
            c.add(Calendar.DATE, -(dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - 2));
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DATE, 6);
            end = endOfDay(c).getTimeInMillis();
        }
        return new Period(start, end);
    }

    /**
     * Moves back 7 days, then finds that week's Monday the same way as thisWeek.
     */
    public static Period lastWeek() {
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DAY_OF_YEAR, -7);

        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        long start, end;
        if(dayOfWeek == Calendar.MONDAY) {
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DATE, 6);
            end = endOfDay(c).getTimeInMillis();
        } else {
            c.add(Calendar.DATE, -(dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - 2));
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DATE, 6);
            end = endOfDay(c).getTimeInMillis();
        }
        return new Period(start, end);
    }

    public static Period thisYear() {
        c.setTimeInMillis(System.currentTimeMillis());
        // Moves to January 1 for the start, then to December 31 of the same year for the end.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        long start = startOfDay(c).getTimeInMillis();
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        long end = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    public static Period thisMonth() {
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.DAY_OF_MONTH, 1);
        long start = startOfDay(c).getTimeInMillis();
        // Adding a month and removing a day lands on this month's last day, e.g. February 1, 2024
        // becomes March 1, then February 29.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        long end = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    public static Period lastMonth() {
        c.setTimeInMillis(System.currentTimeMillis());
        // The month is moved back before the day is set to 1, e.g. March 31 gives February 29
        // (2024) and then February 1; the end is then found as in thisMonth.
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        long start = startOfDay(c).getTimeInMillis();

        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        long end = endOfDay(c).getTimeInMillis();


        return new Period(start, end);
    }

    /**
     * Inclusive range in epoch millis that test compares a field's date against.
     */
    private static class Period {
        private long start;
        private long end;
        public Period(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Changes the given calendar in place and returns that same instance, so callers can chain
     * getTimeInMillis.
     */
    public static Calendar startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Calendar endOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }


    /**
     * Rules store these ordinals and the choice box uses them as indexes, so reordering or
     * inserting constants changes the meaning of saved rules. CUSTOM, EMPTY and NOT_EMPTY have no
     * period supplier; test handles them before any supplier is called.
     */
    public enum PeriodType {
        TODAY("period.today", DateFieldFilter::today),
        YESTERDAY("period.yesterday", DateFieldFilter::yesterday),
        THIS_WEEK("period.this_week", DateFieldFilter::thisWeek),
        THIS_MONTH("period.this_month", DateFieldFilter::thisMonth),
        LAST_WEEK("period.last_week", DateFieldFilter::lastWeek),
        LAST_MONTH("period.last_month", DateFieldFilter::lastMonth),
        CUSTOM("period", null),
        EMPTY("filter.empty", null),
        NOT_EMPTY("filter.not_empty", null),
        THIS_YEAR("period.this_year", DateFieldFilter::thisYear);

        PeriodType(String titleId, Supplier<Period> periodFunction) {
            this.titleId = titleId;
            this.periodFunction = periodFunction;
        }
        public final String titleId;
        Supplier<Period> periodFunction;
    }

    public static class DateFieldFilterRule implements IFilterRules {
        /**
         * Gson writes the fields under the short keys t, s and e.
         */
        @SerializedName(value = "t") private int type;
        @SerializedName(value = "s") private long start;
        @SerializedName(value = "e") private long end;

        @Override
        public boolean test(EntryField field) {
            // Emptiness types are checked first because they need no date range.
            if(type == PeriodType.EMPTY.ordinal()) {
                return field.isEmptyValue();
            } else
            if(type == PeriodType.NOT_EMPTY.ordinal()) {
                return !field.isEmptyValue();
            }

            // Relative types call their supplier on each test, so the same rule matches different
            // dates as time passes.
            Period period = type == PeriodType.CUSTOM.ordinal() ? new Period(start, end) : PeriodType.values()[type].periodFunction.get();
            // The field's template controller must be a DateBaseFieldController; a field with no
            // date never matches.
            Date date = ((DateBaseFieldController)(field.getTemplate().getController())).getDateValue(field);
            if (date != null) {
                long time = date.getTime();
                // Both bounds are inclusive.
                return time >= period.start && time <= period.end;
            }
        return false;
        }

        public int getType() {
            return type;
        }

        public DateFieldFilterRule setType(int type) {
            this.type = type;
            return this;
        }

        @Override
        public String description(FieldTemplate field) {
            // An ordinal outside PeriodType, e.g. from a stored rule, is shown as "unknown" rather
            // than failing.
            final PeriodType ptype = type >= 0 && type < PeriodType.values().length ? PeriodType.values()[type] : null;
            if(ptype == null) {
                return "unknown";
            }
            // A custom period shows both bounds in the default locale's date format; any other
            // type shows its localized title.
            return type == PeriodType.CUSTOM.ordinal() ? DateFormat.getDateInstance().format(new Date(start)) + " - " + DateFormat.getDateInstance().format(new Date(end)) : CommonStrings.getString(ptype.titleId);
        }
    }
}
