/*
 * Builds the option controls and default for exporting a date field: a choice box of fixed date
 * patterns, whose selection becomes the format in the options.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class DateFieldFormatter implements IFieldFormatter<DateFieldFormatter.DateFieldFormatterOptions> {

    /**
     * Patterns offered in the choice box; each formatter instance has its own list.
     */
    private ObservableList<String> dateFormats = FXCollections.observableArrayList("dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd.MM.yyyy", "MM.dd.yyyy", "yyyyMMdd");


    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<DateFieldFormatterOptions> options) {
        ChoiceBox<String> dateFormatsChoice = new ChoiceBox<>(dateFormats);
        // Preselects the pattern the options already hold, so the box opens showing the current
        // choice.
        dateFormatsChoice.getSelectionModel().select(options.get().format);
        dateFormatsChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing the selection sets the options to null rather than keeping the previous
            // pattern.
            options.set((newValue != null ? new DateFieldFormatterOptions(newValue) : null));
        });

        HBox hbox = new HBox(5, new Label(CommonStrings.getString("parser.date_format")), dateFormatsChoice);
        hbox.setAlignment(Pos.CENTER_LEFT);
        return hbox;
    }

    @Override
    public DateFieldFormatterOptions getDefaultFormatterOptions() {
        // The default pattern is one of the offered entries: day, month and four-digit year
        // separated by dots.
        return new DateFieldFormatterOptions("dd.MM.yyyy");
    }

    public static class DateFieldFormatterOptions implements IFieldFormatterOptions {
        public String format;

        public DateFieldFormatterOptions(String format) {
            this.format = format;
        }
    }
}
