/*
 * A grid cell that shows an entry as a card and keeps the card's selected styling in step with a
 * shared list of selected entries. updateItem fills one reusable card view each time the cell's
 * item changes. Clicks are forwarded together with the current item. A list listener restyles the
 * card when this cell's own entry is added to or removed from the selection.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;

import java.util.function.BiConsumer;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.GridCell;

public class EntriesGridCell extends GridCell<Entry> {
    private final EntriesGridCellView cellView;
    private final EntriesListCell.IFavoriteObserver favoriteObserver;
    private final ContextMenu contextMenu;
    private final ObservableList<Entry> selectedEntries;
    /**
     * Kept in a field because it is registered only through a WeakListChangeListener. Without this
     * strong reference the listener could be garbage-collected and stop firing while the cell is
     * still alive.
     */
    private final ListChangeListener<Entry> selectionListener;

    @SuppressWarnings("unchecked")
    public EntriesGridCell(ContextMenu contextMenu,
                           EntriesListCellView.VisibleOptions visibleOptions,
                           EntriesListCell.IFavoriteObserver favoriteObserver,
                           int size,
                           BiConsumer<Entry, MouseEvent> clickListener,
                           ObservableList<Entry> selectedEntries) {
        super();
        this.contextMenu = contextMenu;
        this.favoriteObserver = favoriteObserver;
        this.selectedEntries = selectedEntries;

        cellView = new EntriesGridCellView(visibleOptions, size);

        // A click on an empty cell is ignored, since there is no item to pass on.
        setOnMouseClicked(event -> {
            final Entry currentItem = getItem();
            if (currentItem != null) {
                clickListener.accept(currentItem, event);
            }
        });

        // Подписка на изменения списка выделенных записей
        this.selectionListener = change -> {
            final Entry currentItem = getItem();
            if (currentItem != null) {
                // One change can hold several sub-changes, so all of them are walked. Only those
                // that touch this cell's item cause a restyle, which then checks the list's
                // current contents rather than the change itself.
                while (change.next()) {
                    if (change.getAddedSubList().contains(currentItem) || change.getRemoved().contains(currentItem)) {
                        updateSelectionState(currentItem);
                    }
                }
            }
        };

        selectedEntries.addListener(new WeakListChangeListener<>(selectionListener));
    }

    private void updateSelectionState(Entry item) {
        boolean isSelected = selectedEntries.contains(item);
        if (isSelected) {
            cellView.card.getStyleClass().addAll("elevated-2", "selected-card");
        } else {
            cellView.card.getStyleClass().removeAll("elevated-2", "selected-card");
        }
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);

        if (empty || item == null) {
            setContextMenu(null);
            setGraphic(null);
            // An empty cell drops the selection classes so that a recycled cell does not keep a
            // stale highlight.
            cellView.card.getStyleClass().removeAll("elevated-2", "selected-card");
        } else {
            setContextMenu(contextMenu);
            cellView.setEntry(item, favoriteObserver.isFavorite(item));
            setGraphic(cellView.getRoot());
            updateSelectionState(item);
        }
    }
}
