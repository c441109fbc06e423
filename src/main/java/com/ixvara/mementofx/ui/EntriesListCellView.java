/*
 * Builds one entry row from library_list_cell.fxml with itself as controller, then adapts the
 * injected nodes to the entry and to VisibleOptions. Nodes not wanted are removed or hidden. Extra
 * content is appended: place icons, status views, a comment counter, a color strip and inline
 * editors. getRoot hands the finished row to the caller.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.resources.LibraryThumbLoader;
import com.ixvara.mementofx.utils.ColorUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.reactfx.util.Tuple2;

public class EntriesListCellView
{
    public static final int THUMB_IMAGE_SIZE = 48;

    @FXML
    HBox listCell;
    @FXML
    Label title;
    @FXML
    Label hint;
    @FXML
    ImageView thumb;
    @FXML
    StackPane thumbContainer;
    @FXML
    VBox statusLayout;
    @FXML
    VBox titlesLayout;
    @FXML
    Label colorLabel;

    public HBox editLayout;

    public EntriesListCellView(Entry entry, VisibleOptions visibleOptions, boolean favorite,
                               Tuple2<Integer, Boolean> countComments)
    {
        // Any load failure is rethrown unchecked, so no row is built.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/library_list_cell.fxml"));
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        title.setText(entry.getTitle());
        if (favorite) {
            title.setContentDisplay(ContentDisplay.RIGHT);
            title.setGraphic(new ImageView("/images/controls/star-filled-16.png"));
        }

        // An empty hint is removed from its Pane parent rather than hidden, so it takes no space
        // in the row.
        boolean hintEmpty = StringUtils.isEmpty(entry.getHint());
        if (hintEmpty) {
            ((Pane)hint.getParent()).getChildren().remove(hint);
        } else {
            hint.setText(entry.getHint());
        }

        // Without the thumb option, the whole container is removed.
        if (visibleOptions.thumb) {
            LibraryThumbLoader.GET.load(thumb, entry.getLibUUID(), entry.getThumbURI());
        } else {
            ((Pane)thumbContainer.getParent()).getChildren().remove(thumbContainer);
        }

        // Inserted at index 0 so the 16-pixel library icon, plus a trash icon for deleted entries,
        // sits left of everything.
        if (visibleOptions.placeIcon)
        {
            VBox placeIcons = new VBox(5);
            placeIcons.setAlignment(Pos.CENTER_LEFT);
            placeIcons.setPrefWidth(16);

            ImageView libraryIcon = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(entry.getLibUUID()), 16));
            libraryIcon.setFitWidth(16);
            libraryIcon.setFitHeight(16);
            placeIcons.getChildren().add(libraryIcon);

            // status 1 marks an entry in the trash
            if (entry.getStatus() == 1) {
                ImageView trashIcon = new ImageView("/images/toolbar/trash-16.png");
                placeIcons.getChildren().add(trashIcon);
            }

            placeIcons.setPadding(new Insets(4, 0, 4, 0));
            listCell.getChildren().add(0, placeIcons);
        }


        // Each status field's controller supplies its own small view.
        entry.getStatusFields().stream().forEach(s ->
                statusLayout.getChildren().add(s.getTemplate().getController().createListStatusView(s)));


        // A zero count adds nothing; an unread flag makes the number bold.
        if (countComments != null && countComments.get1() > 0) {
            statusLayout.getChildren().add(createCommentsLabelNode(countComments.get1(), countComments.get2()));
        }
        //color handle

        Integer color = entry.getColor();
        // With no color, the strip is hidden but stays managed when the color option is set. It
        // then still takes its space, keeping rows aligned with colored ones.
        if (color != null) {
            colorLabel.setBackground(
                    new Background(
                        new BackgroundFill(ColorUtils.colorFromInt(color), CornerRadii.EMPTY, Insets.EMPTY)));
            colorLabel.setVisible(true);
            colorLabel.setManaged(true);
        } else {
            colorLabel.setVisible(false);
            colorLabel.setManaged(visibleOptions.color);
        }

        // Each number is passed to entry.getField, and that field's controller must implement
        // IFieldListEditable. The layout shows only when at least one number is given.
        editLayout.setVisible(visibleOptions.editableFields.size() > 0);
        visibleOptions.editableFields.forEach(number ->
        {
            EntryField field = entry.getField(number);
            editLayout.getChildren().add(
                    ((IFieldListEditable)field.getTemplate().getController()).createEditInList(entry, field));
        });
    }

    /**
     * For example, (3, true) gives a bold "3" with the comments icon to its right.
     */
    private Node createCommentsLabelNode(int commentCount, boolean unread) {
        Label label = new Label(String.valueOf(commentCount));
        label.setGraphic(new ImageView("/images/toolbar/Comments5-16.png"));
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setStyle("-fx-font-size:12;"+(unread ? "-fx-font-weight: bold;" : ""));
        return label;
    }

    public Node getRoot() {
        return listCell;
    }

    /**
     * Display switches for a row, set through chained setters that each return this.
     */
    public static class VisibleOptions {

        public boolean thumb;
        public boolean secondThumb;
        public boolean placeIcon;
        public boolean color;

        public List<Integer> editableFields = new ArrayList<>();
        public int maxNameLines;
        public int maxDescLines;

        public VisibleOptions setThumb(boolean thumb) {
            this.thumb = thumb;
            return this;
        }

        public VisibleOptions setSecondThumb(boolean secondThumb) {
            this.secondThumb = secondThumb;
            return this;
        }

        public VisibleOptions setPlaceIcon(boolean placeIcon) {
            this.placeIcon = placeIcon;
            return this;
        }

        public VisibleOptions setColor(boolean color) {
            this.color = color;
            return this;
        }

        public VisibleOptions setEditableFields(List<Integer> editableFields) {
            this.editableFields = editableFields;
            return this;
        }

        public VisibleOptions setMaxNameLines(int maxNameLines) {
            this.maxNameLines = maxNameLines;
            return this;
        }

        public VisibleOptions setMaxDescLines(int maxDescLines) {
            this.maxDescLines = maxDescLines;
            return this;
        }
    }
}
