package com.ixvara.mementofx.fields.properties;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Editors of field properties: an item that builds its own editor gets it, the others get the
 * default editor of their type.
 */
public class FieldsPropertyEditorFactory extends DefaultPropertyEditorFactory {
    @Override
    public PropertyEditor<?> call(PropertySheet.Item item) {
        return item instanceof IPropertyEditorCreater ? ((IPropertyEditorCreater) item).createEditor() : super.call(item);
    }
}
