/*
 * Lets the user pick one icon from one or more icon packs, each pack shown as an undeletable tab
 * holding a grid of images. While the dialog is built, each pack's image list is read from its
 * files.index resource and turned into IconImage items carrying a "pack:file" code. Clicking a
 * non-empty cell sets that code as the dialog result and closes the dialog. Cancel yields null,
 * and the optional Clear button yields "default".
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.controlsfx.control.GridView;
import org.controlsfx.control.cell.ImageGridCell;

public class SelectIconDialog extends Dialog<String> {

    /**
     * Any of these names passed in packs becomes a folder under /images/libs_icons/ that must hold
     * files.index, plus a string key icons.pack.<name> for the tab title.
     */
    public static final String[] FIELD_ICONS =  new String[]{"field_general_flat", "field_material",  "field_account_flat", "field_business_flat",
                                                                "field_comm_flat", "field_edu_flat", "field_mult_flat", "field_net_flat", "field_files", "icon_1"};
    public static final String[] LIB_ICONS =  new String[]{"flat", "old", "circle"};

    private final TabPane tabPane;
    /**
     * Width and height of every grid cell; createIconsGrid reads it, so it is set before the tab
     * loop runs.
     */
    private int iconSize;

    public SelectIconDialog(String[] packs, int iconSize) {
        setTitle(CommonStrings.getString("select_icon.title"));
        this.iconSize = iconSize;
        tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        for (String pack : packs) {
            tabPane.getTabs().add(new Tab(CommonStrings.getString("icons.pack." + pack), createIconsGrid(pack)));
        }

        getDialogPane().setContent(tabPane);
        getDialogPane().setPrefWidth(700.0);
        getDialogPane().setPrefHeight(600.0);
        setResizable(true);

        // The converter maps every button to null, so a non-null result only comes from a cell
        // click calling setResult directly.
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL);
        setResultConverter(btn -> null);
    }

    /**
     * clearIcon adds a Clear button that gives "default". This dialog offers pack icons only, so
     * iconsFromFile has no browse button to add.
     */
    public SelectIconDialog(String[] packs, int iconSize, boolean iconsFromFile, boolean clearIcon) {
        this(packs, iconSize);
        if (clearIcon) {
            ButtonType clearButton = new ButtonType(CommonStrings.getString("clear"), ButtonBar.ButtonData.LEFT);
            // Index 0 puts Clear first in the button list, and LEFT data places it on the left of
            // the bar; the new converter replaces the one that returned null for every button.
            getDialogPane().getButtonTypes().add(0, clearButton);
            setResultConverter(btn -> btn == clearButton ? "default" : null);
        }
    }

    /**
     * Each name f from the index becomes an image at /images/libs_icons/<pack>/<f> with code
     * "<pack>:<f>", so pack "flat" and file "star.png" give the code "flat:star.png".
     */
    private GridView<Image> createIconsGrid(final String pack) {
        final GridView<Image> gridView = new GridView<>(FXCollections.observableArrayList(
                listFilesByPack(pack)
                        .stream()
                        .map(f -> new IconImage("/images/libs_icons/" + pack + "/" + f, pack + ":" + f))
                        .collect(Collectors.toList())));
        gridView.setCellFactory(view -> new IconGridCell());
        gridView.setCellHeight(iconSize);
        gridView.setCellWidth(iconSize);
        return gridView;
    }

    private List<String> listFilesByPack(String pack) {
        // files.index lists the pack's image file names, one per line. A read error comes out
        // unchecked, so the dialog cannot be built without the index.
        InputStream in = getClass().getResourceAsStream("/images/libs_icons/" + pack + "/files.index");
        try {
            return IOUtils.readLines(in, Charsets.UTF_8);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private class IconGridCell extends ImageGridCell  {
        @Override
        protected void updateItem(Image item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {

                setOnMouseClicked(event -> {
                    // The cast holds because createIconsGrid fills every grid with IconImage only;
                    // the result is set before close so the dialog ends with this code instead of
                    // treating the close as a cancel.
                    SelectIconDialog.this.setResult(((IconImage) item).code);
                    SelectIconDialog.this.close();
                });
            }
        }
    }

    private static class IconImage extends Image {

        /**
         * The "pack:file" string handed back as the dialog result.
         */
        private String code;

        public IconImage(String url, String code) {
            super(url);
            this.code = code;
        }
    }

}
