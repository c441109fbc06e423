package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.function.BiConsumer;

import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;

public class TableUtils {

    /**
     * Commit handler of an entries-table cell: writes the edited value into the row entry's field
     * with setter, then saves and pushes the entry.
     */
    public static <T> EventHandler<TableColumn.CellEditEvent<Entry, T>> createOnEditHandler(LocalLibrary library, FieldTemplate field,
                                                                                          BiConsumer<T, EntryField> setter) {
        return event -> {
            Entry entry = event.getRowValue();
            EntryField entryField = entry.getField(field.getUuid());
            if (entryField == null || !library.getUuid().equals(entry.getLibUUID()))
                return;
            setter.accept(event.getNewValue(), entryField);
            entry.persistAndPush();
        };
    }
}
