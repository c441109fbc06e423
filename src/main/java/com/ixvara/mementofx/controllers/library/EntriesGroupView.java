/*
 * Shows entries as a tree whose nested groups come from the values of the library's group fields,
 * one tree level per field, with entries as leaves. init stores the entry list, group options and
 * access manager, and must run before onLoadEntries. onLoadEntries installs the cell factory and
 * rebuilds the whole tree through buildThree: each entry's path of trimmed field values finds or
 * creates its chain of groups, groups are sorted level by level, and per-group aggregations are
 * computed. Path keys in pathThree drive both tree building and the saved set of expanded groups.
 * Two selection listeners turn the tree selection into selectedEntry and selectedEntries, which
 * hold entries only and are what callers observe.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntriesTreeCell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.apache.commons.lang3.StringUtils;

public class EntriesGroupView implements IEntriesView {
    private TreeView treeView;
    private ObservableList<Entry> entries;
    private GroupOptions groupOptions;
    /**
     * Maps the escaped path key of a group to its group TreeItem; filled by getParent and
     * createPath during a build and cleared at the start of each build.
     */
    private Map<String, TreeItem> pathThree = new HashMap<>();
    /**
     * Maps an entry UUID to its leaf TreeItem, so refresh, select and removal find the leaf
     * without walking the tree.
     */
    private Map<String, TreeItem> entryTree = new HashMap<>();
    /**
     * Kept in step with the tree's selected leaves by the listener in optionSelectionModel; group
     * rows never enter it.
     */
    private ObservableList<Entry> selectedEntries = FXCollections.observableArrayList();
    private ObjectProperty<Entry> selectedEntry = new SimpleObjectProperty<>();
    private LibraryAccessManager accessManager;

    public EntriesGroupView(){
        treeView = new TreeView();
        TreeItem root = new TreeItem("Entries");
        root.setExpanded(true);
        treeView.setStyle("-fx-background-insets: 0;");
        treeView.setVisible(false);
        treeView.setShowRoot(false);
        treeView.setRoot(root);
        optionSelectionModel();
    }

    private void optionSelectionModel(){
        treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // When the focused selection is a group row, selectedEntry is cleared rather than left on
        // the previous entry.
        treeView.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if(newValue != null && ((TreeItem)newValue).getValue() instanceof Entry){
                        selectedEntry.set((Entry) ((TreeItem)newValue).getValue());
                    }else{
                        selectedEntry.set(null);
                    }
                }
        );
        treeView.getSelectionModel().getSelectedItems().addListener(
                (ListChangeListener)c -> {
                    while (c.next()){
                        // Removed rows are handled before the range check, so deselections still
                        // apply when the additions of the same change are skipped.
                        c.getRemoved().stream()
                                .filter(o -> o != null && ((TreeItem)o).getValue() instanceof Entry)
                                .forEach(o -> {
                                    Entry e = (Entry) ((TreeItem)o).getValue();
                                    selectedEntries.remove(e);
                                });
                        // skip additions whose range lies outside the current list
                        if(c.getFrom() < 0 ||  c.getTo() > c.getList().size()){
                            continue;
                        }
                        // getAddedSubList takes a sublist of the current selection from getFrom to
                        // getTo, so an out-of-range change would throw here; the contains check
                        // keeps an entry from being listed twice.
                        c.getAddedSubList().stream()
                                .filter(o -> o != null && ((TreeItem)o).getValue() instanceof Entry)
                                .forEach(o -> {
                                    Entry e = (Entry) ((TreeItem)o).getValue();
                                    if(!selectedEntries.contains(e)){
                                        selectedEntries.add(e);
                                    }
                                });
                    }
                }
        );
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.entries = entries;
        this.groupOptions = library.getGroupOptions();
        // Only removals are handled; added entries appear only after the next full rebuild in
        // onLoadEntries.
        this.entries.addListener(
                (ListChangeListener<Entry>) c -> {
                    while (c.next()){
                        if(c.wasRemoved()){
                            c.getRemoved().forEach(this::removeFromTree);
                        }
                    }
                }
        );
        this.accessManager = accessManager;
        return treeView;
    }

    private void removeFromTree(Entry e){
        TreeItem treeItem = entryTree.get(e.getUUID());
        if(treeItem != null){
            TreeItem parent = treeItem.getParent();
            parent.getChildren().remove(treeItem);
            entryTree.remove(e.getUUID());
            //Удаляем последнюю группу для коллекции не кроме корневой
            if(parent.getChildren().size() == 0 && parent != treeView.getRoot()){
                parent.getParent().getChildren().remove(parent);
            }
        }
    }

    private void buildThree(Map<String, FieldTemplate> fields){
        // Every rebuild starts from an empty tree, empty caches and an empty selection, so nothing
        // from the previous build carries over.
        treeView.getRoot().getChildren().clear();
        pathThree.clear();
        entryTree.clear();
        selectedEntries.clear();
        groupValueFields.clear();
        selectedEntry.set(null);
        for(Entry e : entries){
            TreeItem<Entry> treeItem = new TreeItem<>(e);
            // Entries that have none of the group fields get an empty path and land directly under
            // the root.
            getParent(treeView.getRoot(), getEntryPath(e)).getChildren().add(treeItem);
            entryTree.put(e.getUUID(), treeItem);
        }
        // Sorting runs only after all entries are placed, because groupValueFields must hold a
        // field for every group value before GroupComparator can compare them.
        sortGroupItems(treeView.getRoot(), 0);
        calcAggr(fields);
    }

    private void sortGroupItems(TreeItem root, int level){
        // The comparator for this depth looks up keys that getEntryPath wrote for the same level.
        root.getChildren().sort(new GroupComparator(level));
        root.getChildren().forEach(o -> {
            // Leaves have no children, so recursion only descends into groups.
            if(((TreeItem) o).getChildren().size() > 0){
                sortGroupItems((TreeItem) o, level+1);
            }
        });
    }

    private void calcAggr(Map<String, FieldTemplate> fields){
        // Only fields that the access manager reports as visible are aggregated.
        AggrBuilder aggrBuilder = new AggrBuilder(accessManager.visibleFields(fields.values()));
        calcAggr(aggrBuilder, treeView.getRoot());
    }

    private void calcAggr(AggrBuilder aggrBuilder, TreeItem root){
        // The root holds a plain string, not a GroupValueItem, so it gets no aggregation.
        if(root !=treeView.getRoot()){
            // A group's aggregation covers every entry below it, including those in nested
            // subgroups, because listEntriesByGroup recurses.
            List<Entry> groupEntries = listEntriesByGroup(root);
            ((GroupValueItem)root.getValue()).aggregation = aggrBuilder.calc(groupEntries);
        }
        root.getChildren().forEach(o -> {
            if(((TreeItem) o).getChildren().size() > 0){
                calcAggr(aggrBuilder, (TreeItem) o);
            }
        });
    }

    private List<Entry> listEntriesByGroup(TreeItem group){
        List<Entry> result = new ArrayList<>();
        group.getChildren().forEach(o -> {
            Object value = ((TreeItem)o).getValue();
            if(value instanceof Entry){
                result.add((Entry) value);
            }else{
                result.addAll(listEntriesByGroup((TreeItem) o));
            }
        });
        return result;
    }

    /**
     * Orders sibling groups at one depth by their representative field values, using the
     * comparison of the field template's controller.
     */
    private class GroupComparator implements Comparator<TreeItem>{
        private int level;

        public GroupComparator(int level) {
            this.level = level;
        }

        @Override
        public int compare(TreeItem o1, TreeItem o2) {
            EntryField field1 = groupValueFields.get(level+ "_*_"+ o1.getValue());
            EntryField field2 = groupValueFields.get(level+ "_*_"+ o2.getValue());
            // Two missing representatives count as equal, and a group without one sorts before any
            // group that has one.
            return field1 == field2 ? 0 : field1==null ? -1 : field2==null ? 1 : field1.getTemplate().getController().compare(field1, field2);
        }
    }

    /**
     * Returns the group item for a full path, creating and caching it on first use; an empty path
     * yields the root itself.
     */
    private TreeItem getParent(TreeItem root, List<String> path){
        String key = getPathKey(path);
        TreeItem parent = pathThree.get(key);
        if(parent==null){
            parent = createPath(root, path);
            pathThree.put(key, parent);
        }
        return parent;
    }

    private String getPathKey(List<String> path){
        // Backslashes are escaped before underscores so the joined key stays unambiguous: the path
        // a_b, c becomes a\_b_c while a, b_c becomes a_b\_c.
        return path.stream().map(p -> p.replace("\\", "\\\\").replace("_", "\\_")).collect(Collectors.joining("_"));
    }

    /**
     * Walks the path one prefix at a time, reusing cached groups and creating missing ones under
     * the current node.
     */
    private TreeItem createPath(TreeItem root, List<String> path){
        TreeItem groupItem=null;
        final List<String> curPath = new ArrayList<>(path.size());
        for (String p : path) {
            curPath.add(p);
            String curPathKey = getPathKey(curPath);
            groupItem = pathThree.get(curPathKey);
            if(groupItem!=null){
                root = groupItem;
                continue;
            }
            groupItem = new TreeItem(new GroupValueItem(p));
            root.getChildren().add(groupItem);
            root = groupItem;
            // Intermediate prefixes are cached here; the full path is cached by getParent after
            // this returns.
            if(curPath.size() < path.size()){
                pathThree.put(curPathKey, groupItem);
            }
        }
        // With an empty path the loop never runs and the starting root is returned.
        return groupItem!=null ? groupItem : root;
    }

    /**
     * Holds, per depth and trimmed value, the first entry field seen with that value;
     * GroupComparator uses it as the sort key for the matching group.
     */
    private Map<String, EntryField> groupValueFields = new HashMap<>();
    private List<String> getEntryPath(Entry e){
        List<String> path = new ArrayList<>();
        int level = 0;
        for (String uuid : groupOptions.getFields()) {
            EntryField field = e.getField(uuid);
            // level counts only fields the entry actually has, so it equals the position of value
            // in the returned path.
            if(field==null)continue;
            // A null string value becomes empty and surrounding spaces are dropped, so " a" and
            // "a" fall into the same group.
            String value = StringUtils.trimToEmpty(field.getStringValue());
            if(!groupValueFields.containsKey(level+ "_*_"+value)){
                groupValueFields.put(level+ "_*_"+value, field);
            }
            level++;
            path.add(value);
        }
        return path;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments) {
        // The cell factory captures the favorites set and comments list passed here, and it is
        // replaced on each load before the tree is rebuilt.
        treeView.setCellFactory(param -> new EntriesTreeCell(contextMenu, (entry)->{return favorites.contains(entry.getUUID());}, IEntriesView.commentCounter(comments)));
        buildThree(fields);
    }

    @Override
    public void refresh() {
        for(Entry e : selectedEntries){
            TreeItem treeItem = entryTree.get(e.getUUID());
            if(treeItem!=null){
                // Setting null and then the entry again makes the item report a value change even
                // when the entry object is the same, so its cell redraws.
                treeItem.setValue(null);
                treeItem.setValue(e);
            }
        }
    }

    @Override
    public void refresh(Entry entry) {
        TreeItem treeItem = entryTree.get(entry.getUUID());
        if(treeItem!=null){
            treeItem.setValue(null);
            treeItem.setValue(entry);
        }
    }

    @Override
    public void select(int index, String entryUUID) {
        TreeItem treeItem = entryTree.get(entryUUID);
        if(treeItem != null){
            treeView.getSelectionModel().select(treeItem);
            // Focus and scrolling use the selected item's row index in the tree's current expanded
            // layout.
            treeView.getFocusModel().focus(treeView.getSelectionModel().getSelectedIndex());
            treeView.scrollTo(treeView.getSelectionModel().getSelectedIndex());
            expandAll(treeItem);
        }
    }

    /**
     * Expands every ancestor up to and including the root, so the leaf becomes reachable.
     */
    private void expandAll(TreeItem treeItem){
        while(treeItem.getParent()!=null){
            treeItem.getParent().setExpanded(true);
            treeItem = treeItem.getParent();
        }
    }

    @Override
    public void selectAll() {
        treeView.getSelectionModel().selectAll();
    }

    @Override
    public BooleanProperty visible() {
        return treeView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        return selectedEntry;
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    /**
     * Value of a group row: the shared field value that the cell shows, plus the aggregation lines
     * that calcAggr stores for the group.
     */
    public static class GroupValueItem{

        public GroupValueItem(String value) {
            this.value = value;
        }

        public String value;
        public List<String> aggregation = new ArrayList<>();

        @Override
        public String toString() {
            return value;
        }
    }

    @Override
    public Object onSaveState() {
        // The saved state is the set of path keys of expanded groups, which still matches after a
        // rebuild because the keys depend only on the group values.
        return pathThree.entrySet().stream()
                .filter(e -> e.getValue().isExpanded())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    @Override
    public void onRestoreState(Object s) {
        // The state must be a Set<String> as produced by onSaveState; only groups present in the
        // current tree are expanded, and none are collapsed.
        Set<String> expandedGroups = (Set<String>) s;
        pathThree.entrySet().stream()
                .filter(e -> expandedGroups.contains(e.getKey()))
                .forEach(e -> e.getValue().setExpanded(true));
    }

    @Override
    public void setVisible(boolean visible) {
        treeView.setVisible(visible);
    }
}
