/*
 * Runs as a JavaFX Service, so each start runs a new Task that loads, off the FX thread, every
 * widget placed on a dashboard together with the data its builder prepares. Results follow
 * dashboard.getItems() one to one. A missing widget or library gives a null element rather than
 * being dropped, which keeps the positions aligned and means consumers must skip nulls. Widgets
 * from libraries the user does not own are marked read-only.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadDashboardWidgetsService extends Service<List<LoadDashboardWidgetsService.DashboardWidgetItem>> {
    private final Dashboard dashboard;

    public LoadDashboardWidgetsService(Dashboard dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    protected Task<List<DashboardWidgetItem>> createTask() {
        return new Task<List<DashboardWidgetItem>>() {
            @Override
            protected List<DashboardWidgetItem> call() throws Exception {
                return dashboard.getItems().stream().map(i -> {
                    // Widgets are stored per library, so both the library UUID and the widget UUID
                    // are needed for the lookup.
                    Widget w = Database.DB.widgets(i.getLibUUID()).get(i.getWidgetUUID());
                    LocalLibrary lib = Database.DB.libraries().get(i.getLibUUID());

                    if (w == null || lib == null) {
                        return null;
                    }

                    return new DashboardWidgetItem(w, w.getType().builder().createData(w, lib), !lib.isOwner(), i);
                }).collect(Collectors.toList());
            }
        };
    }

    /**
     * Keeps the dashboard placement next to the loaded widget, so a result can be tied back to its
     * slot.
     */
    public static class DashboardWidgetItem extends LoadLibraryWidgetsService.WidgetItem {
        private final Dashboard.DashboardItem dashboardItem;

        public DashboardWidgetItem(Widget widget, Object data, boolean readonly, Dashboard.DashboardItem dashboardItem) {
            super(widget, data, readonly);
            this.dashboardItem = dashboardItem;
        }

        public Dashboard.DashboardItem getDashboardItem() {
            return dashboardItem;
        }
    }
}
