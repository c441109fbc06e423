package com.ixvara.mementofx.fields.properties;

import org.controlsfx.property.editor.PropertyEditor;

/**
 * A property item that builds its own editor (see FieldsPropertyEditorFactory).
 */
public interface IPropertyEditorCreater {
    PropertyEditor<?> createEditor();
}
