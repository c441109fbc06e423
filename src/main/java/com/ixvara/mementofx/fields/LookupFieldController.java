/*
 * Turns a lookup field into the current entries of another library on every call. getEntries reads
 * the library id and filter from the template options, loads that library's entries from the
 * shared database and applies the filter. The string value, the empty check and the card view each
 * call getEntries again, so each one reflects the data as it is at that moment. The field takes no
 * part in sorting or grouping and compares every pair as equal.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Shows the entries of another library that pass a filter. The field stores nothing; the library
 * and the filter are in its options.
 */
public class LookupFieldController extends FieldControllerBase {
    @Override
    public String getTitle() {
        return "field.type.lookup";
    }

    @Override
    public String getCode() {
        return "ft_lookup";
    }

    public static class LookupFieldJsonOptions extends FieldJsonOptionBase {
        public String libraryId;
        /** the filter as LibraryFilter.toScriptFilterJSON gives it */
        public String filter;
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return LookupFieldJsonOptions.class;
    }

    public List<Entry> getEntries(EntryField field) {
        LookupFieldJsonOptions options = (LookupFieldJsonOptions) getJsonOptions(field.getTemplate());
        // A missing id, or an id whose library is no longer in the database, gives an empty list
        // instead of loading entries.
        if (options.libraryId == null || Database.DB.libraries().get(options.libraryId) == null) {
            return Collections.emptyList();
        }
        // The entries are built from every stored model of the library together with that
        // library's field list.
        List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(options.libraryId).values(),
                ModelUtils.getFields(options.libraryId), 0, options.libraryId);
        LibraryFilter filter = LibraryFilter.lookupFilter(options);
        // A null filter leaves all of the library's entries in the result.
        return filter != null ? filter.filter(entries) : entries;
    }

    @Override
    public String getStringValue(EntryField field) {
        // The titles are joined with ", ", so two entries give "A, B" and no entries give an empty
        // string.
        return getEntries(field).stream().map(Entry::getTitle).collect(Collectors.joining(", "));
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return getEntries(field).isEmpty();
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        VBox box = new VBox(3);
        getEntries(field).forEach(e -> box.getChildren().add(new Label(e.getTitle())));
        return box;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Every pair compares as equal, which matches isSorted returning false.
        return 0;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }
}
