/*
 * Names the ways a library's entries can be shown and maps each to an icon literal; LIST and any
 * unmatched value use the list icon.
 */
package com.ixvara.mementofx.controllers.library;

public enum EntriesViewType {
    LIST, TABLE, MAP, CALENDAR, CARDS;
    public String getIcon() {
        if (this == MAP) {
            return "fth-map";
        }
        if (this == TABLE) {
            return "bi-table";
        }
        if (this == CALENDAR) {
            return "fth-calendar";
        }
        if (this == CARDS) {
            return "fth-grid";
        }
        return "fth-list";
    }
}
