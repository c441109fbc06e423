/*
 * Contract for a field type's export options: a JavaFX node that edits a property holding the
 * options, plus default options.
 */
package com.ixvara.mementofx.csv.formatters;

import java.io.Serializable;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

public interface IFieldFormatter<T extends IFieldFormatter.IFieldFormatterOptions> {
    Node createFormatterOptionsNode(SimpleObjectProperty<T> options);
    T getDefaultFormatterOptions();

    interface IFieldFormatterOptions extends Serializable {
    }
}
