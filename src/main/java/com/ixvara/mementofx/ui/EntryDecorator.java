/*
 * Immutable record of how an entry's fields are laid out and titled; defaultDecorator gives the
 * "pages" layout, the default title position, one column and displayEmpty false.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.fields.FieldControllerBase;

public record EntryDecorator(String pagesLayoutType,
                             FieldControllerBase.FieldTitlePosition titlePosition,
                             int columns, boolean displayEmpty) {

    public static EntryDecorator defaultDecorator() {
        return new EntryDecorator("pages",
                FieldControllerBase.FieldTitlePosition.DEFAULT,
                1,
                false);
    }
}
