/*
 * Parses tree or choice input into a list of choice items and hands that list to the injected
 * saver, which decides how the field stores it. The input is split on the options' divider, and
 * each piece is matched against the non-folder items of the controller's flattened item list, by
 * title or by full path. An unmatched piece can create a new item, which saves the template,
 * clears the library cache and refreshes the field model before an optional listener is told.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItems;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Parses tree items, each given by its title or by its path ("Folder/Item"). A single-select tree
 * keeps the first item only. Unknown items are added at the top level when creating new values is
 * enabled and the library is owned, otherwise dropped.
 */
public class TreeFieldParser implements IFieldParser<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {
    /**
     * Sets whether more than one item is kept, and also chooses the formatter's form.
     */
    private final boolean multi;
    /**
     * Receives the final item list, which may be empty. It is called on every parse, including
     * blank or null input.
     */
    private final BiConsumer<EntryField, List<ChoiceItem>> itemsSaver;
    private Consumer<ChoiceItem> itemAddListener;

    public TreeFieldParser(boolean multi, BiConsumer<EntryField, List<ChoiceItem>> itemsSaver) {
        this.multi = multi;
        this.itemsSaver = itemsSaver;
    }

    /**
     * Returns this for chaining. The listener hears only about newly created items.
     */
    public TreeFieldParser setItemAddListener(Consumer<ChoiceItem> itemAddListener) {
        this.itemAddListener = itemAddListener;
        return this;
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        // A script array is joined with commas, and any other script value is turned into text.
        List list = ScriptUtils.toList(value);
        parse(field, list != null ? CommonUtils.join(",", ScriptUtils.toStringList(list)) : javaScriptObjectToString(value),
                getDefaultParserOptions());
    }

    @Override
    public void parse(EntryField field, String value, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) throws FieldParseException {
        FieldTemplate template = field.getTemplate();
        ChoiceFieldControllerBase controller = (ChoiceFieldControllerBase) template.getController();
        ChoiceItems items = controller.listItems(template);
        List<ChoiceItem> result = new ArrayList<>();
        // The divider is quoted, so characters such as '|' or '.' are taken literally rather than
        // as regex. Null input gives no pieces, so the saver receives an empty list.
        for (String part : value != null ? Arrays.asList(value.split(Pattern.quote(options.divider))) : new ArrayList<String>()) {
            String title = part.trim();
            // For a single-select tree, once one item is kept, every later piece is skipped. For
            // example, with ";" as divider, "A;B" keeps only A when A matches.
            if (title.isEmpty() || (!multi && !result.isEmpty())) {
                continue;
            }
            // Flattening lets nested items match too. The first non-folder item wins, whether it
            // matches by trimmed title or by full path, with both compared ignoring case.
            ChoiceItem item = ChoiceItem.flatItems(items.list()).stream()
                    .filter(i -> !i.isFolder() && (i.title.trim().equalsIgnoreCase(title) || i.getFullPath(items.list()).equalsIgnoreCase(title)))
                    .findFirst().orElse(null);
            // Creating an item needs createNewValues and ownership of the template's library;
            // otherwise the unknown piece is dropped.
            if (item == null && options.createNewValues && Database.DB.libraries().get(template.getLibUUID()).isOwner()) {
                item = items.create(title);
                // The template's items are saved before the cache is cleared and the field model
                // refreshed, so later lookups see the new item.
                controller.saveItems(template, items.list(), items.isSort(), true);
                LibraryCommonCache.GET.clear(template.getLibUUID());
                ModelUtils.updateFieldModel(template);
                if (itemAddListener != null) {
                    itemAddListener.accept(item);
                }
            }
            if (item != null) {
                result.add(item);
            }
        }
        itemsSaver.accept(field, result);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        // The formatter matches the multi flag, so single-select trees get the single-choice form.
        return new ChoiceFieldFormatter(multi);
    }
}
