/*
 * Fills one recent-library row from a library: a 32 px icon, the title as a link that asks the
 * main controller to show that library, and the time it was last opened.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import java.text.DateFormat;
import java.util.Date;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

/**
 * A recently opened library on the welcome page: icon, title link that opens it, and when it was
 * last opened.
 */
public class RecentLibraryItemController {
    public ImageView icon;
    public Hyperlink title;
    public Label accessTime;

    public void init(LocalLibrary library, MainController mainController) {
        icon.setImage(LibraryIconLoader.GET.loadLibraryIcon(library, 32));
        title.setText(library.getTitle());
        title.setOnAction(event -> mainController.showLibrary(library.getUuid()));
        // A library with no recorded time gets an empty label; a stored time is taken as epoch
        // milliseconds and shown as a medium date and short time in the default locale.
        Long time = Database.DB.librariesAccessTime().get(library.getUuid());
        accessTime.setText(time != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time)) : "");
    }
}
