/*
 * Shows an icon picker backed by an FXML controller and returns the chosen icon as a String code.
 * The controller reports a pick through the setResult(IconImage) callback. Codes starting with
 * "url:" are loaded and turned into inline Base64 PNG data, other codes pass through unchanged,
 * and then the dialog closes. Optional buttons let the user inline an image file the same way, or
 * return "default". The result converter yields null for Cancel and otherwise the stored result.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.SelectIconDialogController;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

public class SelectIconDialog extends DialogFXMLBase<String, SelectIconDialogController> {
    private static final Logger log = Logger.getLogger(SelectIconDialog.class.getName());

    public static final String[] FIELD_ICONS = {
            "field_general_flat",
            "field_material",
            "field_account_flat",
            "field_business_flat",
            "field_comm_flat",
            "field_edu_flat",
            "field_mult_flat",
            "field_net_flat",
            "field_files",
            "icon_1" };

    public static final String[] LIB_ICONS = {"flat", "old", "circle"};

    /**
     * Marks a code that names an image location to load and inline, rather than a code to return
     * as it is.
     */
    public static final String URL_IMAGE_PREFIX = "url:";

    public SelectIconDialog(String[] packs, int iconSize) {
        // Defaults: the file browse button is shown and the clear button is not.
        this(packs, iconSize, true, false);
    }

    public SelectIconDialog(String[] packs, int iconSize, boolean iconsFromFile, boolean clearIcon) {
        super("/views/select_icon_dialog.fxml");
        setTitle(CommonStrings.getString("select_icon.title"));
        // The controller gets this dialog's private setResult as its selection callback, so picks
        // made in the view end up in the result and close the dialog.
        getController().init(packs, iconSize, this::setResult);
        setResizable(true);

        if (iconsFromFile) {
            ButtonType browseButton = new ButtonType(CommonStrings.getString("select_icon.custom.button"), ButtonBar.ButtonData.LEFT);
            getDialogPane().getButtonTypes().add(browseButton);
            Node browseButtonNode = getDialogPane().lookupButton(browseButton);
            // openBrowseFiles always consumes the event, so this button never closes the dialog by
            // itself; it closes only when a file is inlined.
            browseButtonNode.addEventFilter(ActionEvent.ACTION, event -> openBrowseFiles(event));
        }

        if (clearIcon) {
            ButtonType clearButton = new ButtonType(CommonStrings.getString("clear"), ButtonBar.ButtonData.LEFT);
            getDialogPane().getButtonTypes().add(clearButton);
            Node clearButtonNode = getDialogPane().lookupButton(clearButton);
            // The event is not consumed; the result is set to "default" first, so close() keeps
            // that value.
            clearButtonNode.addEventFilter(ActionEvent.ACTION, actionEvent -> {
                setResult("default");
                close();
            });
        }

        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);


        // Cancel gives null. Any other button returns whatever result was stored before, which
        // stays null if nothing was picked.
        setResultConverter(param -> {
          return param.getButtonData().isCancelButton() ? null : getResult();
        });
    }

    private void setResult(SelectIconDialogController.IconImage iconImage) {
        // A pick is ignored while its image is still loading in the background with progress below
        // 1.0; nothing is set and the dialog stays open.
        if (iconImage.isBackgroundLoading() && iconImage.getProgress() != 1.0) return;
        log.log(Level.INFO, "Selected icon with code " + iconImage.getCode());

        String code = null;

        // For example "url:file:/tmp/a.png" drops the 4-character prefix, and "file:/tmp/a.png" is
        // loaded and inlined.
        if (iconImage.getCode().startsWith(URL_IMAGE_PREFIX)) {
            try {
                code = inlineImageFromURL(iconImage.getCode().substring(URL_IMAGE_PREFIX.length()));
            } catch (IOException e) {
                // On failure code stays null, so no result is set and the dialog stays open.
                log.log(Level.WARNING, "Can't encode image from url " + iconImage.getCode());
            }
        } else {
            code = iconImage.getCode();
        }

        if (code != null) {
            setResult(code);
            close();
        }
    }


    private void openBrowseFiles(ActionEvent eventFilter) {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.gif")
        );

        File file = fileChooser.showOpenDialog(this.getDialogPane().getScene().getWindow());
        if (file != null) {
            try {
                // The file is turned into a URI string so it goes through the same loader as
                // "url:" codes; a file that fails to load gives null and leaves the dialog open.
                String code = inlineImageFromURL(file.toURI().toString());
                if (code != null) {
                    setResult(code);
                    close();
                }
            } catch (IOException e) {
                // Write errors are rethrown unchecked because an event filter cannot throw
                // IOException.
                throw new RuntimeException(e);
            }
        }

        eventFilter.consume();
    }

    // Loads the image scaled to 128x128 and returns it as an "inline:" Base64 PNG, or null if it can't be loaded
    private static String inlineImageFromURL(String url) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // With backgroundLoading false the load is synchronous, so isError is final when checked.
        // preserveRatio is false, so a 300x150 image is stretched to 128x128.
        Image img = new Image(url, 128, 128, false, false);
        if (!img.isError()) {
            ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", bao);
            return "inline:" + Base64.getEncoder().encodeToString(bao.toByteArray());
        }
        return null;
    }
}
