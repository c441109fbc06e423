/*
 * Edits a LibraryFilter as a tree of AND/OR groups and per-field filter items. setFilter must run
 * first: it fills the add menu, rebuilds the tree from the filter's root group, and creates an
 * options node for each tree item. filterOptionsNodes maps each tree item to its node, and all
 * nodes are stacked in filterOptionsPane. Selecting a tree item shows only that item's node.
 * getResult walks the tree, reading the radio buttons and each field filter's saved rules from
 * those nodes, and returns a LibraryFilter with the original UUID.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class FilterDialogController extends BorderPane {
    public Button deleteFilterButton;
    /**
     * Kept from the filter being edited, so getResult returns a filter with the same UUID.
     */
    private String filterUUID;

    @FXML
    TextField name;
    @FXML
    MenuButton addFilterButton;
    @FXML
    TreeView filters;

    @FXML
    StackPane filterOptionsPane;

    /**
     * Field templates by UUID; filter items whose template UUID is absent here are left out of the
     * tree.
     */
    private Map<String, FieldTemplate> fields;

    /**
     * Each tree item's options node; getResult and showFilterOptions look nodes up here, so every
     * tree item needs an entry.
     */
    private Map<TreeItem, Node> filterOptionsNodes = new HashMap<>();

    public void setFilter(LibraryFilter filter, Map<String, FieldTemplate> fields){
        this.fields = fields;
        filterUUID = filter.getUuid();
        name.setText(filter.getName());


        // Only fields whose controller provides a filter can be added, and they are listed in
        // FieldTemplate's natural order.
        fields.values().stream()
                .filter(f -> f.getController().getFilter() != null)
                .sorted()
                .forEach(f -> {
                    MenuItem addField = new MenuItem(f.getTitle());
                    addField.setOnAction(event -> addFieldFilter(f));
                    addFilterButton.getItems().add(addField);
                });

        //populate filters

        TreeItem root = new TreeItem(new FilterTreeGroupValue(filter.getRootGroup().getGroupType()));
        root.setExpanded(true);
        populateFilterTree(root, filter.getRootGroup());
        //UI for root item
        createGroupOptions(root, filter.getRootGroup());
        filters.setRoot(root);

        // The listener is added after the root is set, then selectFirst fires it once so that only
        // the first row's options are visible.
        filters.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> showFilterOptions((TreeItem)newValue));
        filters.getSelectionModel().selectFirst();

        // Deleting is disabled when nothing is selected or the root group is selected.
        deleteFilterButton.disableProperty().bind(Bindings.createBooleanBinding(() ->
                filters.getSelectionModel().getSelectedItem() == null || filters.getSelectionModel().getSelectedItem() == filters.getRoot(), filters.getSelectionModel().selectedItemProperty()));
    }

    /**
     * Walks the filter depth first, keeping child order; each group gets its options node before
     * its own children are added.
     */
    private void populateFilterTree(TreeItem root, LibraryFilter.FilterGroup group){
        group.getChilds().forEach(c -> {
            if (c instanceof LibraryFilter.FilterItem){
                LibraryFilter.FilterItem filterItem = (LibraryFilter.FilterItem) c;
                //не добавляем фильтра на поля, которые удалены
                if (fields.containsKey(filterItem.getTemplateUUID())) {
                    TreeItem<FilterTreeItemValue> fieldTreeItem = new TreeItem(new FilterTreeItemValue((LibraryFilter.FilterItem) c));
                    root.getChildren().add(fieldTreeItem);
                    createFilterOptions(fieldTreeItem);
                }
            }
            if (c instanceof LibraryFilter.FilterGroup){
                LibraryFilter.FilterGroup filtergroup = (LibraryFilter.FilterGroup) c;
                TreeItem groupItem = new TreeItem(new FilterTreeGroupValue(filtergroup.getGroupType()));
                root.getChildren().add(groupItem);
                createGroupOptions(groupItem, filtergroup);
                populateFilterTree(groupItem, (LibraryFilter.FilterGroup) c);
            }
        });
    }



    public StringProperty nameProperty() {
        return name.textProperty();
    }

    /**
     * Hides the name row, for filters that are not saved under a name.
     */
    public void hideFilterName() {
        // Also unmanaging the parent makes the layout give the hidden row no space.
        name.getParent().setVisible(false);
        name.getParent().setManaged(false);
    }

    public LibraryFilter getResult(){
        return new LibraryFilter(filterUUID, name.getText(),
                getResultFilterGroup(filters.getRoot()));
    }

    /**
     * The group type comes from this item's radio buttons. Each child holding a
     * FilterTreeItemValue becomes a FilterItem with rules saved from its options node; any other
     * child is rebuilt as a nested group. For example, an AND root holding one field item and one
     * OR group yields FilterGroup(AND, [FilterItem, FilterGroup(OR, ...)]).
     */
    private LibraryFilter.FilterGroup getResultFilterGroup(TreeItem groupTreeItem) {
        LibraryFilter.FilterGroup group = new LibraryFilter.FilterGroup(getSelectedGroupType(filterOptionsNodes.get(groupTreeItem)));
        groupTreeItem.getChildren().forEach(c -> {
            Object value = ((TreeItem)c).getValue();
            if (value instanceof FilterTreeItemValue){
                LibraryFilter.FilterItem filterItem = ((FilterTreeItemValue) value).filterItem;
                IFieldFilter filter = fields.get(filterItem.getTemplateUUID()).getController().getFilter();
                group.getChilds().add(
                      new LibraryFilter.FilterItem(filterItem.getTemplateUUID(),
                            filter.saveRule(filterOptionsNodes.get(c))));

            } else {
                group.getChilds().add(getResultFilterGroup((TreeItem)c));
            }
        });
        return group;
    }

    /**
     * Expects a node built by createGroupOptions; if the radio button with id "and" is not
     * selected, the group counts as OR.
     */
    private int getSelectedGroupType(Node groupOptionsNode) {
        return ((RadioButton)groupOptionsNode.lookup("#and")).isSelected() ?
                LibraryFilter.FilterGroup.GROUP_BY_AND : LibraryFilter.FilterGroup.GROUP_BY_OR;
    }

    /**
     * The field's filter builds the options node from the item's current rules; the node joins the
     * stacked pane and the map.
     */
    private void createFilterOptions(TreeItem<FilterTreeItemValue> treeItem){
        LibraryFilter.FilterItem filterItem = treeItem.getValue().filterItem;
        IFieldFilter filter = getFilterTemplate(filterItem).getController().getFilter();

        Node node = filter.createFilterOption(filterItem.getRules(), getFilterTemplate(filterItem));
        filterOptionsNodes.put(treeItem, node);
        filterOptionsPane.getChildren().add(node);
    }

    private void createGroupOptions(TreeItem groupTreeItem, LibraryFilter.FilterGroup group){
        ToggleGroup toggleGroup = new ToggleGroup();

        RadioButton groupByAnd = new RadioButton(CommonStrings.getString("filter.group_and"));
        groupByAnd.setToggleGroup(toggleGroup);
        groupByAnd.setId("and");

        RadioButton groupByOr = new RadioButton(CommonStrings.getString("filter.group_or"));
        groupByOr.setToggleGroup(toggleGroup);
        groupByOr.setId("or");

        // Any group type other than AND preselects the OR button.
        toggleGroup.selectToggle(group.getGroupType() == LibraryFilter.FilterGroup.GROUP_BY_AND ? groupByAnd : groupByOr);
        VBox vbox = new VBox(5, groupByAnd, groupByOr);
        filterOptionsPane.getChildren().add(vbox);
        filterOptionsNodes.put(groupTreeItem, vbox);

        // Replacing the tree item's value, rather than changing it in place, makes the tree redraw
        // the label with the new AND/OR text.
        toggleGroup.selectedToggleProperty().addListener(
                (observable, oldValue, newValue)
                        -> groupTreeItem.setValue(
                        new FilterTreeGroupValue(getSelectedGroupType(filterOptionsNodes.get(groupTreeItem)))));
    }

    /**
     * Hides every options node, then shows the selected item's node; with no node found, all stay
     * hidden.
     */
    private void showFilterOptions(TreeItem item){
        filterOptionsPane.getChildren().stream().forEach(n -> n.setVisible(false));
        Node node = filterOptionsNodes.get(item);
        if (node != null) node.setVisible(true);
    }

    private void addFieldFilter(FieldTemplate f) {
        // A new field item starts with the filter's default rules.
        LibraryFilter.FilterItem filterItem = new LibraryFilter.FilterItem(f.getUuid(), f.getController().getFilter().createDefaultRules());

        // The new item goes into the selected group, or into the group that holds the selected
        // item; with no selection, into the root group.
        TreeItem groupTreeItem = getSelectedFilterGroupTreeItem();
        TreeItem<FilterTreeItemValue> fieldTreeItem = new TreeItem(new FilterTreeItemValue(filterItem));
        groupTreeItem.getChildren().add(fieldTreeItem);
        createFilterOptions(fieldTreeItem);
        filters.getSelectionModel().select(fieldTreeItem);
    }

    private TreeItem getSelectedFilterGroupTreeItem() {
        TreeItem item = (TreeItem) filters.getSelectionModel().getSelectedItem();
        if (item == null) return filters.getRoot();
        // A selected group receives new items itself; a selected field item passes them to its
        // parent group.
        return (item.getValue() instanceof FilterTreeGroupValue) ? item : item.getParent();
    }

    public void onDeleteFilterItem(ActionEvent actionEvent) {
        TreeItem treeItem = ((TreeItem) filters.getSelectionModel().getSelectedItem());
        // The root group cannot be deleted.
        if (filters.getRoot() == treeItem) return;

        treeItem.getParent().getChildren().remove(treeItem);

        Node optionNode = filterOptionsNodes.get(treeItem);
        filterOptionsPane.getChildren().remove(optionNode);
        filterOptionsNodes.remove(treeItem);
        // Reselecting the first row makes an options node visible again after the deleted one is
        // gone.
        filters.getSelectionModel().selectFirst();
    }

    private FieldTemplate getFilterTemplate(LibraryFilter.FilterItem filterItem){
        return fields.get(filterItem.getTemplateUUID());
    }

    /**
     * Tree label for a group; the tree displays toString, which gives the localized AND or OR
     * text.
     */
    private class FilterTreeGroupValue{
        private int groupType;

        public FilterTreeGroupValue(int groupType) {
            this.groupType = groupType;
        }

        @Override
        public String toString() {
            return CommonStrings.getString(groupType == LibraryFilter.FilterGroup.GROUP_BY_AND ?
                    "filter.group_and" : "filter.group_or");
        }
    }

    /**
     * Wraps a filter item so the tree shows its field title; as an inner class it can reach
     * getFilterTemplate.
     */
    public class FilterTreeItemValue {
        private LibraryFilter.FilterItem filterItem;

        public FilterTreeItemValue(LibraryFilter.FilterItem filterItem) {
            this.filterItem = filterItem;
        }

        @Override
        public String toString() {
            return getFilterTemplate(filterItem).getTitle();
        }
    }
}
