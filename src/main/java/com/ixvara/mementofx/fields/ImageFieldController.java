/*
 * Builds the view and edit UI for an image field whose value is a list of image URIs.
 * createCardView shows one image per node, or a Pagination when the template is horizontal and
 * there are several images. Each view node loads a double-size image from a resolved display URL,
 * prefers a disk-cached copy, and saves remote downloads into that cache once loading finishes. In
 * edit mode the same nodes get a context menu whose caption item adds or changes a label with the
 * id "image_caption_label". saveCardEdit later reads that label from each node, keyed by its
 * position, into ImageFieldAttributes.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.cache.ImageDiskCache;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.ui.controls.ImagePaginatorPane;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.controlsfx.control.PropertySheet;

public class ImageFieldController extends FilesFieldControllerBase {
    private static final Logger log = Logger.getLogger(ImageFieldController.class.getName());

    @Override
    public String getTitle() {
        return "field.type.image";
    }


    @Override
    public Node createCardView(EntryField field, Pane parent) {

        boolean isHorizontal = isHorizontal(field);
        List<URI> uris = getListURI(field);
        // A single image, or a vertical template, falls through to the base view; only two or more
        // horizontal images get one page per URI, built lazily by the page factory.
        if (isHorizontal && uris.size()>1) {
            Pagination pagination = new Pagination(uris.size());
            pagination.getStyleClass().add("image-pagination");
            pagination.setPageFactory(index -> createCardViewNode(field, uris.get(index), parent, index));
            return pagination;
        }

        return super.createCardView(field, parent);
    }

    private boolean isHorizontal(EntryField field) {
        return getImageJsonOptions(field.getTemplate()).orientation == ImageJsonOption.HORIZONTAL;
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index) {
        // The display width in pixels. The URL asks for twice this width ("600") so the
        // scaled-down image stays sharp.
        int size = 300;
        String imageURL = getDisplayImageURL(String.valueOf(size * 2), field, uri);
        // The cache file is keyed by field and URL. A remote URL with an existing cache file is
        // swapped for the local file URI, so the network is skipped.
        File cacheFile = ImageDiskCache.GET.getImageCacheFile(field, imageURL);
        if (isRemoteImage(imageURL) && cacheFile.exists()) {
            imageURL = cacheFile.toURI().toString();
        }

        VBox imagePane = new VBox();
        imagePane.setPrefWidth(size);

        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(false);

        if (isHorizontal(field)) {
            imagePane.setAlignment(Pos.CENTER);
        }

        try {
            String finalImageURL = imageURL;
            // A requested height of 0 with preserveRatio scales by width alone. The last argument
            // loads in the background, so errors arrive through exceptionProperty rather than as a
            // thrown exception.
            Image image = new Image(imageURL, size, 0, true, true, true);
            // The test uses the URL actually loaded, so an image already served from the cache
            // file is not written back to it.
            if (isRemoteImage(finalImageURL)) {
                image.progressProperty().addListener((observable, oldValue, newValue) -> {
                    // A progress of exactly 1 means the download finished, and only then is the
                    // full image written to the cache file chosen above.
                    if (newValue.doubleValue() == 1) {
                        ImageDiskCache.GET.saveImageToDiskCache(cacheFile, imageView.getImage());
                    }
                });
            }

            image.exceptionProperty().addListener((observable, oldValue, newValue) -> failLoadImage(newValue, imagePane, finalImageURL));
            imageView.setImage(image);
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Can't load image " + imageURL, e);
        }

        imagePane.getChildren().add(imageView);

        // A null size pattern yields the unscaled URL, which a double primary click opens.
        final String fullImageURL = getDisplayImageURL(null, field, uri);
        imageView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                if (event.getClickCount() == 2) {
                    showFullImage(field, fullImageURL);
                }
            }
        });

        // The caption is looked up by the image's position in the list, the same key saveCardEdit
        // writes.
        String caption = getImageCaptions((ImageFieldAttributes)field.getAttribute(), index);
        if (!CommonUtils.isEmpty(caption)) {
            imagePane.getChildren().add(createCaptionLabel(caption));
        }

        return imagePane;
    }

    private Node createCaptionLabel(String caption) {
        Label label = new Label(caption);
        // editImageCaption and saveCardEdit find the caption through this id, so renaming it
        // breaks both.
        label.setId("image_caption_label");
        label.setWrapText(true);
        label.setStyle("-fx-font-size:14;");
        label.setPrefWidth(300);
        return label;
    }

    private String getImageCaptions(ImageFieldAttributes attr, int index) {
        // With no saved attributes, or no entry for this index, there is no caption.
        return attr != null ? attr.captions.get(index) : null;
    }

    /**
     * Called from the exceptionProperty listener. It replaces everything in the pane, the
     * ImageView and any caption, with a label naming the URL and the error.
     */
    private void failLoadImage(Exception e, VBox imagePane, String imageURL) {  //failed load image
        Label label = new Label(imageURL + "\n" + e.getLocalizedMessage() + "\n");
        label.setWrapText(true);

        HBox errorMessageNode = new HBox(label);
        imagePane.getChildren().setAll(errorMessageNode);
    }

    private boolean isRemoteImage(String url) {
        return url.startsWith("http:") || url.startsWith("https:");
    }

    /**
     * A remote image opens from its cache file if that exists; otherwise it is downloaded into
     * that same file. A local URL is turned back into a file path.
     */
    private void showFullImage(EntryField field, String url) {
        System.out.println("image " + url);
        if (isRemoteImage(url)) {
            File cacheFile = ImageDiskCache.GET.getImageCacheFile(field, url);
            if (cacheFile.exists()) {
                openFile(cacheFile);
            }
            else {
                downloadFile(url, 0, cacheFile);
            }
        }
        else {
            openFile(new File(URI.create(url).getPath()));
        }
    }

    @Override
    protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index) {
        // Reuses the view node at half width. The URI is kept as user data on the node.
        Pane imagePane = (Pane)createCardViewNode(field, uri, parent, index);
        imagePane.setPrefWidth(150.0);
        imagePane.setUserData(uri);
        addContextMenu(parent, imagePane);
        return imagePane;
    }

    @Override
    protected ObservableList<Node> getChildContainerNodes(Pane childContainer) {
        // A horizontal edit container is an ImagePaginatorPane, and its page nodes rather than its
        // direct children hold the images, so setCardEditValue and saveCardEdit work on those
        // pages.
        if (childContainer instanceof ImagePaginatorPane) {
            return ((ImagePaginatorPane)childContainer).getPageNodesList();
        }

        return super.getChildContainerNodes(childContainer);
    }

    @Override
    protected ContextMenu createEditContextMenu(Pane parent, Node editNode) {
        ContextMenu contextMenu = super.createEditContextMenu(parent, editNode);

        MenuItem captionItem = new MenuItem(CommonStrings.getString("image.caption") + "...");
        captionItem.setOnAction(event -> {
            editImageCaption(editNode);
        });

        // Index 0 puts the caption item above the entries added by the base menu.
        contextMenu.getItems().add(0, captionItem);
        return contextMenu;
    }

    private void editImageCaption(Node editNode) {
        Label captionLabel = (Label)editNode.lookup("#image_caption_label");
        // The dialog starts with the current caption text, or empty if there is none yet.
        TextInputDialog dialog = new TextInputDialog(captionLabel != null ? captionLabel.getText() : "");
        dialog.setGraphic(null);
        dialog.setTitle(CommonStrings.getString("image.caption"));
        dialog.setContentText(CommonStrings.getString("image.caption"));
        dialog.setHeaderText(null);
        dialog.setResizable(true);
        dialog.getDialogPane().setPrefWidth(300);
        Optional<String> result = dialog.showAndWait();
        // A cancelled dialog gives an empty Optional and leaves the caption unchanged.
        if (!result.isPresent()) {
            return;
        }

        if (captionLabel == null) {
            // Edit nodes are the VBoxes built by createCardViewNode, so the cast holds and the new
            // label goes below the image.
            Pane editNodePane = (Pane)editNode;
            editNodePane.getChildren().add(createCaptionLabel(result.get()));
        }
        else {
            captionLabel.setText(result.get());
        }
    }

    @Override
    protected Pane createCardEditChildContainerInt(EntryField field) {
        if (isHorizontal(field)) {
            return new ImagePaginatorPane();
        }
        else {
            // With 5 px gaps, images flow in rows that wrap at the field's default edit width.
            FlowPane pane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            pane.setPrefWrapLength(getEditWidthDefault(field));
            return pane;
        }
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        Button choiceImageButton = new Button(CommonStrings.getString("image.choice_pictures"));
        choiceImageButton.setPrefWidth(140);
        choiceImageButton.setOnAction(actionEvent -> openChoiceImageDialog(field, parent));
        return choiceImageButton;
    }

    private void openChoiceImageDialog(EntryField field, Pane parent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.gif"),
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.all"), "*.*"));

        // A cancelled dialog returns null; otherwise every chosen file is added to the edit
        // container found from the parent.
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(parent.getScene().getWindow());
        if (selectedFiles == null) {
            return;
        }

        Pane childPane = findChildContainer(parent);
        for(File file: selectedFiles) {
            addFile(field, childPane, file);
        }
    }

    /**
     * Resolves a stored URI to a loadable URL. Cloud URIs go through CloudURL with the size
     * pattern and library id. A file URI with a matching remote record uses that record. A local
     * storage URI uses its file if it exists, else retries with its cloud URI. Anything else
     * returns the URI unchanged.
     */
    private String getDisplayImageURL(String sizePattern, EntryField field, URI uri) {
        if (isCloudUri(uri)) {
            return new CloudURL(uri).getURL(sizePattern, field.getTemplate().getLibUUID());
        }
        else if (isFileUri(uri)) {
            String imageURL = uri.getPath();

            //try to find remote URL
            FieldValueModel3.RemoteFileModel3 remoteFile = field.findRemoteFile(imageURL);
            if (remoteFile != null) {
                return new CloudURL(remoteFile).getURL(sizePattern, field.getTemplate().getLibUUID());
            }
        }
        else if (isLocalStorageUri(uri)) {
            File storageFile = getFileByLocalStorageUri(uri);
            if (storageFile.exists()) {
                uri = storageFile.toURI();
            }
            else {
                URI cloudUri = getCloudUri(field, uri);
                if (cloudUri != null) { //get thumb from cloud
                    // Recursing with the cloud URI takes the first branch, so the thumbnail comes
                    // from the cloud.
                    return getDisplayImageURL(sizePattern, field, cloudUri);
                }
            }
        }

        return uri.toString();
    }

    @Override
    public String getCode() {
        return "ft_img";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }

    @Override
    public String getListThumbURI(EntryField field) {
        return getListThumbURI(field, 48);
    }

    /**
     * The thumbnail of the first image, scaled for the given size in pixels.
     */
    public String getListThumbURI(EntryField field, int size) {
        List<URI> uris = getListURI(field);
        // An empty list or a null first URI gives no thumbnail.
        if (uris.size() == 0 || uris.get(0) == null) {
            return null;
        }
        // The pattern is the size and "-c", e.g. "48-c".
        String thumbUrl = getDisplayImageURL("" + size + "-c", field, uris.get(0));
        //TODO hack for images from books google
        if (thumbUrl.startsWith("https://books.google.ru")) {
            // URLs with these two prefixes get a size suffix appended instead of relying on the
            // size pattern.
            thumbUrl += "&zoom=1";
        }
        else if (thumbUrl.startsWith("http://coverartarchive.org/release/")) {
            thumbUrl += "-250";
        }
        return thumbUrl;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_ICON};
    }

    @Override
    public void setCardEditValue(EntryField entryField, Node node, Object value) {
        Pane  childPane = findChildContainer(node);
        ObservableList<Node> childNodes = getChildContainerNodes(childPane);
        childNodes.clear();
        // The value is a comma-separated list of URIs. For example, "a.jpg, b.jpg" is split and
        // trimmed into two nodes, and each gets the current list size (0, then 1) as its caption
        // index. A null or non-String value leaves the container empty after the clear.
        if (value != null && value instanceof String) {
            if (value.toString().contains(",")) {
               Arrays.stream(value.toString().split(",")).forEach(s -> {
                   childNodes.add(createCardEditNode(entryField, URI.create(s.trim()), childPane, childNodes.size()));
               });
            }
            else {
                // A value without commas becomes one node and is not trimmed.
                childNodes.add(createCardEditNode(entryField, URI.create(value.toString()), childPane, 0));
            }
        }
    }

    @Override
    protected boolean isFilesSupported(List<File> files) {
        // Every file must have a content type containing "image"; an unknown type rejects the
        // whole batch, and an empty list passes.
        for(File file : files) {
            String ct = getFileContentType(file);
            if (ct == null || !ct.contains("image")) {
                return false;
            }
        }
        return true;
    }


    @Override
    protected Class<?> getAttributesClass() {
        return ImageFieldAttributes.class;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        super.saveCardEdit(node, field);

        ObservableList<Node> childNodes = getChildContainerNodes(node);
        ImageFieldAttributes attributes = new ImageFieldAttributes();
        // Captions are keyed by node position, so they follow the images' current order; nodes
        // without a label are skipped.
        for(int i=0; i < childNodes.size(); i++) {
            Label captionLabel = (Label)childNodes.get(i).lookup("#image_caption_label");
            if (captionLabel != null) {
                attributes.captions.put(i, captionLabel.getText());
            }
        }
        // Storing null when no image has a caption makes getImageCaptions return null for every
        // index.
        field.setAttributes(attributes.captions.size() > 0 ? attributes : null);
    }

    public ImageJsonOption getImageJsonOptions(FieldTemplate template) {
        return (ImageJsonOption)super.getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return ImageJsonOption.class;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem("orientation", int.class, getImageJsonOptions(template).orientation,
                        o -> {saveJsonOptions(template, getImageJsonOptions(template).setOrientation((int)o));},
                        Arrays.asList(ImageJsonOption.HORIZONTAL, ImageJsonOption.VERTICAL),
                        TextUtils.creteStringConverter(s -> CommonStrings.getString("field.property.orientation." + s))))
                .build();
    }

    public static class ImageFieldAttributes {
        public HashMap<Integer, String> captions = new HashMap<>();
    }

    public static class ImageJsonOption extends FieldControllerBase.FieldJsonOptionBase {
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL = 1;

        /**
         * New templates default to vertical, so images flow in a FlowPane until the orientation is
         * changed.
         */
        public int orientation = VERTICAL;

        public ImageJsonOption setOrientation(int orientation) {
            // Returns this so the changed options can be passed straight to saveJsonOptions.
            this.orientation = orientation;
            return this;
        }
    }
}
