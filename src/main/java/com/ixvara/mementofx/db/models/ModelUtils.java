/*
 * Static helpers that turn the library models stored in Database.DB into FieldTemplate and Entry
 * objects and query them. Field templates are rebuilt from the stored models on every getFields or
 * getFieldsMap call, so the entry helpers combine stored entries with freshly built templates.
 * Other helpers find link fields between master and slave libraries, mark comments as read, filter
 * and remove an entry's cloud commits, and save an edited field template locally before pushing it
 * through PushModelService.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ModelUtils {
    /**
     * Shared Gson instance; serializeSpecialFloatingPointValues lets NaN and infinite doubles be
     * written instead of causing an exception.
     */
    public static final Gson gson = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .create();

    /**
     * A null mDeleted flag counts as not deleted, and templates whose controller is null are
     * dropped. Collectors.toMap has no merge function here, so two templates with the same UUID
     * throw IllegalStateException.
     */
    public static Map<String, FieldTemplate> fieldsFromModels(Collection<FieldTemplateModel3> templates) {
        return templates
                .stream()
                .filter(t -> (t.mDeleted == null || !t.mDeleted))
                .map(t -> FieldTemplate.create(gson, t))
                .filter(t -> t.getController() != null)
                .collect(Collectors.toMap(FieldTemplate::getUuid, v -> v));
    }

    /**
     * Rebuilds the library's field templates on each call; when loading many entries, build the
     * fields once and use the three-argument overload.
     */
    public static Entry getEntry(String libUUID, String entryUUID) {
        Collection<FieldTemplate> fields = getFields(libUUID);
        return getEntry(libUUID, entryUUID, fields);
    }

    public static Entry getEntry(String libUUID, String entryUUID, Collection<FieldTemplate> fields) {
        // Returns null when the library has no stored entry under this UUID.
        EntryModel3 entryModel = Database.DB.entries(libUUID).get(entryUUID);
        if (entryModel != null)
            return Entry.create(entryModel, fields, libUUID);
        else
            return null;
    }

    /**
     * The fields map has no defined order, so if several templates share a number, which one is
     * returned is not fixed; null when none matches.
     */
    public static FieldTemplate getFieldByIndex(String libUUID, int fieldIndex) {
        return getFields(libUUID)
                .stream()
                .filter(f -> f.getNumber() == fieldIndex)
                .findFirst()
                .orElse(null);
    }

    public static Collection<FieldTemplate> getFields(String libUUID) {
        return getFieldsMap(libUUID).values();
    }

    public static Map<String, FieldTemplate> getFieldsMap(String libUUID) {
        return ModelUtils.fieldsFromModels(Database.DB.fields(libUUID).values());
    }

    /**
     * Keeps only entries whose status equals the given value exactly.
     */
    public static List<Entry> entriesFromModels(Collection<EntryModel3> entries, Collection<FieldTemplate> templates, int status, String libraryUUID) {
        return entries.stream()
                .filter(e -> e.getStatus() == status)
                .map(e -> Entry.create(e, templates, libraryUUID))
                .collect(Collectors.toList());
    }

    /**
     * Yields 0 only when no live entry has integer content; if every value is negative, the
     * largest negative value is returned.
     */
    public static int getMaxIntContentByTemplate(FieldTemplate template) {
        return getEntryFieldStream(template)
                .filter(f -> f.getContent().getIntContent() != null)
                .map(f -> f.getContent().getIntContent())
                .max(Comparator.naturalOrder())
                .orElse(0);
    }

    /**
     * Lazy stream over the library's current entries, skipping entries with status 2 and entries
     * that have no value for the template's field number.
     */
    public static Stream<EntryField> getEntryFieldStream(FieldTemplate template) {
        return Database.DB.entries(template.getLibUUID()).values().stream()
                .filter(e -> e.getStatus() != 2)
                .map(e -> e.getFieldByNumber(template.getNumber()))
                .filter(Objects::nonNull)
                .map(fm -> EntryField.create(template, fm));
    }

    /**
     * Sorted in natural String order, and duplicates are kept.
     */
    public static Collection<String> listStringContentByTemplate(FieldTemplate template) {
        return getEntryFieldStream(template)
                .filter(f -> f.getContent().getStringContent() != null)
                .map(f -> f.getContent().getStringContent())
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * No size or expiry limit is set, so a library's field list is loaded once on first access
     * through getFields. Later changes in the database are not seen until the key is invalidated.
     */
    public static LoadingCache<String, Collection<FieldTemplate>> createLibrariesFieldsCache() {
        return CacheBuilder.newBuilder().build(new CacheLoader<String, Collection<FieldTemplate>>() {
            @Override
            public Collection<FieldTemplate> load(String s) throws Exception {
                return ModelUtils.getFields(s);
            }
        });
    }

    /**
     * Построить по кеэшу индекс для его дальнейшего поиска
     */
    public static HashMap<String, Integer> createIndexMap(Collection<Entry> entries) {
        // Maps each entry UUID to its position in iteration order; for example, entries A, B and C
        // give A→0, B→1 and C→2. If a UUID appears twice, its later position wins.
        HashMap<String, Integer> result = new HashMap<>();
        int i = 0;
        for (Entry e : entries) {
            result.put(e.getUUID(), i++);
        }
        return result;
    }

    /**
     * A library counts as a master when at least one of its link fields points to the slave
     * library. It is then hidden only if pages has a page for it whose _invisibleMasterLibraries
     * contains its UUID.
     */
    public static List<LocalLibrary> listMasterLibraries(String slaveLibUUID, EntryPages pages) {
        return Database.DB.libraries().values().stream()
                .filter(l -> !findMasterLinkField(l.getUuid(), slaveLibUUID).isEmpty())
                .filter(l -> {
                    EntryPages.EntryPage page = pages.getPageForMasterLibrary(l.getUuid());
                    // A null page means there are no visibility settings, so the library stays in
                    // the list.
                    return page == null || !page._invisibleMasterLibraries.contains(l.getUuid());
                })
                .collect(Collectors.toList());
    }

    /**
     * slaveLibUUID is the receiver of equals, so it must not be null.
     */
    public static List<FieldTemplate> findMasterLinkField(String masterLibUUID, String slaveLibUUID) {
        return ModelUtils.getFields(masterLibUUID).stream()
                .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                .filter(f -> slaveLibUUID.equals(LinkToEntryFieldController.getSlaveLibraryUUID(f)))
                .collect(Collectors.toList());
    }

    /**
     * If several link fields point to the same library, its UUID appears once per field; null
     * slave UUIDs are skipped.
     */
    public static List<String> listSlaveLibrariesUUIDs(String masterLibUUID) {
        return ModelUtils.getFields(masterLibUUID).stream()
                .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                .map(f -> LinkToEntryFieldController.getSlaveLibraryUUID(f))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Marks the comments read in the library; true when any was unread. The caller commits.
     */
    public static boolean markCommentReads(String libUUID, Collection<EntryCommentModel3> comments) {
        // The set comes from the database and is changed in place; Set.add returns true only for
        // an id that was not already there.
        Set<Long> readIds = Database.DB.getReadCommentIds(libUUID);
        boolean changed = false;
        for (EntryCommentModel3 comment : comments) {
            // Non-short-circuit |= makes sure every id is added, even after changed is already
            // true.
            changed |= readIds.add(comment.id);
        }
        return changed;
    }

    public static List<Long> findEntryCommitsByField(List<Map.Entry<Long, EntryCommitItem>> localCommits, int fieldNumber) {
        return localCommits.stream()
                .filter(e -> e.getValue().hasFieldNumber(fieldNumber))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Each commit item must have a non-null entry UUID, because equals is called on it.
     */
    public static List<Map.Entry<Long, EntryCommitItem>> findEntryCommits(String entryUUID, Map<Long, EntryCommitItem> commits) {
        return commits.entrySet().stream()
                .filter(e -> e.getValue().getEntryUUID().equals(entryUUID))
                .collect(Collectors.toList());
    }

    public static void deleteEntryCommits(String libUUID, String entryUUID) {
        Map<Long, EntryCommitItem> commits = Database.DB.entriesCloudCommits(libUUID);
        // Matches are copied into a list first, so entries are not removed from the map while its
        // entry set is still being streamed.
        List<Map.Entry<Long, EntryCommitItem>> entryCommits = findEntryCommits(entryUUID, commits);
        entryCommits.forEach(c -> {
            EntryCommitItem item = commits.remove(c.getKey());
        });
        // Commits even when nothing was removed.
        Database.DB.commit();
    }

    /**
     * Takes only the newest live entry by mCreateTime; if that entry lacks the field, the result
     * is null rather than a value from an older entry.
     */
    public static EntryField getLastEntryField(FieldTemplate template) {
        Optional<EntryModel3> max = Database.DB.entries(template.getLibUUID()).values()
                .stream()
                .filter(entryModel3 -> entryModel3.getStatus() != 2)
                .max((o1, o2) -> Long.compare(o1.mCreateTime, o2.mCreateTime));
        if (max.isPresent()) {
            FieldValueModel3 fieldModel = max.get().getFieldByNumber(template.getNumber());
            if (fieldModel != null)
                return EntryField.create(template, fieldModel);
        }
        return null;
    }

    public static void updateFieldModel(FieldTemplate template) {
        LocalLibrary library = Database.DB.libraries().get(template.getLibUUID());
        FieldTemplateModel3 model = template.createModel();
        // Replaces any stored model with the same UUID; nothing is committed here.
        Database.DB.fields(template.getLibUUID()).put(template.getUuid(), model);

        new PushModelService(library).start(
                new MementoPushCommand3.PushAttr.LibraryModelContainer(16).addField(model));
    }
}
