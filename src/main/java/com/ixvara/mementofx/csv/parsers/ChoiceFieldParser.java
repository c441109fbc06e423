/*
 * Turns a text or script value into a list of choice items for an entry field and hands that list
 * to the saver given at construction. Script values that ScriptUtils.toList accepts are joined
 * with commas and parsed with the default options, and any other value goes through its string
 * form. parse splits the text on the options' divider and looks each piece up among the field
 * template's items. A missing title may be created, which saves the template's item list, clears
 * the library cache and refreshes the field model before the optional add listener is told. The
 * multi flag also picks the formatter returned for export.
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
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ChoiceFieldParser implements IFieldParser<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {
    /**
     * When false, a whole value that matches an existing title is kept as one item even if it
     * contains the divider.
     */
    private boolean multi;
    /**
     * Receives the field and the found or created items with nulls removed, so it may get an empty
     * list.
     */
    private BiConsumer<EntryField, List<ChoiceFieldControllerBase.ChoiceItem>> itemsSaver;
    /**
     * Optional, and called only for items created during parsing.
     */
    private Consumer<ChoiceFieldControllerBase.ChoiceItem> itemAddListener;

    public ChoiceFieldParser(boolean multi, BiConsumer<EntryField, List<ChoiceFieldControllerBase.ChoiceItem>> itemsSaver) {
        this.multi = multi;
        this.itemsSaver = itemsSaver;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public ChoiceFieldParser setItemAddListener(Consumer<ChoiceFieldControllerBase.ChoiceItem> itemAddListener) {
        this.itemAddListener = itemAddListener;
        return this;
    }

    public void parseJavaScript(EntryField correspondingEntryField, Object value) throws FieldParseException {
        var list = ScriptUtils.toList(value);

        if (list != null) {
            parse(correspondingEntryField, CommonUtils.join(",", ScriptUtils.toStringList(list)),
                    getDefaultParserOptions());
        } else {
            parse(correspondingEntryField, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    public void parse(EntryField correspondingEntryField, String value, ChoiceFieldFormatter.ChoiceFieldFormatterOptions fieldFormatterOptions) throws FieldParseException {
        // The divider is split on as typed, so "." or "|" is a plain character. Trailing empty
        // parts are removed by split.
        String[] values = value.split(Pattern.quote(fieldFormatterOptions.divider));
        // The template's controller must be a ChoiceFieldControllerBase, or this cast throws.
        var items = ((ChoiceFieldControllerBase)correspondingEntryField.getTemplate().getController()).
                listItems(correspondingEntryField.getTemplate());
        // A single choice whose whole value is an existing title (one holding the divider) is one
        // item, not split.
        if (!multi && values.length > 1 && items.findByTitle(value.trim().toLowerCase()) != null) {
            // For example, with divider "," a single-choice value "Red, Blue" splits into two
            // parts, but if looking up "red, blue" finds an item, the value is kept whole.
            values = new String[]{value};
        }

        // Titles that are neither found nor created map to null and are dropped here.
        itemsSaver.accept(correspondingEntryField, Arrays.stream(values).
                map(v -> getChoiceItem(correspondingEntryField.getTemplate(), items, v, fieldFormatterOptions.createNewValues)).
                filter(Objects::nonNull).collect(Collectors.toList()));
    }

    /**
     * A missing title is created only when create is set, the title is not blank and the field's
     * library reports isOwner; otherwise a missing title gives null.
     */
    private ChoiceFieldControllerBase.ChoiceItem getChoiceItem(FieldTemplate fieldTemplate, ChoiceFieldControllerBase.ChoiceItems items, String title, boolean create) {
        // The lookup is trimmed and lowercased, and a created item below gets the trimmed title.
        var item = items.findByTitle(title.trim().toLowerCase());

        if (item == null && create && StringUtils.isNotBlank(title) && Database.DB.libraries().get(fieldTemplate.getLibUUID()).isOwner()) {
            item = items.create(title.trim());
            ((ChoiceFieldControllerBase)fieldTemplate.getController()).saveItems(fieldTemplate, items.list(), items.isSort(), false);
            LibraryCommonCache.GET.clear(fieldTemplate.getLibUUID());
            ModelUtils.updateFieldModel(fieldTemplate);

            // Fires only after the item is saved.
            if (itemAddListener != null)
                itemAddListener.accept(item);
        }

        return item;
    }

    public IFieldFormatter getFieldFormatter() {
        return new ChoiceFieldFormatter(multi);
    }
}
