/*
 * Defines a property-sheet item whose editor picks an icon: a row with a 24-pixel preview and a
 * "..." button that opens SelectIconDialog. The chosen icon id lives in the editor's iconProperty,
 * which the AbstractPropertyEditor both writes through setValue and reads through
 * getObservableValue. A listener on that property keeps the preview in step with the id.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class IconPropertyItem extends FieldPropertyItem<String> implements IPropertyEditorCreater {

    private final String defaultIconId;
    private final String[] iconsPacks;
    private final Pos alignment;
    private final boolean clearIcon;

    public IconPropertyItem(String[] iconsPacks, String name, String value, Consumer<String> saver, String defaultIconId, Pos alignment, boolean clearIcon) {
        super(name, String.class, value, saver);
        this.iconsPacks = iconsPacks;
        this.defaultIconId = defaultIconId;
        this.alignment = alignment;
        this.clearIcon = clearIcon;
    }

    public PropertyEditor<?> createEditor() {
        // setValue and getObservableValue both use the editor's iconProperty, so the editor and
        // the property sheet share one value.
        return new AbstractPropertyEditor<String, IconChoiceEditor>(this, new IconChoiceEditor(defaultIconId, alignment, iconsPacks, clearIcon)) {
            @Override
            public void setValue(String value) {
                getEditor().iconProperty.set(value);
            }

            @Override
            protected ObservableValue<String> getObservableValue() {
                return getEditor().iconProperty;
            }
        };
    }

    /**
     * Row layout depends on alignment: CENTER_LEFT puts the button before the preview; any other
     * value puts the preview first.
     */
    public static class IconChoiceEditor extends HBox {

        final private StringProperty iconProperty = new SimpleStringProperty();
        private final String defaultIconId;
        private final String[] iconsPacks;
        private final boolean clearIcon;

        public IconChoiceEditor(String defaultIconId, Pos alignment, String[] iconsPacks, boolean clearIcon) {
            super(10);

            this.defaultIconId = defaultIconId;
            this.iconsPacks = iconsPacks;
            this.clearIcon = clearIcon;

            setAlignment(alignment);

            // iconProperty is still null here, so the first preview shows the default icon, or
            // nothing if there is no default.
            ImageView imageview = new ImageView(getImage(iconProperty.get()));
            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);

            if (alignment == Pos.CENTER_LEFT) {
                getChildren().addAll(button, imageview);
            }
            else {
                getChildren().addAll(imageview, button);
            }

            // Any later change, from setValue or the dialog, reloads the preview.
            iconProperty.addListener((observable, oldValue, newValue) -> {
                imageview.setImage(getImage(newValue));
            });

        }

        /**
         * No image is shown only when both ids are empty; a null id falls back to the default id,
         * and an empty but non-null id is passed to the loader as is.
         */
        private Image getImage(String iconId) {
            return StringUtils.isEmpty(iconId) && StringUtils.isEmpty(defaultIconId) ? null :
                    LibraryIconLoader.GET.loadIconById(iconId != null ? iconId : defaultIconId, 24);
        }

        protected void edit() {
            // The dialog shows icons at 32 pixels; clearIcon is passed on to it.
            SelectIconDialog dialog = new SelectIconDialog(iconsPacks, 32, false, clearIcon);
            dialog.showAndWait().ifPresent(s -> {
                // The dialog's "default" choice is stored as the default icon id itself; a
                // cancelled dialog leaves the value unchanged.
                if ("default".equals(s)) {
                    iconProperty.set(defaultIconId);
                } else {
                    iconProperty.set(s);
                }
            });
        }
    }
}
