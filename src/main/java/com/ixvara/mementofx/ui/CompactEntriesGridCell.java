/*
 * ControlsFX grid cell that renders an entry as a vertical box: a square thumbnail above a label
 * holding one chosen field's value. Each update rebuilds the node and installs a double-click
 * handler that passes the shown entry to the supplied listener. Empty cells clear both the graphic
 * and the handler, so a recycled cell cannot report an entry it no longer shows.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.GridCell;

public class CompactEntriesGridCell extends GridCell<Entry> {
    /**
     * Shared by all cells: a gray placeholder for a missing URI or a failed load, with results
     * cached in memory and on disk.
     */
    public static DisplayImageOptions thumbsDisplayOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(new Image("/images/controls/image_place_holder_gray.png"))
        .showImageOnFail(new Image("/images/controls/image_place_holder_gray.png"))
        .cacheOnDisk(true)
        .cacheInMemory(true)
        .build();

    /**
     * Side of the square thumbnail in pixels; also the basis for the requested thumbnail size.
     */
    private final int width;
    private final ListWidgetBuilder.ListWidgetOptions options;
    private final Consumer<Entry> clickListener;

    public CompactEntriesGridCell(int width, ListWidgetBuilder.ListWidgetOptions options, Consumer<Entry> clickListener) {
        this.width = width;
        this.options = options;
        this.clickListener = clickListener;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setGraphic(null);
            setOnMouseClicked(null);
        } else {
            setGraphic(createNodeFromEntry(item));
            // Only a click count of exactly 2 reports the entry; the third press of a triple click
            // has count 3 and is ignored.
            setOnMouseClicked(e -> {
                if (e.getClickCount() == 2) {
                    clickListener.accept(item);
                }
            });
        }
    }

    private Node createNodeFromEntry(Entry item) {
        VBox vBox = new VBox(5);
        vBox.setAlignment(Pos.CENTER);

        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(width);
        imageView.setFitHeight(width);

        EntryField iconField = item.getIconField();
        // Only an icon field handled by an ImageFieldController yields a URI. It asks for a
        // thumbnail at twice the cell width, e.g. width 64 requests 128, while the target image
        // size stays width by width. Any other case passes null and the placeholder shows.
        ImageLoader.getInstance().displayImage(iconField != null && iconField.getController() instanceof ImageFieldController?
                ((ImageFieldController) iconField.getController()).getListThumbURI(iconField, width*2) : null,
                imageView, new ImageSize(width, width), thumbsDisplayOptions);
        vBox.getChildren().add(imageView);

        // The label shows the entry's value for options.startRowField, and the primary font is
        // applied only when configured.
        Label startRowLabel = new Label(item.obtainFieldValue(options.startRowField));
        if (options.primaryFont != null) {
            options.primaryFont.apply(startRowLabel);
        }
        vBox.getChildren().add(startRowLabel);
        return vBox;
    }

}
