/*
 * Builds one grid tile for a library entry from an FXML layout, with this object set as the FXML
 * controller so that loading fills the annotated fields. The constructor then sets the title, an
 * optional favorite star, the hint and the thumbnail. Last, it adds per-entry script action
 * buttons through the inherited helper. getRoot returns the loaded container for the caller to
 * place.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EntriesGridCellView extends EntriesCellBase {
    @FXML
    VBox gridCell;

    @FXML
    Label title;

    @FXML
    Label hint;

    @FXML
    ImageView thumb;

    @FXML
    HBox actionsLayout;

    /**
     * Shared by all tiles: an empty thumbnail URI and a failed load both show the same
     * placeholder, and loaded images are cached in memory and on disk.
     */
    public static DisplayImageOptions thumbsDisplayOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(new Image("/images/controls/empty-image.png"))
            .showImageOnFail(new Image("/images/controls/empty-image.png"))
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();

    public EntriesGridCellView(Entry entry, boolean favorite, EntriesListCellView.VisibleOptions visibleOptions, int size) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/library_entry_grid_cell.fxml"));
        fxmlLoader.setController(this);
        try {
            // The FXML fields stay null until load returns, so every step below depends on this
            // running first; a load failure is rethrown unchecked.
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        title.setText(entry.getTitle());
        if (favorite) {
            title.setContentDisplay(ContentDisplay.RIGHT);
            title.setGraphic(new ImageView("/images/controls/star-filled-16.png"));
        }

        // The hint hides whenever its text is empty and, through the managed binding, gives up its
        // layout space; binding before setText covers the first value too.
        hint.visibleProperty().bind(hint.textProperty().isNotEmpty());
        hint.managedProperty().bind(hint.visibleProperty());
        thumb.managedProperty().bind(thumb.visibleProperty());
        hint.setText(entry.getHint());
        if (visibleOptions.thumb) {
            // Asks the image loader to put the entry's thumbnail into the view at a target size of
            // size by size pixels.
            ImageLoader.getInstance().displayImage(entry.getThumbURI(), thumb, new ImageSize(size, size), thumbsDisplayOptions);
        } else {
            // Because managed follows visible, a hidden thumbnail takes no room in the tile.
            thumb.setVisible(false);
        }
        optionScriptActions(entry, actionsLayout);
    }

    public Node getRoot() {
        return gridCell;
    }
}
