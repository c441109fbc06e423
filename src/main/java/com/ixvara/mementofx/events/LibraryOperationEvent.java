/*
 * Status-bar message for one library, posted with MementoApp.postEvent. The static helpers build
 * and post the usual cases at once: a finished sync, a sync error, and a push with per-entry
 * errors. Readers get the text, the progress flag, an icon loaded on demand and an optional
 * console builder.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.resources.CommonStrings;

import java.util.Collection;

import javafx.scene.control.ListView;
import javafx.scene.image.Image;

/**
 * Sync status of a library for the status bar: a text, whether work is in progress, an optional
 * icon and an optional console with details.
 */
public class LibraryOperationEvent {
    private static final String SYNC_COMPLETE_ICON = "/images/toolbar/cloud-16.png";

    private final String libUUID;
    private final boolean progress;
    private final String text;
    /**
     * Set only by postSyncComplete; null means no icon.
     */
    private String iconPath;
    /**
     * Set only by postHaveSyncUpdateErrors; null means no console.
     */
    private MainController.IConsoleBuilder consoleBuilder;

    public LibraryOperationEvent(String libUUID, boolean progress, String text) {
        this.libUUID = libUUID;
        this.progress = progress;
        this.text = text;
    }

    public static void postSyncComplete(String libUUID) {
        LibraryOperationEvent event = new LibraryOperationEvent(libUUID, false, CommonStrings.getString("status_sync_complete"));
        event.iconPath = SYNC_COMPLETE_ICON;
        MementoApp.postEvent(event);
    }

    public static void postSyncError(String libUUID, String message) {
        // Error events carry the caller's message as is, with no icon and no console.
        MementoApp.postEvent(new LibraryOperationEvent(libUUID, false, message));
    }

    /**
     * The push was taken with errors for some entries; the console lists them.
     */
    public static void postHaveSyncUpdateErrors(String libUUID, Collection<?> updateErrors) {
        LibraryOperationEvent event = new LibraryOperationEvent(libUUID, false, CommonStrings.getString("status_sync_update_errors"));
        event.consoleBuilder = new MainController.IConsoleBuilder() {
            @Override
            public void customizeConsoleList(ListView listView) {
                listView.getItems().setAll(updateErrors);
            }

            @Override
            public String getConsoleTitle() {
                return CommonStrings.getString("status_sync_update_errors");
            }
        };
        MementoApp.postEvent(event);
    }

    public String getLibUUID() {
        return libUUID;
    }

    public boolean isProgress() {
        return progress;
    }

    public String getText() {
        return text;
    }

    public Image getIcon() {
        // A new Image is built from the resource path on each call, so repeated calls give
        // separate image objects.
        return iconPath != null ? new Image(iconPath) : null;
    }

    public MainController.IConsoleBuilder getConsoleBuilder() {
        return consoleBuilder;
    }
}
