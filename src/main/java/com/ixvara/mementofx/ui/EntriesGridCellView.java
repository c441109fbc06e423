/*
 * Builds and fills the card shown in one grid cell. The constructor loads the FXML with this
 * object as its controller, sizes the card to the cell and hides sections according to the visible
 * options. setEntry then writes one entry's title, hint, favourite star, thumbnail, status views,
 * colour label and trigger action buttons into the same nodes. One view can therefore be reused
 * for successive entries.
 */
package com.ixvara.mementofx.ui;

import atlantafx.base.controls.Card;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.ImageUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

public class EntriesGridCellView extends EntriesCellBase {

    private final int thumbHeight;
    private final int thumbWidth;
    private final EntriesListCellView.VisibleOptions visibleOptions;

    @FXML Card card;
    @FXML VBox gridCell;
    @FXML Label title;
    @FXML Label hint;
    @FXML ImageView thumb;
    @FXML HBox actionsLayout;
    @FXML StackPane thumbContainer;
    @FXML VBox statusLayout;
    @FXML Label colorLabel;


    public EntriesGridCellView(EntriesListCellView.VisibleOptions visibleOptions, int cellSize) {
        this.visibleOptions = visibleOptions;

        // For a cell size of 200 the thumbnail is 150 high and 180 wide. The cast truncates, so a
        // size of 201 also gives 150.
        thumbHeight = (int)(cellSize * 0.75);
        thumbWidth = cellSize - 20;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/library_entry_grid_cell.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        title.setContentDisplay(ContentDisplay.RIGHT);

        // Binding managed to visible means an empty hint takes no layout space instead of only
        // becoming invisible.
        hint.visibleProperty().bind(hint.textProperty().isNotEmpty());
        hint.managedProperty().bind(hint.visibleProperty());

        thumbContainer.managedProperty().bind(thumbContainer.visibleProperty());
        thumbContainer.setVisible(visibleOptions.thumb);

        // The status box shows only after setEntry has added at least one status view.
        statusLayout.visibleProperty().bind(Bindings.isNotEmpty(statusLayout.getChildren()));
        statusLayout.managedProperty().bind(statusLayout.visibleProperty());

        card.getStyleClass().add("interactive");

        card.setMaxWidth(cellSize);
        card.setMinWidth(cellSize);
        card.setPrefWidth(cellSize);

        // With thumbnails, the container is fixed to the thumbnail size and clipped to it, and the
        // image is scaled to the container's width. Without thumbnails or colour, the card header
        // is removed.
        if (visibleOptions.thumb) {
            thumbContainer.setPrefSize(thumbWidth, thumbHeight);
            thumbContainer.setMinSize(thumbWidth, thumbHeight);
            thumbContainer.setMaxSize(thumbWidth, thumbHeight);

            Rectangle clip = new Rectangle();
            clip.setWidth(thumbWidth);
            clip.setHeight(thumbHeight);
            thumbContainer.setClip(clip);
            thumb.fitWidthProperty().bind(thumbContainer.widthProperty());
        } else {
            if (!visibleOptions.color) {
                card.setHeader(null);
            }
        }
        card.setFooter(null);

        colorLabel.setManaged(visibleOptions.color);
        colorLabel.setVisible(visibleOptions.color);
    }

    public void setEntry(Entry entry, boolean favorite) {
        hint.setText(entry.getHint());
        // A wrapped hint is capped at the height of "W" in the label's font times maxDescLines.
        // With a value of 1 or less, the wrap setting is left unchanged.
        if (visibleOptions.maxDescLines > 1) {
            hint.setWrapText(true);
            hint.setMaxHeight(UIUtils.getTextHeight("W", hint.getFont()) * (visibleOptions.maxDescLines));
        }

        title.setText(entry.getTitle());
        if (visibleOptions.maxNameLines > 1) {
            title.setWrapText(true);
            title.setMaxHeight(UIUtils.getTextHeight("W", title.getFont()) * (visibleOptions.maxNameLines));
        }

        if (favorite) {
            title.setGraphic(new ImageView("/images/controls/star-filled-16.png"));
        } else {
            title.setGraphic(null);
        }

        // The thumbnail is requested at twice thumbWidth in both directions. A null URI is passed
        // when the entry has no icon field or its controller is not an ImageFieldController.
        if (thumbContainer.isVisible()) {
            EntryField iconField = entry.getIconField();
            ImageLoader.getInstance().displayImage((iconField != null) && (iconField.getController() instanceof ImageFieldController imageFieldController)
                            ? imageFieldController.getListThumbURI(iconField, thumbWidth * 2) : null, thumb, new ImageSize(thumbWidth * 2, thumbWidth * 2), ImageUtils.thumbDisplayOptions);
        }

        // Status views are rebuilt for each entry and skip fields hidden by dependency rules. Each
        // view gets a 20-pixel minimum width, and HBox views align to the text baseline.
        statusLayout.getChildren().clear();
        entry.getStatusFields().stream().filter(field -> !entry.isInvisibleBecauseDependence(field))
                .forEach(s -> statusLayout.getChildren().add(s.getTemplate().getController().createListStatusView(s)));

        for (Node n : statusLayout.getChildren()) {
            if (n instanceof Region) {
                ((Region) n).setMinWidth(20);
            }
            if (n instanceof HBox) {
                ((HBox) n).setAlignment(Pos.BASELINE_LEFT);
            }
        }

        Integer color = entry.getColor();
        // The colour label shows only when the entry has a colour and colour display is enabled.
        if (color != null) {
            colorLabel.setBackground(new Background(new BackgroundFill(ColorUtils.colorFromInt(color), CornerRadii.EMPTY, Insets.EMPTY)));
            colorLabel.setVisible(visibleOptions.color);
        } else {
            colorLabel.setVisible(false);
        }

        // Buttons come from the library's triggers for the list-item context moment. Each uses the
        // trigger's icon or a default play icon, shows the trigger's name as a tooltip and runs
        // the trigger on this entry. The row is made invisible when there are no triggers.
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(entry.getLibUUID(), TriggerMoments.LIST_ITEM_ENTRY_CONTEXT, entry);
        actionsLayout.getChildren().clear();
        actionsLayout.setVisible(!actions.isEmpty());
        actions.forEach(a -> {
            final Button actionButton = new Button();
            actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(a.getIcon() != null ? a.getIcon() : "nova:video-control-play.png", 16)));
            actionButton.setTooltip(new Tooltip(a.getName()));
            actionButton.setFocusTraversable(false);
            actionButton.getStyleClass().add("toolbar-button");
            actionButton.setOnAction(event -> runScriptAction(a, entry));
            actionsLayout.getChildren().add(actionButton);
        });
    }

    public Node getRoot() {
        return card;
    }
}
