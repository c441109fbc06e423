/*
 * Builds the option control and default for exporting a map field: a small text field that edits
 * the divider between coordinates.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class MapFieldFormatter implements IFieldFormatter<MapFieldFormatter.MapFieldFormatterOptions> {
    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<MapFieldFormatterOptions> options) {
        TextField textField = new TextField(options.get().divider);
        textField.setPrefWidth(50);
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Every keystroke replaces the options object, so listeners on the property see each
            // new divider, including an empty one.
            options.set(new MapFieldFormatterOptions(newValue));
        });

        // The label reuses the choice-delimiter text.
        HBox hbox = new HBox(10, new Label(CommonStrings.getString("parser.choice_delimiter")), textField);
        hbox.setAlignment(Pos.CENTER_LEFT);
        return hbox;
    }

    @Override
    public MapFieldFormatterOptions getDefaultFormatterOptions() {
        // The default divider is a comma.
        return new MapFieldFormatterOptions(",");
    }

    public static class MapFieldFormatterOptions implements IFieldFormatterOptions {
        public String divider;

        public MapFieldFormatterOptions(String divider) {
            this.divider = divider;
        }
    }
}
