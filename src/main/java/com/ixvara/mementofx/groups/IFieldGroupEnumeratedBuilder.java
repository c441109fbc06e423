package com.ixvara.mementofx.groups;

import java.util.List;

import javafx.util.StringConverter;

/**
 * A group builder offering a fixed list of grouping types (e.g. by day, month, year).
 */
public interface IFieldGroupEnumeratedBuilder {
    List<String> getGroupTypes();

    StringConverter<String> createGroupTypesStringConverter();
}
