/*
 * Defines a property-sheet item for editing SortOptions over a map of field templates. Its editor
 * is a row with a "..." button and a label describing the current sort. The button opens
 * SortDialog, the result is written to sortProperty, and a listener on sortProperty refreshes the
 * label; the AbstractPropertyEditor reads and writes that same property.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class SortPropertyItem extends FieldPropertyItem<SortOptions> implements IPropertyEditorCreater {

    private Map<String, FieldTemplate> fields;

    public SortPropertyItem(String name, Map<String, FieldTemplate> fields, SortOptions value, Consumer<SortOptions> saver) {
        super(name, SortOptions.class, value, saver);
        this.fields = fields;
    }

    public PropertyEditor<?> createEditor() {
        // setValue and getObservableValue both go through sortProperty, linking the sheet's value
        // to the editor row.
        return new AbstractPropertyEditor<SortOptions, SortChoiceEditor>(this, new SortChoiceEditor(fields)) {
            @Override
            public void setValue(SortOptions value) {
                getEditor().sortProperty.set(value);
            }

            @Override
            protected ObservableValue<SortOptions> getObservableValue() {
                return getEditor().sortProperty;
            }
        };
    }

    /**
     * fields is passed to both the dialog and SortOptions.getDescription, so labels and choices
     * come from the same templates.
     */
    public static class SortChoiceEditor extends HBox {

        private SimpleObjectProperty<SortOptions> sortProperty = new SimpleObjectProperty<>();
        private final Map<String, FieldTemplate> fields;

        public SortChoiceEditor(Map<String, FieldTemplate> fields) {
            super(10);
            this.fields = fields;

            setAlignment(Pos.CENTER_LEFT);
            // sortProperty is still null at this point, so the label starts with the localized
            // "none" text until setValue fills it.
            Label label = new Label(getPropertyItemDescription());

            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);

            getChildren().add(button);
            getChildren().add(label);

            // Any change, from setValue or the dialog, rebuilds the label text.
            sortProperty.addListener((observable, oldValue, newValue) -> {
                 label.setText(getPropertyItemDescription());
            });
        }

        public SortOptions getSortProperty() {
            return sortProperty.get();
        }

        public SimpleObjectProperty<SortOptions> sortPropertyProperty() {
            return sortProperty;
        }

        private String getPropertyItemDescription() {
            // A null sort is shown as the localized "none" string instead of a description.
            return sortProperty.get() == null ? CommonStrings.getString("none") : sortProperty.get().getDescription(fields);
        }

        protected void edit() {
            // The dialog starts from the current options, or from a new SortOptions when none are
            // set; a cancelled dialog leaves sortProperty unchanged.
            SortDialog sortDialog = new SortDialog(fields, sortProperty.get() != null ? sortProperty.get() : new SortOptions());
            sortDialog.showAndWait().ifPresent(sort -> {
                sortProperty.set(sort);
            });
        }
    }
}
