/*
 * Provides the CSV option editor and defaults for choice fields. For multi-choice fields it builds
 * a row with a label and a text field showing the current divider. A single-choice formatter has
 * no options and returns null. Defaults are a comma divider with createNewValues set to true.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;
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
    public Node createFormatterOptionsNode(SimpleObjectProperty<ChoiceFieldFormatterOptions> options, CSVDialogControllerBase ctr) {
        HBox hbox = new HBox(10);
        hbox.setAlignment(Pos.CENTER_LEFT);

        if (multi) {
            TextField textField = new TextField(options.get().divider);
            textField.setPrefWidth(50);
            hbox.getChildren().addAll(
                new Label(CommonStrings.getString("parser.choice_delimiter")),
                textField
            );

            // Every edit replaces the whole options object instead of mutating it, carrying
            // createNewValues over, so listeners on the property see each change.
            textField.textProperty().addListener((observable, oldValue, newValue) -> options.setValue(new ChoiceFieldFormatterOptions(newValue, options.getValue().createNewValues)));
            return hbox;
        }
        return null;
    }

    @Override
    public ChoiceFieldFormatterOptions getDefaultFormatterOptions() {
        return new ChoiceFieldFormatterOptions(",", true);
    }

    public static class ChoiceFieldFormatterOptions implements IFieldFormatter.IFieldFormatterOptions {
        public String divider;
        public boolean createNewValues;

        public ChoiceFieldFormatterOptions(String divider, boolean createNewValues) {
            this.divider = divider;
            this.createNewValues = createNewValues;
        }
    }
}
