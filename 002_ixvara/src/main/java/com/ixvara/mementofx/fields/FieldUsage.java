/*
 * Roles a field can take when an entry is shown, each labelled by a string looked up in the
 * resources.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.resources.CommonStrings;

public enum FieldUsage {
    NOT_USAGE(null),
    USAGE_IN_TITLE("field.usage.title"),
    USAGE_IN_HINT("field.usage.desc"),
    USAGE_IN_STATUS("field.usage.status"),
    USAGE_IN_ICON("field.usage.icon");

    private String title;

    FieldUsage(String s) {
        // NOT_USAGE has a null key, so its toString returns null.
        title = s != null ? CommonStrings.getString(s) : null;
    }

    @Override
    public String toString() {
        return title;
    }
}
