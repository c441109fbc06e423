/*
 * Converts a text or script value into choice items for an entry field and passes the resulting
 * list to the caller-supplied saver. parse splits the value on the options' divider and resolves
 * each piece against the template's current items by trimmed lowercase title. It may also create
 * and persist items that are missing. parseJavaScript turns list values into one comma-joined
 * string and routes it through parse with default options. findItem and createItem are protected
 * hooks that subclasses can override to change matching or creation.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItems;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ChoiceFieldParser implements IFieldParser<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {

    private BiConsumer<EntryField, List<ChoiceItem>> itemsSaver;
    private Consumer<ChoiceItem> itemAddListener;
    /**
     * Used only to build the formatter in getFieldFormatter.
     */
    private boolean multi;

    public ChoiceFieldParser(boolean multi, BiConsumer<EntryField, List<ChoiceItem>> itemsSaver) {
        this.multi = multi;
        this.itemsSaver = itemsSaver;
    }

    /**
     * Returns this so it can be chained after the constructor; while no listener is set, new items
     * are created silently.
     */
    public ChoiceFieldParser setItemAddListener(Consumer<ChoiceFieldControllerBase.ChoiceItem> itemAddListener){
        this.itemAddListener = itemAddListener;
        return this;
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        // List elements are joined with commas, so parse splits them again using the default
        // options' divider.
        List list = ScriptUtils.toList(value);
        if (list != null){
            parse(field, CommonUtils.join(",", ScriptUtils.toStringList(list)), getDefaultParserOptions());
        } else {
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    @Override
    public void parse(EntryField field, String value, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) throws FieldParseException {
        // A null value yields an empty array, so the saver still runs and receives an empty list;
        // split treats the divider as a regular expression.
        String[] values = value != null ? value.split(options.divider): new String[]{};
        // The item list is loaded once per call and shared by every value being resolved.
        ChoiceItems items = ((ChoiceFieldControllerBase) field.getTemplate().getController()).listItems(field.getTemplate());
        // Values that match no item and are not created become null and are filtered out rather
        // than saved.
        itemsSaver.accept(field, Arrays.stream(values)
                .map(v -> getChoiceItem(field.getTemplate(), items, v, options.createNewValues))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    // Unknown titles become new items only when allowed and the library belongs to the current user
    private ChoiceItem getChoiceItem(FieldTemplate template, ChoiceItems items, String title, boolean createNewValues){
        // Lookup uses the trimmed lowercase title, and a new item is created from the trimmed
        // title.
        ChoiceItem item = findItem(items, title.trim().toLowerCase());
        // Blank titles are still looked up but are never created as new items.
        if (StringUtils.isNotBlank(title) && (item == null) &&
                createNewValues &&
                ((LocalLibrary) Database.DB.libraries().get(template.getLibUUID())).isOwner()){
            // Each created item saves the whole list right away, so three unknown titles cause
            // three saves.
            item = createItem(items, title.trim());
            ((ChoiceFieldControllerBase) template.getController()).saveItems(template, items.list(), items.isSort(), true);
            // The listener is notified only after the save has completed.
            if (itemAddListener != null)
                itemAddListener.accept(item);
        }
        return item;
    }

    protected ChoiceItem findItem(ChoiceItems items, String title){
        return items.findByTitle(title);
    }

    protected ChoiceItem createItem(ChoiceItems items, String title){
        return items.create(title);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        // The multi flag is passed on to the formatter.
        return new ChoiceFieldFormatter(multi);
    }
}
