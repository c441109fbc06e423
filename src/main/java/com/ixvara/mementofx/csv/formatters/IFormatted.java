package com.ixvara.mementofx.csv.formatters;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

/**
 * Types without a formatter have no options, and both defaults return null in that case.
 */
public interface IFormatted<T extends IFieldFormatter.IFieldFormatterOptions> {
    default Node createParserOptionsNode(SimpleObjectProperty<T> options) {
        IFieldFormatter<T> formatter = getFieldFormatter();
        return formatter != null ? formatter.createFormatterOptionsNode(options) : null;
    }

    /**
     * The options node for a CSV dialog; the dialog is not needed by the formatters of this version.
     */
    default Node createParserOptionsNode(SimpleObjectProperty<T> options, Object dialogController) {
        return createParserOptionsNode(options);
    }

    default T getDefaultParserOptions() {
        IFieldFormatter<T> formatter = getFieldFormatter();
        return formatter != null ? formatter.getDefaultFormatterOptions() : null;
    }

    /**
     * Returns a raw type, so the formatter's options type is not checked against T.
     */
    default IFieldFormatter getFieldFormatter() {
        return null;
    }
}
