/*
 * Builds one row of an entries list from an FXML layout, filling its title, hint, thumbnails,
 * status views, color marker, inline editors and drag handle from an Entry and a VisibleOptions
 * set. The constructor loads the layout with this object as controller, so the @FXML fields exist
 * only once load returns, and every later step relies on them. Parts that are switched off are
 * removed from their parent pane or made invisible and unmanaged, so they take no space in the
 * row. getRoot gives the HBox to place in the list, and initDragHandler is called separately to
 * make the row draggable by its handle.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.ImageUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.reactfx.util.Tuple2;

public class EntriesListCellView extends EntriesCellBase {

    /**
     * Edge length in pixels of the square size requested from the image loader for both
     * thumbnails.
     */
    public static final int THUMB_IMAGE_SIZE = 96;

    @FXML HBox listCell;
    @FXML Label title;
    @FXML Label hint;
    @FXML ImageView thumb;
    @FXML
    StackPane thumbContainer;
    @FXML ImageView secondThumb;
    @FXML StackPane secondThumbContainer;
    @FXML VBox statusLayout;
    @FXML VBox titlesLayout;
    @FXML Label colorLabel;
    @FXML StackPane dragHandlerContainer;

    @FXML HBox actionsLayout;

    public HBox editLayout;

    /**
     * countComments may be null; its first value is the comment count and its second marks whether
     * there are unread comments.
     */
    public EntriesListCellView(Entry entry,
                               VisibleOptions visibleOptions,
                               boolean favorite,
                               Tuple2<Integer, Boolean> countComments) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/library_list_cell.fxml"));
        // The controller must be set before load so the fx:id nodes are injected into this
        // instance; a failing load is rethrown unchecked, so no half-built cell is returned.
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        title.setText(entry.getTitle());
        // A maxNameLines of 0 or 1 keeps the title on one line. Otherwise the height limit is
        // (text height + 10) times the line count, e.g. a 16 px line height and 3 lines give 78.
        if (visibleOptions.maxNameLines > 1){
            title.setWrapText(true);
            title.setMaxHeight((UIUtils.getTextHeight(entry.getTitle(), title.getFont()) + 10) * visibleOptions.maxNameLines);
        }
        if (favorite){
                title.setContentDisplay(ContentDisplay.RIGHT);
                title.setGraphic(new ImageView("/images/controls/star-filled-16.png"));
        }

        boolean hintEmpty = StringUtils.isEmpty(entry.getHint());
        // A null or empty hint removes the label from its parent, so it leaves no gap.
        if (hintEmpty){
            ((Pane)hint.getParent()).getChildren().remove(hint);
        }
        else {
            hint.setText(entry.getHint());
            if (visibleOptions.maxDescLines > 1){
                hint.setWrapText(true);
                hint.setWrapText(true);
                hint.setMaxHeight(UIUtils.getTextHeight(entry.getTitle(), hint.getFont()) * visibleOptions.maxDescLines);
            }
        }

        // With thumb off both containers are removed, whatever secondThumb says; secondThumb only
        // matters when thumb is on.
        if (visibleOptions.thumb){
            // An entry without an icon field keeps the empty ImageView in place. The listener gets
            // the container, entry and template to handle the loaded image.
            entry.getIconField().ifPresent((iconField)->{
                ImageLoader.getInstance().displayImage(
                        iconField.getController().getListThumbURI(iconField),
                        new ImageAware(thumb),
                        ImageUtils.thumbDisplayOptions,
                        new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE),
                        ImageFieldController.createImageLoaderListener(thumbContainer, entry, iconField.getTemplate()),
                        null);
            });
            if (visibleOptions.secondThumb){
                entry.getSecondIconField().ifPresent(field -> {
                    ImageLoader.getInstance().displayImage(
                            field.getController().getListThumbURI(field),
                            new ImageAware(secondThumb),
                            ImageUtils.thumbDisplayOptions,
                            new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE),
                            ImageFieldController.createImageLoaderListener(secondThumbContainer, entry, field.getTemplate()),
                            null);

                });
            }
            else {
                ((Pane)secondThumbContainer.getParent()).getChildren().remove(secondThumbContainer);
            }
        }
        else {
            ((Pane)thumbContainer.getParent()).getChildren().remove(thumbContainer);
            ((Pane)secondThumbContainer.getParent()).getChildren().remove(secondThumbContainer);
        }

        if (visibleOptions.placeIcon){
            VBox placeIcons = new VBox(5);
            placeIcons.setAlignment(Pos.CENTER_LEFT);
            placeIcons.setPrefWidth(16);
            // The library is looked up by the entry's library UUID and cast to LocalLibrary for
            // the icon loader.
            ImageView libraryIcon = new ImageView(LibraryIconLoader.GET.loadLibraryIcon((LocalLibrary) Database.DB.libraries().get(entry.getLibUUID()), 16));
            libraryIcon.setFitWidth(16);
            libraryIcon.setFitHeight(16);
            placeIcons.getChildren().add(libraryIcon);
            // Status 1 adds a trash icon below the library icon.
            if (entry.getStatus() == 1){
                ImageView trashIcon = new ImageView("/images/toolbar/trash-16.png");
                placeIcons.getChildren().add(trashIcon);
            }

            placeIcons.setPadding(new Insets(4, 0, 4, 0));
            // Index 0 puts this icon column to the left of every child from the FXML layout.
            listCell.getChildren().add(0, placeIcons);
        }

        // Status fields hidden by their dependence on another field are skipped; each remaining
        // field gets its view from its template's controller.
        entry.getStatusFields().stream()
                .filter(field -> !entry.isInvisibleBecauseDependence(field))
                .forEach(s -> {
                    statusLayout.getChildren().add(s.getTemplate().getController().createListStatusView(s));
                });

        // A null tuple or a zero count adds no comments label.
        if (countComments != null && countComments.get1() > 0){
            statusLayout.getChildren().add(createCommentsLabelNode(countComments.get1(), countComments.get2()));
        }
        // The status column is shown only while it has at least one child, and managed follows
        // visible, so an empty column takes no space.
        statusLayout.visibleProperty().bind(Bindings.isNotEmpty(statusLayout.getChildren()));
        statusLayout.managedProperty().bind(statusLayout.visibleProperty());

        // With no color the label is hidden, but it stays managed when visibleOptions.color is
        // set, so its slot is still reserved in the row.
        Integer color = entry.getColor();
        if (color != null){
            colorLabel.setBackground(new Background(new BackgroundFill(ColorUtils.colorFromInt(color), CornerRadii.EMPTY, Insets.EMPTY)));
            colorLabel.setVisible(true);
            colorLabel.setManaged(true);
        }
        else {
            colorLabel.setVisible(false);
            colorLabel.setManaged(visibleOptions.color);
        }

        // editableFields holds field numbers. Each field's controller is cast to
        // IFieldListEditable, so a field whose controller does not implement it throws
        // ClassCastException here. An empty list hides editLayout but leaves it managed.
        editLayout.setVisible(!visibleOptions.editableFields.isEmpty());
        visibleOptions.editableFields.forEach(number -> {
            EntryField field = entry.getField(number);
            editLayout.getChildren().add(((IFieldListEditable)field.getTemplate().getController())
                    .createEditInList(entry, field));
        });

        dragHandlerContainer.setVisible(visibleOptions.draggable);
        dragHandlerContainer.setManaged(visibleOptions.draggable);

        // The base class adds script actions into actionsLayout.
        optionScriptActions(entry, actionsLayout);
    }

    /**
     * The drag payload tags its string with the identity hash of entriesHost, so a receiver can
     * tell which host the drag came from, and carries the entry UUID in the URL slot. The drag
     * image is a snapshot of the whole row, and the event is consumed.
     */
    public void initDragHandler(Entry entry, final Node entriesHost){
        dragHandlerContainer.setOnDragDetected(event -> {
            Dragboard dragboard = dragHandlerContainer.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.putString("drag_and_drop_host_" + System.identityHashCode(entriesHost));
            content.putUrl(entry.getUUID());
            dragboard.setContent(content);
            dragboard.setDragView(getRoot().snapshot(null, null));

            event.consume();
        });
    }

    /**
     * The count is shown as text with the comments icon to its right, in bold when there are
     * unread comments.
     */
    private Node createCommentsLabelNode(int commentCount, boolean unread) {
        Label label = new Label(String.valueOf(commentCount));
        label.setGraphic(new ImageView("/images/toolbar/Comments5-16.png"));
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setStyle("-fx-font-size:12;" + (unread ? "-fx-font-weight: bold;" : ""));
        return label;
    }

    public Node getRoot() {
        return listCell;
    }

    /**
     * Display switches read by the constructor. Each setter returns this, so calls can be chained,
     * and the defaults are false, 0 and an empty list. setEditableFields replaces the list, and
     * passing null makes the constructor fail at isEmpty.
     */
    public static class VisibleOptions {
        public boolean thumb;
        public boolean secondThumb;
        public boolean placeIcon;
        public boolean color;
        public List<Integer> editableFields = new ArrayList<>();
        public boolean draggable;
        public int maxNameLines;
        public int maxDescLines;

        public VisibleOptions setThumb(boolean value){
            this.thumb = value;
            return this;
        }

        public VisibleOptions setSecondThumb(boolean value){
            this.secondThumb = value;
            return this;
        }

        public VisibleOptions setPlaceIcon(boolean placeIcon) {
            this.placeIcon = placeIcon;
            return this;
        }

        public VisibleOptions setColor(boolean value){
            this.color = value;
            return this;
        }

        public VisibleOptions setEditableFields(List<Integer> value){
            this.editableFields = value;
            return this;
        }

        public VisibleOptions setDraggable(boolean value){
            this.draggable = value;
            return this;
        }

        public VisibleOptions setMaxNameLines(int count){
            this.maxNameLines = count;
            return this;
        }

        public VisibleOptions setMaxDescLines(int count){
            this.maxDescLines = count;
            return this;
        }

    }
}
