/*
 * Holds a mutable widget record whose fields are all filled in through setters after construction.
 * persist() writes it into the widget map of its own library, keyed by uuid, and commits.
 * Dashboards refer to a widget by its uuid, and compareTo looks only at the order field.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.widgets.WidgetType;

import java.io.Serializable;

/**
 * A library widget (list, shortcuts) shown on the library's widgets panel and on dashboards.
 * Options and filter are JSON kept by the widget type's builder. Widgets sort by order.
 */
public class Widget implements Comparable<Widget>, Serializable {
    private static final long serialVersionUID = 1L;

    private String uuid;
    private String libraryUUID;
    private WidgetType type;
    private String title;
    private String icon;
    /**
     * -1 is the "no colour" marker, so a new widget has no background.
     */
    private int color = -1;
    /**
     * By default the widget shows its name.
     */
    private boolean displayName = true;
    private int order;
    private String options;
    private String filter;

    /**
     * The target map is chosen by libraryUUID, so libraryUUID and uuid must be set before calling
     * persist().
     */
    public void persist() {
        Database.DB.widgets(libraryUUID).put(uuid, this);
        Database.DB.commit();
    }

    @Override
    public int compareTo(Widget o) {
        // Integer.compare avoids the overflow a subtraction could hit; widgets with equal order
        // compare as 0, which leaves their relative position to the sort.
        return Integer.compare(order, o.order);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLibraryUUID() {
        return libraryUUID;
    }

    public void setLibraryUUID(String libraryUUID) {
        this.libraryUUID = libraryUUID;
    }

    public WidgetType getType() {
        return type;
    }

    public void setType(WidgetType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The background as an ARGB int; -1 means none.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDisplayName() {
        return displayName;
    }

    public void setDisplayName(boolean displayName) {
        this.displayName = displayName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
