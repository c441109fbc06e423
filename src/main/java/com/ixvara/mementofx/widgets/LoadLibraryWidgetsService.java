/*
 * Runs as a JavaFX Service whose Task loads every widget of one library, in the widgets' natural
 * ordering, off the FX thread. Each widget's builder prepares its data inside the task. The whole
 * list is read-only when the user is not the library's owner. WidgetItem bundles a widget with its
 * data and is also the base of the dashboard result items.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadLibraryWidgetsService extends Service<List<LoadLibraryWidgetsService.WidgetItem>> {
    private String libUUID;

    public LoadLibraryWidgetsService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<List<WidgetItem>> createTask() {
        return new Task<List<WidgetItem>>() {
            @Override
            protected List<WidgetItem> call() throws Exception {
                LocalLibrary library = Database.DB.libraries().get(libUUID);
                // The library's ownership is read once per widget. Each call to createData runs
                // inside this background task, so heavy loading stays off the UI thread.
                return Database.DB.widgets(libUUID).values().stream().sorted().map(w -> {
                    return new WidgetItem(w, w.getType().builder().createData(w, library), !library.isOwner());
                }).collect(Collectors.toList());
            }
        };
    }

    /**
     * data is whatever the widget type's createData returned, and it is passed back to createView
     * or update unchanged.
     */
    public static class WidgetItem {
        public Widget widget;
        public Object data;
        public boolean readonly;

        public WidgetItem(Widget widget, Object data, boolean readonly) {
            this.widget = widget;
            this.data = data;
            this.readonly = readonly;
        }

        public boolean isReadonly() {
            return readonly;
        }

        public Widget getWidget() {
            return widget;
        }
    }
}
