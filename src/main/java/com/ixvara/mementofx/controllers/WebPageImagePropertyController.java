/*
 * Lets the user pick, upload, preview and clear one image whose URL lives in a shared string
 * property. init binds the visibility: the error label shows only with text, the progress bar
 * shows and the upload button is disabled while the upload service runs, and the preview pane
 * shows only while the image property is non-empty. A chosen JPEG or PNG is optionally resized and
 * then uploaded. Success stores the returned value in the property and redraws the preview.
 * Failure clears the property and shows the error. Delete just clears the property.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.UploadUserFileService;
import com.ixvara.mementofx.utils.ImageUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;

public class WebPageImagePropertyController {
    /**
     * One service per controller. restart cancels any upload still running before starting the new
     * one.
     */
    private final UploadUserFileService uploadBackgroundFileService = new UploadUserFileService();

    public Button backgroundImageUploadButton;
    public Label backgroundImageLabel;
    public ProgressBar backgroundImageUploading;
    public StackPane backgroundImagePane;
    public ImageView backgroundImageView;
    public Button backgroundImageDeleteButton;
    public Label label;
    private SimpleStringProperty image;
    /**
     * A size of zero or less means the file is not resized and the preview is capped at 200.
     */
    private int size;

    public void init(String label, SimpleStringProperty image, int size) {
        this.image = image;
        this.size = size;
        this.label.setText(label);
        this.backgroundImageUploadButton.setOnAction(this::uploadImage);
        this.backgroundImageDeleteButton.setOnAction(this::deleteImage);

        this.backgroundImageLabel.visibleProperty().bind(this.backgroundImageLabel.textProperty().isNotEmpty());
        // Binding managed to visible makes hidden controls take no layout space.
        this.backgroundImageLabel.managedProperty().bind(this.backgroundImageLabel.visibleProperty());

        this.backgroundImageUploading.managedProperty().bind(this.backgroundImageUploading.visibleProperty());
        this.backgroundImageUploading.visibleProperty().bind(this.uploadBackgroundFileService.runningProperty());
        this.backgroundImageUploadButton.disableProperty().bind(this.uploadBackgroundFileService.runningProperty());

        this.uploadBackgroundFileService.setOnSucceeded(workerStateEvent -> {
            image.set(this.uploadBackgroundFileService.getValue());
            showBackgroundBodyImage();
        });

        this.uploadBackgroundFileService.setOnFailed(workerStateEvent -> {
            image.set(null);
            this.backgroundImageLabel.textProperty().set(String.format(CommonStrings.getString("file.upload.error"), this.uploadBackgroundFileService.getException().getMessage()));
        });

        // A null image counts as empty here, so deleteImage's null hides the preview.
        this.backgroundImagePane.visibleProperty().bind(image.isNotEmpty());
        this.backgroundImagePane.managedProperty().bind(this.backgroundImagePane.visibleProperty());
        // Draws any image already present when the controller opens.
        showBackgroundBodyImage();
    }

    private void deleteImage(ActionEvent actionEvent) {
        this.image.set(null);
    }

    private void uploadImage(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg", "*.jpeg", "*.png")
        );
        File file = fileChooser.showOpenDialog(this.backgroundImagePane.getScene().getWindow());
        // The chooser returns null when cancelled, and then nothing happens.
        if (file != null) {
            uploadImage(file);
        }
    }

    private void uploadImage(File file) {
        try {
            if (this.size > 0) {
                // Only for a positive size is the file passed through ImageUtils.resizeIfNeeded
                // with that size and "png". The result replaces the chosen file.
                file = ImageUtils.resizeIfNeeded(file, this.size, "png");
            }
            // Clears any earlier error, which also hides the label through its binding.
            this.backgroundImageLabel.textProperty().set(null);
            this.uploadBackgroundFileService.setFile(file);
            this.uploadBackgroundFileService.restart();
        } catch (Exception e) {
            // Any exception from resizing or from setting up the service is shown in the label,
            // and no upload starts.
            this.backgroundImageLabel.textProperty().set(String.format(CommonStrings.getString("file.upload.error"), e.getMessage()));
        }

    }

    private void showBackgroundBodyImage() {
        if (StringUtils.isNotEmpty(this.image.get())) {
            // Loaded without background loading, so the width and height are known right away for
            // the scale below.
            final Image img = new Image(this.image.get(), false);
            double max = this.size > 0 ? this.size : 200;
            // Shrinks to fit a square of side max and never enlarges. For example, with max 200 an
            // 800×400 image gets scale min(0.25, 0.5) = 0.25 and shows at 200×100, while a 100×50
            // image keeps scale 1.
            double scale = Math.min(1.0, Math.min(max / img.getWidth(), max / img.getHeight()));
            this.backgroundImageView.setFitWidth(img.getWidth() * scale);
            this.backgroundImageView.setFitHeight(img.getHeight() * scale);
            this.backgroundImageView.setPreserveRatio(true);
            this.backgroundImageView.setImage(img);
        }
    }
}
