package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields (template UUIDs) a library's entries are grouped by, outermost first; none means no
 * grouping.
 */
public class GroupOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> fields = new ArrayList<>();

    public List<String> getFields() {
        return fields;
    }

    public boolean isExists(FieldTemplate template) {
        return fields.contains(template.getUuid());
    }
}
