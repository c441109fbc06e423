/*
 * Builds a ListView of a library's entries. The fluent setters only store settings, and build
 * applies them. build installs a cell factory, wraps the given entries in an observable list, ties
 * the preferred height to the item count, and opens the entry viewer on a double-click. Each
 * cell's context menu is made when that cell is created, by calling contextMenuBuilder with the
 * current listView. So the edit and delete actions read listView's selection and the library UUID
 * only when they are clicked.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntriesListViewBuilder{
    private String libUUID;
    private int maxRows;
    private Callback<ListView<Entry>, ContextMenu> contextMenuBuilder;
    private ListView<Entry> listView;
    private Callback<List<Entry>, Void> removeListener;
    private LibraryAccessManager accessManager;
    /**
     * Row height in pixels, used only by the preferred-height binding set up in build.
     */
    private int itemHeight = 58;


    public EntriesListViewBuilder(String libUUID, int maxRows, LibraryAccessManager accessManager) {
        this.libUUID = libUUID;
        this.maxRows = maxRows;
        this.accessManager = accessManager;
    }

    public EntriesListViewBuilder defaultContextMenu(){
        return defaultContextMenu(true, true);
    }

    /**
     * If both flags are false, contextMenuBuilder keeps whatever it held before, such as a builder
     * set through contextMenu.
     */
    public EntriesListViewBuilder defaultContextMenu(boolean edit, boolean delete){
        if(edit || delete) {
            contextMenuBuilder = param -> {
                ContextMenu contextMenu = new ContextMenu();

                if(edit){
                    contextMenu.getItems().add(UIUtils.createMenuItem("edit", null,
                            event -> {
                                LocalLibrary library = Database.DB.libraries().get(libUUID);
                                ObservableList<Entry> selectedItems = listView.getSelectionModel().getSelectedItems();
                                // A single selected entry opens the single-entry editor. Any other
                                // selection size, including zero, goes to bulk edit along with the
                                // library's fields.
                                if(selectedItems.size() == 1){
                                    MementoApp.app.openEditEntry(library, selectedItems.get(0));
                                }else{
                                    MementoApp.app.openBulkEditEntriesStage(library, selectedItems, ModelUtils.getFields(libUUID));
                                }
                            }, null, accessManager != null ? accessManager.canEdit() : new SimpleBooleanProperty(false)
                    ));
                }

                if(delete){
                    contextMenu.getItems().add(UIUtils.createMenuItem("delete", null,
                            event -> {
                                ObservableList<Entry> selectedItems = listView.getSelectionModel().getSelectedItems();
                                // The listener runs before removeAll, while the live selection
                                // list still holds the entries that are about to be removed.
                                if(removeListener != null){
                                    removeListener.call(selectedItems);
                                }
                                listView.getItems().removeAll(selectedItems);
                            }, null, null
                    ));
                }

                return contextMenu;
            };
        }

        return this;
    }

    public EntriesListViewBuilder contextMenu(final Callback<ListView<Entry>, ContextMenu> contextMenuBuilder){
        this.contextMenuBuilder = contextMenuBuilder;

        return this;
    }

    public EntriesListViewBuilder removeListener(final Callback<List<Entry>, Void> removeListener){
        this.removeListener = removeListener;

        return this;
    }

    public EntriesListViewBuilder setList(final ListView<Entry> listView){
        this.listView = listView;

        return this;
    }

    public ListView<Entry> build(List<Entry> entries){
        if(listView == null){
            listView = new ListView<>();
        }

        listView.setCellFactory(createCellFactory());

        listView.setItems(FXCollections.observableList(entries));
        // The height is the smaller of maxRows*itemHeight and count*itemHeight. With maxRows 5 and
        // height 58, three items give 174 and ten give 290. Both factors are read at this moment,
        // so setItemHeight has to be called before build.
        listView.prefHeightProperty().bind(Bindings.min(maxRows * itemHeight, Bindings.size(listView.getItems()).multiply(itemHeight)));
        listView.setOnMouseClicked(event -> {
            if(event.getClickCount() == 2 && listView.getSelectionModel().getSelectedItem() != null){
                // The library is looked up by UUID at click time rather than cached in the
                // builder.
                MementoApp.app.openViewEntry(Database.DB.libraries().get(libUUID), listView.getSelectionModel().getSelectedItem());
            }
        });

        return listView;
    }

    @NotNull
    protected Callback<ListView<Entry>, ListCell<Entry>> createCellFactory() {
        // Each cell gets new visible options and its own context menu. The favorite check always
        // returns false, and no comment-count observer is given.
        return view -> new EntriesListCell(createVisibleOptions(), createContextMenu(), entry -> false, null);
    }

    @Nullable
    protected ContextMenu createContextMenu() {
        return contextMenuBuilder != null ? contextMenuBuilder.call(listView) : null;
    }

    protected EntriesListCellView.VisibleOptions createVisibleOptions(){
        return new EntriesListCellView.VisibleOptions().setThumb(isHaveIcons()).setColor(isHaveColor());
    }

    private boolean isHaveIcons(){
        // Thumbnails are shown if any field of the library is an icon field. The field list is
        // fetched again for each cell.
        return ModelUtils.getFields(libUUID).stream().filter(f -> f.isIcon()).findFirst().isPresent();
    }

    private boolean isHaveColor(){
        return ModelUtils.getFields(libUUID).stream().filter(f -> f.isEntryColor()).findFirst().isPresent();
    }

    protected void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }
}
