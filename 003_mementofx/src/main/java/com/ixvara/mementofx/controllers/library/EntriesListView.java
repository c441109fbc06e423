/*
 * Shows a library's entries in a JavaFX ListView with multiple selection, as one of the
 * interchangeable entry views built on EntriesListViewBase. init must run first: it stores the
 * library and access manager and binds the caller's observable list. onLoadEntries then installs a
 * cell factory whose display options come from the first entry and the library's entry-page
 * settings. Selection, focus and visibility go straight to the ListView, and a double-click opens
 * the selected entry for editing when the access manager allows it.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/**
 * UI элемент список записей библиотеки.
 */
public class EntriesListView extends EntriesListViewBase {

    ListView<Entry> entriesList = new ListView<>();
    LocalLibrary library;

    private LibraryAccessManager  accessManager;

    public EntriesListView() {
        entriesList.setStyle("-fx-background-insets: 0;-fx-border-color: transparent;");
        // Hidden until a caller switches it on through setVisible or the visible property.
        entriesList.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.library = library;
        this.accessManager = accessManager;

        // The ListView uses the caller's observable list directly, so additions and removals made
        // there show up without further calls.
        entriesList.setItems(entries);
        entriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        entriesList.setOnMouseClicked(event -> {
            // Both a selected entry and edit permission are checked at click time, so
            // double-clicking with nothing selected, or in a library the user cannot edit, does
            // nothing.
            if (event.getClickCount() == 2 && getSelectedEntry().get() != null && accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, getSelectedEntry().get());
            }
        });
        return entriesList;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments, CustomView customView) {

        // Name and description line limits are parsed from the library's stored entry-page JSON
        // options each time entries load.
        EntryPages entryPages = EntryPages.fromJson(library.getOptions().mEntryPages);
        // The visible options are computed once per load from the first entry in the list (see the
        // base class). Dragging is enabled only when the library is sorted manually and the user
        // may edit some entries. A finished drag does not reorder the list here; it posts a
        // ChangeEntryOrderEvent with the entry and its old and new positions.
        entriesList.setCellFactory (list -> new EntriesListCell(new EntriesListCellView.VisibleOptions().setThumb(isHaveListThumb())
                .setSecondThumb(isHaveListSecondThumb())
                .setColor(isHaveListColor()).setEditableFields(getEditableFields())
                .setDraggable(library.getSortOptions().isSortManually() && accessManager.canEditAny().get())
                .setMaxNameLines(entryPages.getNameMaxLines()).setMaxDescLines(entryPages.getDescMaxLines()),
                contextMenu, entry -> favorites.contains(entry.getUUID()), entry -> ModelUtils.countEntryComments(entry, comments))
                .setMoveListener((entry, from, to) -> MementoApp.postEvent(new ChangeEntryOrderEvent(entry, from, to))));
    }

    @Override
    public void refresh() {
        UIUtils.forceListRefreshOn(entriesList);
    }

    @Override
    public void refresh(Entry entry) {
        // Setting an item at its own index fires a replacement change, so only that cell is
        // re-rendered; an entry not found (index -1) is ignored.
        int index = entriesList.getItems().indexOf(entry);
        if (index >= 0) {
            entriesList.getItems().set(index, entry);
        }
    }

    @Override
    public void select(int index, String entryUUID) {
        entriesList.getSelectionModel().select(index);
        entriesList.getFocusModel().focus(index);
        // Scrolls to the row above the target so the selected row is not pinned to the top edge.
        // For example, index 5 scrolls to row 4, and Math.max keeps index 0 at row 0.
        entriesList.scrollTo(Math.max(0, index - 1));
    }

    @Override
    public void clearSelection() {
        entriesList.getSelectionModel().clearSelection();
    }

    @Override
    public void selectAll() {
        entriesList.getSelectionModel().selectAll();
    }

    @Override
    public BooleanProperty visible() {
        return entriesList.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        // The selection model's live property is returned, so listeners see every change; with
        // multiple selection it holds the most recently selected item.
        return entriesList.getSelectionModel().selectedItemProperty();
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return entriesList.getSelectionModel().getSelectedItems();
    }

    @Override
    public void setVisible(boolean visible) {
        entriesList.setVisible(visible);
    }

    @Override
    protected List<Entry> getEntriesList() {
        return entriesList.getItems();
    }
}
