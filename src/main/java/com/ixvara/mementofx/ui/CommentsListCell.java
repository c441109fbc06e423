/*
 * Renders each comment in a list from a freshly loaded FXML row showing its author, message and
 * edit time.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.text.DateFormat;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

public class CommentsListCell extends ListCell<EntryCommentModel3>
{
    @Override
    protected void updateItem(EntryCommentModel3 item, boolean empty)
    {
        super.updateItem(item, empty);

        // Tests the item itself, so a null item also clears the cell and its context menu.
        if (item != null) {
            setGraphic(new CommentsListCellView(item).listCell);
        } else {
            setContextMenu(null);
            setGraphic(null);
        }
    }

    public static class CommentsListCellView
    {
        @FXML
        HBox listCell;
        @FXML
        Label user;
        @FXML
        Label message;
        @FXML
        Label time;

        /**
         * Loading the FXML with this as controller injects the labels, so it must come before any
         * setText. The editTime value is read as epoch milliseconds and formatted in the default
         * locale.
         */
        public CommentsListCellView(EntryCommentModel3 comment) {
            new FXMLLoaderHelper<>("/views/comment_list_cell.fxml", this);

            user.setText(comment.author);
            message.setText(comment.message);

            time.setText(
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                            .format(new Date(comment.editTime)));
        }
    }
}
