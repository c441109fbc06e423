/*
 * Presents one local library to trigger scripts. The entries and linksTo methods share
 * getEntriesStream, while find and findByKey use the search services. Each result is wrapped by
 * createJSEntry, whose scope parent lets the JSEntry reach the trigger scope. The create method
 * fills a new entry with saving off, then stores it and pushes once.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.search.TitleSearcher;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSLibrary extends ScriptableObject
{
    private LocalLibrary library;

    public void init(LocalLibrary library) {
        this.library = library;
    }

    @Override
    public String getClassName() {
        return "Library";
    }

    @JSGetter
    public String title() {
        return library.getTitle();
    }

    @JSFunction
    public ScriptableList entries() {
        return new ScriptableList(
                this,
                getEntriesStream().map(this::createJSEntry).collect(Collectors.toList()));
    }

    /**
     * Status 0 keeps only live entries, so deleted ones are dropped. The field templates are read
     * once and shared by every Entry built. Results are ordered by creation time, newest first.
     */
    public Stream<Entry> getEntriesStream()
    {
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        return Database.DB.entries(library.getUuid())
                .values().stream().filter(m -> m.getStatus() == 0)
                .map(e -> Entry.create(e, fields, library.getUuid()))
                .sorted(Comparator.comparingLong(Entry::getCreateTime).reversed());
    }

    /**
     * The search filter holds only this library's UUID, and hits are wrapped in the order the
     * search returns them.
     */
    @JSFunction
    public ScriptableList find(String query)
    {
        SearchService searchService = new SearchService();
        searchService.setFilter(Collections.singleton(library.getUuid()));

        List<Entry> entries = searchService.searchSync(query);
        return new ScriptableList(this, entries.stream().map(this::createJSEntry).collect(Collectors.toList()));
    }

    /**
     * Returns null to the script when the title searcher finds no match.
     */
    @JSFunction
    public JSEntry findByKey(String name)
    {
        TitleSearcher searcher = new TitleSearcher(library.getUuid());
        Entry entry = searcher.find(name);

        return entry != null ? createJSEntry(entry) : null;
    }

    /**
     * Sets the new object's prototype and its parent scope from this library's top-level scope,
     * which JSEntry.setNeedPush later casts to TriggerScriptScope.
     */
    protected JSEntry createJSEntry(Entry item) {
        JSEntry entry = new JSEntry();
        ScriptRuntime.setObjectProtoAndParent(entry, this);
        entry.init(item);
        return entry;
    }

    /**
     * Object keys are matched to field titles, and other keys are ignored. Each value goes through
     * Context.toString first, so {Age: 30} reaches the field parser as "30". Persist is turned
     * back on before returning, so later script calls on the result save normally.
     */
    @JSFunction
    public JSEntry create(NativeObject object)
    {
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        Entry entry = Entry.createEmpty(fields, library.getUuid());

        JSEntry jsEntry = createJSEntry(entry);
        jsEntry.setPersist(false);

        fields.stream()
                .filter(field -> object.containsKey(field.getTitle()))
                .forEach(field ->
                {
                    String value = Context.toString(object.get(field.getTitle()));
                    jsEntry.set(field.getTitle(), value);
                });

        jsEntry.setPersist(true);
        entry.persistAndPush();

        return jsEntry;
    }

    /**
     * Scans every live entry and keeps those where any "Link to entry" field holds this entry's
     * UUID, stopping at the first match.
     */
    @JSFunction
    public ScriptableList linksTo(JSEntry entry)
    {
        String entryUUID = entry.getEntry().getUUID();

        return new ScriptableList(
            this,
            getEntriesStream().filter(e -> {
                for (EntryField f : e.getFields()) {
                    if (f.getTemplate().getController() instanceof LinkToEntryFieldController &&
                            LinkToEntryFieldController.isHaveLink(f, entryUUID)) {
                        return true;
                    }
                }
                return false;
            }).map(this::createJSEntry)
            .collect(Collectors.toList()));
    }
}
