/*
 * Edits and displays a field whose choices form a tree, storing the selection as the choice items'
 * integer codes joined with commas. The parser, the table edit commit and the popup saver all
 * write content in that comma-joined form. Card editing puts a MenuButton into an HBox, with the
 * ChoiceTreeView as its single custom menu item; getMenuButton and getEditTreeView read that same
 * layout back. List editing opens a PopOver tree instead, with at most one open per field
 * template, tracked in a static map. Displayed text uses either item titles or full paths,
 * depending on an option bit.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ChoiceItemsTreeController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.TreeFieldExporter;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.TreeFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.TreeContentDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.dialogs.EditTreeItemDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.TreeFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.TreeFieldGroupBuilder;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.ChoiceTreeTableCell;
import com.ixvara.mementofx.ui.controls.ChoiceTreeView;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.util.Callback;

import org.controlsfx.control.PopOver;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Scriptable;

public class TreeFieldController extends MultiChoiceFieldController {

    /**
     * Each option is a different power of two, so the three flags occupy separate bits in the
     * template's extra options.
     */
    private static final int MULTISELECTION_OPTION = 64;
    private static final int EXPAND_ALL_OPTION = 128;
    private static final int DISPLAY_ITEM_PATH = 256;

    public void setAllowMultiSelection(FieldTemplate field, boolean allow) {
        setExOptionValue(field, MULTISELECTION_OPTION, allow);
    }

    public boolean isAllowMultiSelection(FieldTemplate field) {
        return isExOptionSet(field, MULTISELECTION_OPTION);
    }

    public void setExpandAllByDefault(FieldTemplate field, boolean allow) {
        setExOptionValue(field, EXPAND_ALL_OPTION, allow);
    }

    public boolean isExpandAllByDefault(FieldTemplate field) {
        return isExOptionSet(field, EXPAND_ALL_OPTION);
    }

    public void setDisplayItemPath(FieldTemplate field, boolean allow) {
        setExOptionValue(field, DISPLAY_ITEM_PATH, allow);
    }

    public boolean isDisplayItemPath(FieldTemplate field) {
        return isExOptionSet(field, DISPLAY_ITEM_PATH);
    }


    @Override
    public String getTitle() { return "field.type.tree"; }

    @Override
    public String getCode() {
        return "ft_tree";
    }

    public List<ChoiceItem> flatItems(FieldTemplate field) {
        // Flattens the tree into one list. Every lookup below walks this list, so results come out
        // in tree order, not selection order.
        return ChoiceItem.flatItems(listItems(field).list());
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate field, final ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<ChoiceItemsTreeController> loader = new FXMLLoaderHelper<>("/views/choice_items_tree.fxml");
        // Edits the item list itself, not an entry's value; the callback saves the edited items
        // together with the chosen sort flag.
        loader.getController().setChoiceItems(listItems(field, false), (items, sort)
                -> saveItems(field, items, sort, false));

        return loader.getLayout();
    }

    @Override
    public String getStringValue(EntryField field, String splitter) {
        Set<Integer> selected = getSelectedItemCodes(field);
        return getStringValue(field.getTemplate(), splitter, selected);
    }

    @NotNull
    private String getStringValue(FieldTemplate field, String splitter, Set<Integer> selected) {
        // Keeps the flattened items whose code is in selected and maps each to its title or full
        // path. Example: flat order codes 2 then 5, titled "A" and "B", selected {5, 2}, splitter
        // ", " gives "A, B". Codes not found among the template's items are dropped.
        List<ChoiceItem> items = listItems(field).list();
        boolean fullPath = isDisplayItemPath(field);
        return flatItems(field).stream().filter(i -> selected.contains(i.code))
                .map(i -> fullPath ? i.getFullPath(items) : i.title)
                .collect(Collectors.joining(splitter));
    }


    @Override
    protected ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane parent) {
        ChoiceItems choiceItems = listItems(field.getTemplate());

        MenuButton mb = new MenuButton(getStringValue(field));

        String splitter = getMultiJsonOptions(field.getTemplate()).getDelimiter();
        final ChoiceTreeView itemsTree = new ChoiceTreeView(isAllowMultiSelection(field.getTemplate()), choiceItems.list(), getSelectedItemCodes(field));
        // Keeps the button text in step with the tree; every change to the selected set rebuilds
        // the text with the multi-option delimiter.
        itemsTree.getSelected().addListener((SetChangeListener<Integer>) c -> mb.setText(getStringValue(field.getTemplate(), splitter, itemsTree.getSelected())));

        itemsTree.buildItemsTree(isExpandAllByDefault(field.getTemplate()));
        CustomMenuItem customMenuItem = new CustomMenuItem(itemsTree);
        // Keeps the menu open while tree nodes are clicked, so several items can be picked in one
        // opening.
        customMenuItem.setHideOnClick(false);

        mb.getItems().add(customMenuItem);
        // getMenuButton reads child 0, so this layout only works when hBox was empty before this
        // add.
        hBox.getChildren().add(mb);
        mb.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(mb, Priority.ALWAYS);

        // Returns no per-item controls; the selection lives in the tree's selected set and is read
        // back through getEditTreeView.
        return FXCollections.emptyObservableList();
    }

    @Override
    protected String getEditInListButtonIconId(EntryField field) {
        Set<Integer> selected = getSelectedItemCodes(field);
        // Uses the icon of the first selected item, in tree order, that has one; otherwise it
        // falls back to the generic list icon id.
        return (String) flatItems(field.getTemplate()).stream().filter(i -> selected.contains(i.code))
                .filter(ChoiceItem::isHaveIcon)
                .map(c -> c.icon).findFirst()
                .orElse("field_general_flat:list.png");
    }

    @Override
    public Node createEditInList(Entry entry, EntryField field) {
        Button button = new Button();
        button.setFocusTraversable(false);
        button.setContentDisplay(ContentDisplay.CENTER);
        button.getStyleClass().add("menu-button-without-arrow");

        // The icon is loaded at size 32 and then scaled down to 24 by 24.
        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadIconById(getEditInListButtonIconId(field), 32));
        imageView.setFitHeight(24);
        imageView.setFitWidth(24);
        button.setGraphic(imageView);

        button.setOnAction(event -> showPopupTreeView(entry, field, button));
        return button;
    }

    private void showPopupTreeView(Entry entry, EntryField field, Button button) {
        showPopupTreeView(entry, field, button, selected -> {
            // Writes the selected codes as a comma-joined string through entry.editField, using
            // the library found by the template's library UUID; the final callback does nothing.
            entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()),
                    field, selected,
                    (s, fieldEntity) -> fieldEntity.getContent().setStringContent(s.stream().map(String::valueOf).collect(Collectors.joining(","))),
                    () -> {});
        });
    }

    public void showPopupTreeView(Entry entry, EntryField field, Button button, final Consumer<Set<Integer>> saver) {
        ChoiceItems choiceItems = listItems(field.getTemplate());

        final ChoiceTreeView itemsTree = new ChoiceTreeView(isAllowMultiSelection(field.getTemplate()), choiceItems.list(), getSelectedItemCodes(field));
        itemsTree.buildItemsTree(isExpandAllByDefault(field.getTemplate()));

        // Only codes of items that pass filterItemsByDepends for this entry go to the tree's
        // filter.
        Set<Integer> filteredItems = filterItemsByDepends(entry, field, ChoiceItem.flatItems(choiceItems.list()))
                .map(ChoiceItem::getCode).collect(Collectors.toSet());
        itemsTree.setFilter(filteredItems);

        // A second click while this template's popup is open hides it and returns; the tree built
        // above is then discarded. The map is keyed by template UUID, not by entry, so one popup
        // per field is open at a time across all entries.
        if (currentEditFieldPopOvers.containsKey(field.getTemplate().getUuid())) {
            currentEditFieldPopOvers.get(field.getTemplate().getUuid()).hide();
            return;
        }

        PopOver popup = new PopOver(itemsTree);
        popup.setTitle(field.getTemplate().getTitle());

        Bounds bounds = button.getBoundsInLocal();
        Bounds screenBounds = button.localToScreen(bounds);
        // Puts the arrow at the top when the button's top edge lies in the upper half of the
        // primary screen. Example: screen height 1080 and minY 300 gives 300 < 540, so TOP_LEFT;
        // minY 800 gives BOTTOM_LEFT.
        popup.setArrowLocation(screenBounds.getMinY() < (Screen.getPrimary().getBounds().getHeight() / 2.0)
                ? PopOver.ArrowLocation.TOP_LEFT : PopOver.ArrowLocation.BOTTOM_LEFT);

        popup.setCloseButtonEnabled(true);
        popup.setHeaderAlwaysVisible(true);

        popup.setOnHidden(t -> {
            // Removing the entry here is what lets the next click open a new popup.
            currentEditFieldPopOvers.remove(field.getTemplate().getUuid());
            // Saves only when the tree's selection differs from the stored codes, so closing
            // without changes writes nothing.
            if (!getSelectedItemCodes(field).equals(itemsTree.getSelected())) {
                saver.accept(itemsTree.getSelected());
            }
        });

        popup.show(button);
        // Registered after show, so the map never holds a popup that was never shown.
        currentEditFieldPopOvers.put(field.getTemplate().getUuid(), popup);
    }

    @Override
    protected Stream<String> getCheckedItemCodes(Node node) {
        // Codes are returned as strings, one per selected item, in set iteration order.
        return getEditTreeView(node).getSelected().stream().map(String::valueOf);
    }

    public MenuButton getMenuButton(Node node) {
        // Relies on the layout built in addUIControlsToCardEdit; any other node fails the cast.
        HBox hBox = (HBox) node; //container
        return (MenuButton) hBox.getChildren().get(0);
    }

    public ChoiceTreeView getEditTreeView(Node editNode) {
        MenuButton menuButton = getMenuButton(editNode);
        return (ChoiceTreeView) ((CustomMenuItem) menuButton.getItems().get(0)).getContent();
    }

    @Override
    public void setEditFieldChangeListener(Node editView, EntryField field, final Callback<EntryField, Void> listener) {
        // Fires once per change to the set, so clearing and refilling it in setCardEditValue calls
        // the listener several times.
        getEditTreeView(editView).getSelected().addListener((SetChangeListener<Integer>) observable -> listener.call(field));
    }

    @Override
    protected FieldPropertiesBuilder fieldPropertiesBuilder(FieldTemplate field, ILibraryFieldsGetter controller) {
        // Adds the three tree options as boolean properties, each read from and written back to
        // its option bit.
        return super.fieldPropertiesBuilder(field, controller)
                .add("tree_field_multiselect", Boolean.class, isAllowMultiSelection(field), b -> setAllowMultiSelection(field, b))
                .add("tree_field_expand", Boolean.class, isExpandAllByDefault(field), b -> setExpandAllByDefault(field, b))
                .add("tree_field_full_path", Boolean.class, isDisplayItemPath(field), b -> setDisplayItemPath(field, b));
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty valid) {
        // The edit is valid only while at least one item is selected; the binding tracks the
        // selected set live.
        valid.bind(Bindings.size(getEditTreeView(node).getSelected()).isNotEqualTo(0));
        return true;
    }

    @Override
    public IFieldParser getFieldParser() {
        // Parsed items are stored by code, comma-joined, matching the format getSelectedItemCodes
        // reads.
        return new TreeFieldParser(true, (field, choiceItems) ->
                field.getContent().setStringContent(choiceItems.stream().map(i -> String.valueOf(i.code)).collect(Collectors.joining(","))));
    }

    @Override
    public IFieldExporter getExporter() {
        return new TreeFieldExporter();
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object newValue) {
        ObservableSet<Integer> selected = getEditTreeView(node).getSelected();
        // Clearing first means a null value leaves an empty selection.
        selected.clear();

        if (newValue == null)
            return;

        try {
            // Parses the comma-delimited text against the template. Codes are added both from the
            // result callback and from the per-item listener; because the target is a set, an item
            // reported twice is kept once.
            new TreeFieldParser(isAllowMultiSelection(field.getTemplate()),
                    (f, choiceItems) -> choiceItems.forEach(c -> selected.add(c.getCode())))
                    .setItemAddListener(item -> selected.add(item.getCode()))
                    .parse(field, newValue.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));

        } catch (IFieldParser.FieldParseException e) {
            // A parse failure is only printed, not rethrown.
            e.printStackTrace();
        }

    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(),
                new TreeContentDependType());
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<List<ChoiceItem>> column = new FieldTableColumn<>(field);
        // The flattened list, tree, delimiter and path flag are captured once when the column is
        // built, so later template changes show up only in a newly created column.
        final List<ChoiceItem> flatItems = flatItems(field);

        final ChoiceItems items = listItems(field);
        String delimiter = getMultiJsonOptions(field).getDelimiter();
        boolean isFullPath = isDisplayItemPath(field);

        column.setCellFactory(call -> new ChoiceTreeTableCell(field, isFullPath, delimiter, items));
        column.setCellValueFactory(cellData -> {
            // The cell value holds the selected items in tree order.
            final Set<Integer> selected = getSelectedItemCodes(cellData.getValue().getField(field.getUuid()));

            return new SimpleObjectProperty<>(flatItems.stream().filter(c -> selected.contains(c.getCode()))
                    .collect(Collectors.toList()));
        });

        column.setOnEditCommit(TableUtils.<List<ChoiceItem>>createOnEditHandler(library, field,
                (val, inst) -> inst.getContent().setStringContent(val.stream().map(i -> String.valueOf(i.code))
                        .collect(Collectors.joining(",")))));

        return column;
    }

    @Override
    protected LibraryFilter.FilterItem createAutoTabFilterItem(FieldTemplate fieldTemplate, ChoiceItem item) {
        // The auto-tab filter matches entries whose selection contains this single item's code.
        return new LibraryFilter.FilterItem(fieldTemplate.getUuid(), new TreeFieldFilter.TreeFieldFilterRule().addCode(item.code));
    }

    @Override
    public IFieldFilter getFilter() {
        return new TreeFieldFilter();
    }

    private Set<String> getDependMasterValues(Set<Integer> selected, FieldTemplate field) {
        final List<ChoiceItem> items = listItems(field).list();
        // For each selected item, every item returned by getPathItems contributes its code. The
        // result is a set of code strings, so shared path items appear once.
        return flatItems(field).stream().filter(i -> selected.contains(i.getCode())).flatMap(i -> i.getPathItems(items).stream())
                .map(i -> String.valueOf(i.code)).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate field) {
        return getDependMasterValues(getEditTreeView(editView).getSelected(), field);
    }

    @Override
    public Set<String> getViewDependMasterValues(EntryField field) {
        return getDependMasterValues(getSelectedItemCodes(field), field.getTemplate());
    }

    @Override
    public List<DependValue> getDependMasterValues(FieldTemplate field) {
        final List<ChoiceItem> items = listItems(field).list();
        // Offers one depend value per item in the whole tree, labelled with its full path and
        // keyed by its code as a string.
        return flatItems(field).stream().map(c -> new DependValue(c.getFullPath(items), String.valueOf(c.code)))
                .collect(Collectors.toList());
    }

    @Override
    public String getRawStringValue(EntryField field) {
        final List<ChoiceItem> items = listItems(field.getTemplate()).list();
        // Always uses full paths joined by commas, whatever the path-display option and delimiter
        // are set to.
        return getSelected(field).stream().map(i -> i.getFullPath(items))
                .collect(Collectors.joining(","));
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        final List<ChoiceItem> items = listItems(field.getTemplate()).list();
        // Scripts get a list of full paths for the selected items, in tree order.
        return new ScriptableList(scope, getSelected(field).stream()
                .map(i -> i.getFullPath(items))
                .collect(Collectors.toList()));
    }

    private List<ChoiceItem> getSelected(EntryField field) {
        Set<Integer> selected = getSelectedItemCodes(field);
        return flatItems(field.getTemplate()).stream().filter(i -> selected.contains(i.getCode())).collect(Collectors.toList());
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        FlowPane flowPane = new FlowPane(Orientation.HORIZONTAL, 5, 5);

        final List<ChoiceItem> items = listItems(field.getTemplate()).list();
        boolean isFullPath = isDisplayItemPath(field.getTemplate());

        // Adds one label per selected item, in tree order, with 5-pixel gaps both ways.
        getSelected(field).forEach(i -> flowPane.getChildren().add(createCardViewItemNode(items, i, isFullPath)));

        return flowPane;
    }

    private Node createCardViewItemNode(List<ChoiceItem> items, ChoiceItem item, boolean isFullPath) {
        Label label = new Label(isFullPath ? item.getFullPath(items) : item.title);
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setStyle("-fx-font-size:14;");

        // Colors the text only when the item asks for colored text and has a color.
        if (item.useColorForText && item.color != null)
            label.setTextFill(ColorUtils.colorFromInt(item.color));
        if (item.isHaveIcon())
            label.setGraphic(new ImageView(item.getIcon(16)));

        return label;
    }


    @Override
    protected void openDialogEditNewRowAndAdd(Node node, EntryField field) {
        EditTreeItemDialog dialog = new EditTreeItemDialog(listItems(field.getTemplate()).list());

        MementoApp.app.initTheme(dialog);
        dialog.showAndWait().ifPresent(p -> {
            // Reloads the item list after the dialog closes, then creates the new item from the
            // dialog's key and value pair and saves the whole list with its sort flag.
            ChoiceItems choiceItems = listItems(field.getTemplate(), false);
            ChoiceItem newItem = choiceItems.create(p.getKey(), p.getValue());

            saveItems(field.getTemplate(), choiceItems.list(), choiceItems.isSort(), true);
            // Adding to the open tree comes after saving, so the tree receives the saved item
            // list.
            addItemToCardEdit(node, newItem, field.getTemplate());
        });
    }

    @Override
    protected void addItemToCardEdit(Node node, ChoiceFieldControllerBase.ChoiceItem item, FieldTemplate template) {
        ChoiceTreeView treeView = getEditTreeView(node);
        // Passes the freshly loaded item list so the tree can place the new item among its current
        // items.
        treeView.onAddNewItem(listItems(template).list(), item);
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new TreeFieldGroupBuilder();
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        final List<ChoiceItem> items = listItems(field.getTemplate()).list();
        // Returns the same full paths as getRawStringValue, one list element per selected item and
        // not joined.
        return getSelected(field).stream().map(i -> i.getFullPath(items))
                .collect(Collectors.toList());
    }

    /**
     * Shared by every instance of this controller; a popup is added when shown and removed in its
     * hidden handler.
     */
    private static final Map<String, PopOver> currentEditFieldPopOvers = new HashMap<>();

}
