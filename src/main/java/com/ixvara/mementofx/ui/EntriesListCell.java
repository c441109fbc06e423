/*
 * Renders library entries in a list, building a new EntriesListCellView on every update. Favorite
 * state and comment counts come from callbacks supplied by the owner. One shared context menu is
 * attached to every non-empty cell.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;

import org.reactfx.util.Tuple2;

public class EntriesListCell extends ListCell<Entry>
{
    @FunctionalInterface
    public interface IFavoriteObserver {
        boolean isFavorite(Entry entry);
    }
    /**
     * Returns the comment count first and whether any are unread second.
     */
    public interface ICommentCountObserver {
        Tuple2<Integer, Boolean> getCountComments(Entry entry);
    }

    private ContextMenu contextMenu;
    private IFavoriteObserver favoriteObserver;
    private ICommentCountObserver commentCountObserver;
    private EntriesListCellView.VisibleOptions visibleOptions;

    /**
     * The favoriteObserver is required. A null commentCountObserver is allowed and means no
     * comment label is shown.
     */
    public EntriesListCell(EntriesListCellView.VisibleOptions visibleOptions,
                           ContextMenu contextMenu,
                           IFavoriteObserver favoriteObserver,
                           ICommentCountObserver commentCountObserver)
    {
        this.contextMenu = contextMenu;
        this.favoriteObserver = favoriteObserver;
        this.visibleOptions = visibleOptions;
        this.commentCountObserver = commentCountObserver;
    }

    @Override
    protected void updateItem(Entry item, boolean empty)
    {
        super.updateItem(item, empty);

        if (item != null) {
            EntriesListCellView cellView = new EntriesListCellView(
                item, visibleOptions, favoriteObserver.isFavorite(item),
                commentCountObserver != null ? commentCountObserver.getCountComments(item) : null);
            setGraphic(cellView.getRoot());
            setContextMenu(contextMenu);
        } else {
            setContextMenu(null);
            setGraphic(null);
        }
    }
}
