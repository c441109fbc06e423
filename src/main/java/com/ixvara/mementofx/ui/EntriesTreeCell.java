/*
 * Renders the items of a tree of entries, which come in three kinds. A null item shows the
 * localized "empty" text, but only on non-empty rows. An Entry is drawn with an
 * EntriesListCellView, whose options come from the entry itself. A group item shows its title, and
 * below it its aggregation values, when there are any. Only entry rows get the shared context
 * menu.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.controllers.library.EntriesGroupView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.resources.CommonStrings;

import java.util.stream.Collectors;

import javafx.geometry.Orientation;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class EntriesTreeCell extends TreeCell<Object> {
    private ContextMenu contextMenu;
    private EntriesListCell.IFavoriteObserver favoriteObserver;
    private EntriesListCell.ICommentCountObserver commentCountObserver;

    public EntriesTreeCell(ContextMenu contextMenu, EntriesListCell.IFavoriteObserver favoriteObserver, EntriesListCell.ICommentCountObserver commentCountObserver) {
        this.contextMenu = contextMenu;
        this.favoriteObserver = favoriteObserver;
        this.commentCountObserver = commentCountObserver;
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if(item == null){
            setContextMenu(null);
            setGraphic(null);
            // A null item on a non-empty row is a real placeholder, so it gets the text. An empty
            // row stays blank.
            setText(empty ? null : CommonStrings.getString("empty"));
        }else if(item instanceof Entry){
            Entry entry = (Entry)item;
            EntriesListCellView cellView = new EntriesListCellView(entry,
                    new EntriesListCellView.VisibleOptions().setEditableFields(entry.getFieldListEditableNumbers()).setThumb(entry.isHaveThumb()).setColor(entry.isHaveColor()),
                    favoriteObserver.isFavorite(entry), commentCountObserver != null ? commentCountObserver.getCountComments(entry) : null);
            setGraphic(cellView.getRoot());
            setText(null);
            setContextMenu(contextMenu);
        }else if(item instanceof EntriesGroupView.GroupValueItem){
            setGraphic(null);
            EntriesGroupView.GroupValueItem group = (EntriesGroupView.GroupValueItem)item;
            String groupTitle = (group.value);
            // A blank title, including one that is only whitespace, falls back to the localized
            // "empty" text.
            if(StringUtils.isBlank(groupTitle)){
                groupTitle = CommonStrings.getString("empty");
            }
            // Groups with aggregation values get a 250-wide VBox: the title at font size 15 above
            // a wrapping FlowPane with one label per value. Groups without values show just the
            // title as plain text, since the graphic was already cleared.
            if(group.aggregation.size() > 0){
                Label groupTitleLabel = new Label(groupTitle);
                groupTitleLabel.setStyle("-fx-font-size:15");
                VBox vBox = new VBox(5, groupTitleLabel);
                vBox.setPrefWidth(250);
                FlowPane flowPane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
                flowPane.getChildren().setAll(group.aggregation.stream().map(s -> new Label(s)).collect(Collectors.toList()));
                vBox.getChildren().add(flowPane);
                setGraphic(vBox);
                setText(null);
            }else {
                setText(groupTitle);
            }
            setContextMenu(null);
        }
    }

}
