/*
 * Shows a library's entries as fixed-size cards in a ControlsFX GridView, keeping its own
 * selection list that the cells receive and that this class updates on clicks. init reads the
 * stored card width for the library, derives the thumbnail height from it and binds the grid to
 * the caller's entry list. onLoadEntries then sizes every card from the fields in use and installs
 * cells that report clicks back to onClickEntry. Clicks change selectedEntries by plain,
 * shortcut-toggle and Shift-range rules, and selectedEntry follows the first element of that list.
 * A view menu section lets the user pick a card size, which is saved and applied by reopening the
 * library.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntriesGridCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;

import org.controlsfx.control.GridView;
import org.kordamp.ikonli.javafx.FontIcon;

public class EntriesCardsView extends EntriesListViewBase {

    private final GridView<Entry> gridView;
    private LibraryAccessManager  accessManager;
    private LocalLibrary          library;

    private final ObservableList<Entry>        selectedEntries = FXCollections.observableArrayList();
    private final ObjectProperty<Entry>        selectedEntry = new SimpleObjectProperty<>();
    /**
     * These defaults hold only until init reads the stored size; thumbHeight is then three
     * quarters of cellSize.
     */
    private int cellSize = 200, thumbHeight = 150;

    public EntriesCardsView() {
        gridView = new GridView<>();
        gridView.setStyle("-fx-background-insets: 0;-fx-border-color: transparent;");
        gridView.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.accessManager = accessManager;
        this.library = library;
        // Card width is a per-library integer option, 200 when unset. For example, a stored 300
        // gives thumbHeight (int)(300 * 0.75) = 225.
        cellSize = Database.DB.libraryOptionsInt(library.getUuid()).getOrDefault("view_card_size", 200);
        thumbHeight = (int)(cellSize * 0.75);

        gridView.setCellWidth(cellSize);
        gridView.setHorizontalCellSpacing(5);
        gridView.setVerticalCellSpacing(5);
        gridView.setItems(entries);

        // The selection read here comes from card clicks handled in onClickEntry, and editing also
        // needs permission from the access manager.
        gridView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && getSelectedEntry().get() != null && accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, getSelectedEntry().get());
            }
        });
        gridView.setPadding(new Insets(5));

        // selectedEntry is bound, so it is the first selected entry, or null when none, and it
        // updates whenever selectedEntries changes. It can only change through selectedEntries;
        // setting a bound property directly throws.
        selectedEntry.bind(Bindings.createObjectBinding(() -> selectedEntries.isEmpty() ? null : selectedEntries.get(0), selectedEntries));

        return gridView;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        EntryPages entryPages = EntryPages.fromJson(library.getOptions().mEntryPages);
        // All cards share one height, computed before the cell factory is set from the entry-page
        // limits and the field usages.
        gridView.setCellHeight(calculateCellHeight(entryPages, fields.values()));

        // Each cell gets the shared selectedEntries list and this::onClickEntry, so clicks inside
        // a card come back to this class.
        gridView.setCellFactory(param -> new EntriesGridCell(contextMenu, new EntriesListCellView.VisibleOptions()
                .setThumb(isHaveListThumb()).setSecondThumb(isHaveListSecondThumb())
                .setColor(isHaveListColor()).setEditableFields(getEditableFields())
                .setMaxNameLines(entryPages.getNameMaxLines()).setMaxDescLines(entryPages.getDescMaxLines()),
                entry -> favorites.contains(entry.getUUID()), cellSize, this::onClickEntry, selectedEntries));
    }

    /**
     * Anchor for Shift-range selection. Plain, shortcut and right clicks that change the selection
     * set it, but a successful Shift click does not, so repeated Shift clicks extend from the same
     * anchor.
     */
    private Entry lastAnchorEntry = null;

    private void onClickEntry(Entry entry, MouseEvent event) {
        // A right click on a card that is already selected keeps the whole selection, so the
        // context menu can act on all of it; otherwise the selection becomes just that card.
        if (event.getButton() == MouseButton.SECONDARY) {
            if (!selectedEntries.contains(entry)) {
                selectedEntries.clear();
                selectedEntries.add(entry);
                lastAnchorEntry = entry;
            }
        } else if (event.getButton() == MouseButton.PRIMARY) {
            // The shortcut key is Ctrl or, on macOS, Cmd. It toggles the card in or out of the
            // selection and moves the anchor even when the card is removed.
            if (event.isShortcutDown()) {
                if (selectedEntries.contains(entry)) {
                    selectedEntries.remove(entry);
                } else {
                    selectedEntries.add(entry);
                }
                lastAnchorEntry = entry;

            } else if (event.isShiftDown()) {
                handleRangeSelection(entry);

            } else {
                selectedEntries.clear();
                selectedEntries.add(entry);
                lastAnchorEntry = entry;
            }
        }
    }

    private void handleRangeSelection(Entry currentItem) {
        List<Entry> allItems = gridView.getItems();
        // The anchor may have left the list since it was set, so its presence is checked before
        // its index is used.
        if (lastAnchorEntry != null && allItems.contains(lastAnchorEntry)) {
            int anchorIndex = allItems.indexOf(lastAnchorEntry);
            int currentIndex = allItems.indexOf(currentItem);
            // Ordering the two indexes lets the range run either way. For example, anchor 7 and
            // clicked card 3 select items 3 through 7; subList's end is exclusive, hence end + 1.
            int start = Math.min(anchorIndex, currentIndex);
            int end = Math.max(anchorIndex, currentIndex);

            selectedEntries.clear();
            selectedEntries.addAll(allItems.subList(start, end + 1));

        } else {
            selectedEntries.clear();
            selectedEntries.add(currentItem);
            lastAnchorEntry = currentItem;
        }
    }

    /**
     * Measures the height of a capital W in the theme's font family and size, then scales it, so
     * callers can size lines of larger or smaller text.
     */
    private int getFontHeight(float scale) {
        final MementoThemeSettings currentTheme = MementoApp.app.getUserConfigHelper().getTheme();
        final Font customFont = Font.font(currentTheme.getFontFamily(), currentTheme.getFontSize());
        return (int)(UIUtils.getTextHeight("W", customFont)*scale);
    }

    private int calculateCellHeight(EntryPages entryPages, Collection<FieldTemplate> fields) {

        // Name area: at least one line of 1.2-scaled text plus 5 px per configured line. With 2
        // lines and a 16 px W this gives 2 * 19 + 10 = 48.
        int height = Math.max(1, entryPages.getNameMaxLines())*getFontHeight(1.2f) + 5*entryPages.getNameMaxLines();
        // The description area is added only when some field is used as a hint, and it reserves at
        // least two lines of 0.9-scaled text plus 5 px per configured line.
        if (fields.stream().anyMatch(f -> f.getUsage() == FieldUsage.USAGE_IN_HINT)) {
            height += Math.max(2, entryPages.getDescMaxLines())*getFontHeight(0.9f) + 5*entryPages.getDescMaxLines();
        }
        // Adds one 0.8-scaled line per status field; count() returns a long, and the compound
        // assignment narrows the result back to int.
        height += fields.stream().filter(f -> f.getUsage() == FieldUsage.USAGE_IN_STATUS).count()* getFontHeight(0.8f);

        // Thumbnail space, thumbHeight plus 10 px, is reserved only when some field is used as the
        // icon.
        if (fields.stream().anyMatch(f -> f.getUsage() == FieldUsage.USAGE_IN_ICON)) {
            height += thumbHeight + 10;
        }

        // Adds 30 px when the library has trigger actions for the list-item entry context moment.
        if (!TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.LIST_ITEM_ENTRY_CONTEXT).isEmpty()) {
            height += 30;
        }

        if (isHaveListColor()) {
            height += 10;
        }

        height += 25; //spacing and buttons area

        return height;
    }

    @Override
    public void refresh() {
        UIUtils.forceGridRefreshOn(gridView);
    }

    @Override
    public void refresh(Entry entry) {
        // Setting the item at its own index makes the grid rebuild that card; an entry not in the
        // list is skipped.
        int index = gridView.getItems().indexOf(entry);
        if (index >= 0) {
            gridView.getItems().set(index, entry);
        }
    }

    @Override
    public void select(int index, String entryUUID) {

    }

    @Override
    public void selectAll() {
        // The anchor is left unchanged, so a following Shift click ranges from the previous
        // anchor.
        selectedEntries.setAll(gridView.getItems());
    }

    public void clearSelection() {
        selectedEntries.clear();
    }

    @Override
    public BooleanProperty visible() {
        return gridView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        return selectedEntry;
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    @Override
    public void setVisible(boolean visible) {

    }

    @Override
    protected List<Entry> getEntriesList() {
        return gridView.getItems();
    }

    /**
     * These are the only sizes offered in the menu; a stored size outside this list leaves every
     * radio item unselected.
     */
    private static final List<Integer> cardSizes = Arrays.asList(100, 150, 200, 300, 400, 500);

    public void customizeViewMainMenu(Menu viewMenu, LibraryController libraryController) {
        Menu cardsSizeMenu = new Menu(CommonStrings.getString("layers.type.cards.size"));
        cardsSizeMenu.setGraphic(new FontIcon("fth-maximize"));
        for(Integer size : cardSizes) {
            RadioMenuItem radioMenuItem = new RadioMenuItem(String.valueOf(size));
            // size is unboxed here, so the comparison with the int cellSize is by value.
            radioMenuItem.setSelected(cellSize == size);
            cardsSizeMenu.getItems().add(radioMenuItem);
            // The chosen size is stored per library and applied through reopenLibrary, since
            // cellSize and thumbHeight are only read in init.
            radioMenuItem.setOnAction(event -> {
                Database.DB.libraryOptionsInt(library.getUuid()).put("view_card_size", size);
                libraryController.reopenLibrary();
            });
        }
        viewMenu.getItems().addAll(new SeparatorMenuItem(), cardsSizeMenu);
    }
}
