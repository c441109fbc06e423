/*
 * Date picker that also keeps a time of day: the inherited value holds only the date, while
 * dateTimeValue holds the full date and time. Listeners copy each change across to the other
 * property, the converter shows and parses both parts in the editor, and losing editor focus
 * commits typed text. The copying stops after one round because setting a property to an equal
 * value fires no change.
 */
package com.ixvara.mementofx.ui.controls;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.FormatStyle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;
import javafx.util.converter.LocalDateTimeStringConverter;

public class DateTimePicker extends DatePicker {

    private SimpleObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>();

    /**
     * Built with the picker's chronology and, because the locale is null, the default locale.
     */
    private StringConverter<LocalDateTime> dateTimeConverter = new LocalDateTimeStringConverter(FormatStyle.SHORT, FormatStyle.SHORT, null, getChronology());

    public DateTimePicker(LocalDateTime localDateTime) {
        super(localDateTime != null ? localDateTime.toLocalDate() : null);
        dateTimeValue.set(localDateTime);

        // handle the manual edit of the date picker's text field
        setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate object) {
                // The date argument is ignored; the text always comes from dateTimeValue so that
                // the time is shown too.
                return dateTimeConverter.toString(dateTimeValue.get());
            }

            @Override
            public LocalDate fromString(String string) {
                if (string == null) {
                    dateTimeValue.set(null);
                    return null;
                } else {
                    // Parsing sets the full date and time first; the returned date then updates
                    // the picker's value, whose listener finds the same time and changes nothing.
                    dateTimeValue.set(dateTimeConverter.fromString(string));
                    return dateTimeValue.get() != null ? dateTimeValue.get().toLocalDate() : null;
                }
            }
        });

        dateTimeValue.addListener(
                (observable, oldValue, newValue) -> valueProperty().set(newValue != null ? newValue.toLocalDate() : null));

        valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                dateTimeValue.set(null);
            } else {
                if (dateTimeValue.get() == null){
                    // Picking a date when no time is stored uses the current time; otherwise a
                    // stored 10:30 stays 10:30 on the new day.
                    dateTimeValue.set(LocalDateTime.of(newValue, LocalTime.now()));
                } else{
                    dateTimeValue.set(LocalDateTime.of(newValue, dateTimeValue.get().toLocalTime()));
                }

            }
        });

        getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue){
                // Text that was typed and left without pressing Enter is committed through the
                // converter's fromString, as if Enter had been pressed.
                simulateEnterPressed();
            }
        });
    }

    private void simulateEnterPressed() {
        getEditor().fireEvent(new KeyEvent(getEditor(), getEditor(), KeyEvent.KEY_PRESSED, null, null, KeyCode.ENTER, false, false, false, false));
    }

    public LocalDateTime getDateTimeValue() {
        return dateTimeValue.get();
    }

    /**
     * The editor text is set too, as the picker's value does not change when only the time does.
     */
    public void setDateTimeValue(LocalDateTime localDateTime) {
        dateTimeValue.set(localDateTime);
        getEditor().setText(dateTimeConverter.toString(localDateTime));
    }
}
