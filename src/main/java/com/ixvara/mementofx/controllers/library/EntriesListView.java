/*
 * Shows entries as a flat multi-selection list that uses the shared entry list directly as its
 * items, so additions and removals appear without extra listeners. Selection is read straight from
 * the list's selection model. onLoadEntries configures cells whose visible options are taken from
 * the first entry.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.Collections;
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

public class EntriesListView implements IEntriesView{
    ListView<Entry> entriesList = new ListView<>();

    public EntriesListView() {
        entriesList.setStyle("-fx-background-insets: 0;");
        entriesList.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        entriesList.setItems(entries);
        entriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        return entriesList;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        // The visible options are built inside the factory, so they are read from whichever entry
        // is first when each cell is created; an empty list gives no thumbnail, no color and no
        // editable fields.
        entriesList.setCellFactory(param -> new EntriesListCell(
                new EntriesListCellView.VisibleOptions().setThumb(isHaveListThumb()).setColor(isHaveListColor()).setEditableFields(getEditableFields()),
                contextMenu, (entry)->{return favorites.contains(entry.getUUID());}, IEntriesView.commentCounter(comments))
        );
    }

    private List<Integer> getEditableFields(){
        return entriesList.getItems().size()>0 ? entriesList.getItems().get(0).getFieldListEditableNumbers() : Collections.emptyList();
    }

    private boolean isHaveListThumb(){
        return entriesList.getItems().size()>0 ? entriesList.getItems().get(0).isHaveThumb() : false;
    }

    private boolean isHaveListColor(){
        return entriesList.getItems().size()>0 ? entriesList.getItems().get(0).isHaveColor() : false;
    }

    @Override
    public void refresh() {
        UIUtils.forceListRefreshOn(entriesList);
    }

    @Override
    public void refresh(Entry entry) {
        // indexOf relies on Entry equality, and an entry not in the list is ignored.
        int index = entriesList.getItems().indexOf(entry);
        if(index >= 0){
            // Writing the same entry back at its index fires a replace change, which makes the
            // list redraw that row.
            entriesList.getItems().set(index, entry);
        }
    }

    @Override
    public void select(int index, String entryUUID) {
        // Unlike the tree view, the row is chosen by index and entryUUID is ignored.
        entriesList.getSelectionModel().select(index);
        entriesList.getFocusModel().focus(index);
        entriesList.scrollTo(index);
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
}
