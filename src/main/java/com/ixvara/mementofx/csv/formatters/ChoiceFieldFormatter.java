/*
 * Builds the option controls and defaults for exporting a choice field; the only editable option
 * is the divider between the values of a multi-choice field.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class ChoiceFieldFormatter implements IFieldFormatter<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {

    private boolean multi;

    public ChoiceFieldFormatter(boolean multi) {
        this.multi = multi;
    }

    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<ChoiceFieldFormatterOptions> options) {
        HBox hbox = new HBox(10);
        hbox.setAlignment(Pos.CENTER_LEFT);

        // A single-choice field gets an empty row, since one value needs no divider.
        if(multi) {
            TextField textField = new TextField(options.get().divider);
            textField.setPrefWidth(50);
            hbox.getChildren().addAll(new Label(CommonStrings.getString("parser.choice_delimiter")), textField);
            textField.textProperty().addListener((observable, oldValue, newValue) -> {
                // Each edit replaces the options object with a new one holding the typed divider
                // and the unchanged createNewValues flag, which this node never edits.
                options.set(new ChoiceFieldFormatterOptions(newValue, options.get().createNewValues));
            });
        }

        return hbox;
    }

    @Override
    public ChoiceFieldFormatterOptions getDefaultFormatterOptions() {
        // Defaults are a comma divider, with createNewValues set to true.
        return new ChoiceFieldFormatterOptions(",", true);
    }

    public static class ChoiceFieldFormatterOptions implements IFieldFormatterOptions {
        public String divider;
        public boolean createNewValues;

        public ChoiceFieldFormatterOptions(String divider, boolean createNewValues) {
            this.divider = divider;
            this.createNewValues = createNewValues;
        }
    }
}
