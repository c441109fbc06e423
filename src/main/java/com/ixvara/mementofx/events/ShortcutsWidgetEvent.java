/*
 * Carries the shortcut item that was used and the UUID of its library; both are final, set in the
 * constructor, and read through getters only.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;

/**
 * A shortcut of a shortcuts widget was used for the library.
 */
public class ShortcutsWidgetEvent {
    private final ShortcutsWidgetBuilder.ShortcutsWidgetItem item;
    private final String libUUID;

    public ShortcutsWidgetEvent(ShortcutsWidgetBuilder.ShortcutsWidgetItem item, String libUUID) {
        this.item = item;
        this.libUUID = libUUID;
    }

    public ShortcutsWidgetBuilder.ShortcutsWidgetItem getItem() {
        return item;
    }

    public String getLibUUID() {
        return libUUID;
    }
}
