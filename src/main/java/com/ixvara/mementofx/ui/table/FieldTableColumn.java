package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.control.TableColumn;

/**
 * Entries table column of one field, titled with the field title.
 */
public class FieldTableColumn<T> extends TableColumn<Entry, T> {
    private final FieldTemplate template;

    public FieldTableColumn(FieldTemplate template) {
        super(template.getTitle());
        this.template = template;
    }

    public FieldTemplate getTemplate() {
        return template;
    }
}
