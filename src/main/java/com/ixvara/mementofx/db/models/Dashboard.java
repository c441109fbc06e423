/*
 * Describes a dashboard as a title, a column count and an ordered list of items, each pointing to
 * a widget of some library by the two UUIDs. set() changes the title and columns in place. The
 * item list is changed directly through getItems().
 */
package com.ixvara.mementofx.db.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A named grid of widgets from several libraries.
 */
public class Dashboard {
    private String title;
    /**
     * Two columns until set() replaces the value.
     */
    private int columns = 2;
    private final List<DashboardItem> items = new ArrayList<>();

    public static class DashboardItem {
        private final String libUUID;
        private final String widgetUUID;

        public DashboardItem(String libUUID, String widgetUUID) {
            this.libUUID = libUUID;
            this.widgetUUID = widgetUUID;
        }

        public String getLibUUID() {
            return libUUID;
        }

        public String getWidgetUUID() {
            return widgetUUID;
        }
    }

    /**
     * Returns this so the call can be chained, and columns is stored exactly as given.
     */
    public Dashboard set(String title, int columns) {
        this.title = title;
        this.columns = columns;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Returns the live list, so callers add, remove and reorder items through it.
     */
    public List<DashboardItem> getItems() {
        return items;
    }

    /**
     * Matches on the widget UUID only; the item's library UUID is not compared.
     */
    public boolean isContains(Widget widget) {
        return items.stream().anyMatch(i -> i.getWidgetUUID().equals(widget.getUuid()));
    }
}
