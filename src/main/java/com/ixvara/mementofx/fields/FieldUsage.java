/*
 * The roles a field can play in an entry, such as the title, hint, status, icon or embedded-object
 * parts, each carrying a localized title.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

public enum FieldUsage implements ITitledObject {
    NOT_USAGE("none"),
    USAGE_IN_TITLE("field.usage.title"),
    USAGE_IN_HINT("field.usage.desc"),
    USAGE_IN_STATUS("field.usage.status"),
    USAGE_IN_ICON("field.usage.icon"),
    HIDDEN("field.usage.hidden"),
    EMBEDDED_OBJECT_NAME("field.usage.embedded.name"),
    EMBEDDED_OBJECT_HINT("field.usage.embedded.hint"),
    EMBEDDED_OBJECT_THUMB("field.usage.embedded.thumb");


    private String title;

    private FieldUsage(String title) {
        // Each title is resolved through CommonStrings once, when the enum initialises, and is not
        // looked up again.
        this.title = title != null ? CommonStrings.getString(title) : null;
    }

    public String toString() {
        return title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getLetter() {
        // Takes the first character of the localized title; NOT_USAGE has no letter and gives "".
        return this != NOT_USAGE ?  title.substring(0, 1) : "";
    }
}
