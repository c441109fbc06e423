/*
 * Single instance that owns a file-backed MapDB store with transactions enabled. init must run
 * before any other call, since it opens the store every accessor uses. Each accessor opens or
 * creates a named map or set, most of them per library by putting the library UUID in the name,
 * and model values go through an Elsa-based serializer. Writes reach the file only on commit();
 * putEntries, mergeEntries, putSortOptions and deleteLibrary commit themselves, while the other
 * writers leave it to the caller. The pending cloud-commit queues are tree maps keyed by ids from
 * global counters, so they iterate in the order changes were queued.
 */
package com.ixvara.mementofx.db;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.models.CloudFileTaskItem;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.Serializer;
import org.mapdb.elsa.ElsaMaker;
import org.mapdb.elsa.ElsaSerializerPojo;
import org.mapdb.serializer.GroupSerializer;
import org.mapdb.serializer.GroupSerializerObjectArray;

public enum Database {
    DB;
    /**
     * Shared by every map whose values are model objects.
     */
    private GroupSerializer objectSerializer = new ObjectSerializer();
    private static Logger log = Logger.getLogger(Database.class.getName());
    /**
     * Null until init runs.
     */
    private DB mapDB;

    public void init() {
        File dbFile = new File(new File(SystemUtils.getAppDir(), "database3"), "memento.dbfx");
        log.info("Start init database " +dbFile.getPath());

        if (!dbFile.getParentFile().exists())
            dbFile.getParentFile().mkdirs();
        DBMaker.Maker dbMaker = DBMaker.fileDB(dbFile);
        // With transactions enabled, changes made through any map are written only by commit();
        // the store is closed when the JVM shuts down.
        mapDB = dbMaker.closeOnJvmShutdown().transactionEnable().make();
        log.info("Success init database");
    }

    private static class ObjectSerializer<A> extends GroupSerializerObjectArray<A> {
        /**
         * The listed model classes are registered with Elsa before the serializer is built.
         */
        private ElsaSerializerPojo elsaSerializer = new ElsaMaker().
                registerClasses(FieldValueModel3.class, FieldValueModel3.LocalFileModel3.class, FieldValueModel3.RemoteFileModel3.class, EntryModel3.class).make();

        public void serialize(@NotNull DataOutput2 out, @NotNull Object value) throws IOException {
            this.elsaSerializer.serialize(out, value);
        }

        /**
         * available is not used; the Elsa stream decides how much to read.
         */
        public A deserialize(@NotNull DataInput2 input, int available) throws IOException {
            return (A) this.elsaSerializer.deserialize(input);
        }
    }

    public DB db() { return mapDB; }

    public void commit() { mapDB.commit(); }

    /**
     * createOrOpen returns the same stored map each time, so the result is a live view and writes
     * through it persist after commit().
     */
    public Map<String,Integer> libraryOptionsInt(String libUUID) { return (Map)mapDB.hashMap("options_int_"+libUUID, Serializer.STRING, Serializer.INTEGER).createOrOpen(); }

    public Map<String,String> libraryOptionsString(String libUUID) { return (Map)mapDB.hashMap("options_string_"+libUUID, Serializer.STRING, Serializer.STRING).createOrOpen(); }

    public Map<String,String> mainOptionsString() { return (Map)mapDB.hashMap("options_string", Serializer.STRING, Serializer.STRING).createOrOpen(); }

    public Set<String> favorites(String libUUID) {
        return (Set)mapDB.hashSet("fav_"+libUUID, Serializer.STRING).createOrOpen();
    }

    public Map<String,LibraryFilter> filters(String libUUID) {
        return (Map)mapDB.hashMap("filters_"+libUUID, Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String,LocalLibrary> libraries() { return (Map)mapDB.treeMap("libraries", Serializer.STRING, objectSerializer).createOrOpen(); }

    public Map<String,String> triggerPermissions() { return (Map)mapDB.treeMap("triggers_permissions", Serializer.STRING, Serializer.STRING).createOrOpen(); }

    public Map<String,FieldTemplateModel3> fields(String libUUID) {
        return (Map)mapDB.hashMap("fields_"+libUUID, Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String,EntryModel3> entries(String libUUID) { return (Map)mapDB.hashMap("entries_"+libUUID, Serializer.STRING, objectSerializer).createOrOpen(); }

    public Map<Long,CloudFileTaskItem> cloudFilesTasks() {
        return (Map)mapDB.hashMap("cloud_files_tasks", Serializer.LONG, objectSerializer).createOrOpen();
    }

    public Map<Long, EntryCommitItem> entriesCloudCommits(String libUUID) {
        return (Map)mapDB.treeMap("entries_cloud_commits_"+libUUID, Serializer.LONG, objectSerializer).createOrOpen();
    }
    public void putEntriesCloudCommit(String libUUID, EntryCommitItem entryCommitItem) {
        var entriesCommits = entriesCloudCommits(libUUID);
        // The counter is shared by all libraries, so ids within one library's queue have gaps but
        // still rise.
        var keyinc = mapDB.atomicLong("entries_cloud_commits_ids").createOrOpen();
        // Nothing is committed here; the caller must commit.
        entriesCommits.put(keyinc.incrementAndGet(), entryCommitItem);
    }

    public void putModelCloudCommit(String libUUID, MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer) {
        var keyinc = mapDB.atomicLong("model_cloud_commits_ids").createOrOpen();
        // The container is stored as a JSON string made by gson rather than through the object
        // serializer.
        modelCloudCommits(libUUID).put(keyinc.incrementAndGet(), ModelUtils.gson.toJson(modelContainer));
    }

    public Map<Long,String> modelCloudCommits(String libUUID) {
        return (Map)mapDB.treeMap("model_cloud_commits_" + libUUID, Serializer.LONG, Serializer.STRING).createOrOpen();
    }

    public boolean isHaveModelCloudCommits(String libUUID) {
        return !modelCloudCommits(libUUID).isEmpty();
    }

    public boolean isHaveEntriesCloudCommits(String libUUID) {
        return !entriesCloudCommits(libUUID).isEmpty();
    }

    public void putEntries(LocalLibrary library, Collection<EntryModel3> entries) {
        // Collectors.toMap throws IllegalStateException if two given entries share a UUID; entries
        // of encrypted libraries are committed but not indexed for search.
        entries(library.getUuid()).putAll(entries.stream().collect(Collectors.toMap(EntryModel3::getUUID, v -> v)));
        commit();
        if (!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), entries);
        }
    }

    public void mergeEntries(LocalLibrary library, Collection<EntryModel3> entries) {
        // The pending commits are consulted so that local edits not yet pushed survive the merge.
        var commits = entriesCloudCommits(library.getUuid());
        var localEntries = entries(library.getUuid());

        for (var entry : entries) {
            mergeEntry(localEntries, commits, entry);
        }

        // One commit covers every merged entry.
        commit();
        if (!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), entries);
        }
    }

    /**
     * The incoming entry replaces the local one. Local field values survive only where the
     * incoming entry lacks that field number or a pending local commit touches that field, and an
     * entry with pending local commits keeps its local status. An incoming entry with status 2
     * that already exists locally is still stored.
     */
    private void mergeEntry(Map<String, EntryModel3> localEntries, Map<Long, EntryCommitItem> commits, EntryModel3 entry) {
        EntryModel3 localEntry = localEntries.get(entry.getUUID());

        if (localEntry == null) {
            if (entry.getStatus() == 2) {
                return; // not stored locally and has status 2, skip
            }
        } else {
            // Pending commits for this entry decide which local status and field values win.
            var localCommits = ModelUtils.findEntryCommits(entry.getUUID(), commits);
            // A trash, restore or delete waiting for the push wins over the incoming status, as field values do.
            if (!localCommits.isEmpty()) entry.setStatus(localEntry.getStatus());

            // keep local field values that are missing remotely or have pending local commits
            for (var f : localEntry.mFieldValues) {
                // A field the incoming entry lacks is carried over from the local entry.
                if (entry.getFieldByNumber(f.mNumber) == null) {
                    entry.mFieldValues.add(f);
                } else {
                    var localFieldCommits = ModelUtils.findEntryCommitsByField(localCommits, f.getNumber());

                    if (localFieldCommits.size() > 0) {
                        // The incoming value is swapped for the local one because an unpushed
                        // local change exists for that field.
                        entry.mFieldValues.remove(entry.getFieldByNumber(f.mNumber));
                        entry.mFieldValues.add(f);
                    }
                }
            }
        }

        localEntries.put(entry.getUUID(), entry);
    }

    public SortOptions getSortOptions(String libUUID, SortOptions defValue) {
        // All libraries share one "sort_options" map keyed by UUID; defValue is returned when
        // absent and is not stored.
        return (SortOptions) ((Map) mapDB.hashMap("sort_options", Serializer.STRING, objectSerializer).createOrOpen()).getOrDefault(libUUID, defValue);
    }

    public void putSortOptions(String libUUID, SortOptions sortOptions) {
        ((Map) mapDB.hashMap("sort_options", Serializer.STRING, objectSerializer).createOrOpen()).put(libUUID, sortOptions);
        mapDB.commit();
    }



    public List<LocalLibrary> listEnabledLibraries() {
        // Returns every stored library, sorted by title using TextUtils.compareWithCollator.
        return libraries().values().stream().sorted(Comparator.comparing(LocalLibrary::getTitle, TextUtils::compareWithCollator)).collect(Collectors.toList());
    }

    public Map<String, Widget> widgets(String libUUID) {
        return (Map)mapDB.hashMap("widgets_"+libUUID, Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String, PrefillEntry> prefilled(String libUUID) {
        return (Map)mapDB.hashMap("prefilled_"+libUUID, Serializer.STRING, objectSerializer).createOrOpen();
    }

    /**
     * Workplace nodes changed locally and not yet pushed, keyed "type.key".
     */
    public Map<String, String> workplaceCloudCommits(String libUUID) {
        return (Map)mapDB.hashMap("workplace_cloud_commits_"+libUUID, Serializer.STRING, Serializer.STRING).createOrOpen();
    }

    public Map<String, LibraryTeam> librariesUsers() {
        return (Map)mapDB.hashMap("libraries_users", Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String, UserProfileModel3> userProfiles() {
        return (Map)mapDB.hashMap("user_profiles", Serializer.STRING, objectSerializer).createOrOpen();
    }

    public Map<String, Long> librariesAccessTime() { return (Map)mapDB.hashMap("libraries_access_time_map", Serializer.STRING, Serializer.LONG).createOrOpen(); }

    public Map<String, LibraryDescriptor3> publicLibraries() { return (Map)mapDB.hashMap("public_libraries", Serializer.STRING, objectSerializer).createOrOpen(); }

    public long getLastLibraryCommentTime(String libUUID) {
        // Returns 0 when the library has no comments.
        return getLibraryComments(libUUID).values().stream().map(e -> e.editTime).max(Long::compareTo).orElse(0L);
    }

    public Map<Long,EntryCommentModel3> getLibraryComments(String libUUID) {
        return (Map)mapDB.hashMap("comments_"+libUUID, Serializer.LONG, objectSerializer).createOrOpen();
    }

    public Set<Long> getReadCommentIds(String libUUID) {
        return (Set)mapDB.hashSet("read_comments_ids_"+libUUID, Serializer.LONG).createOrOpen();
    }

    /**
     * Per-library maps are emptied rather than removed, and the single commit at the end writes
     * all the removals together.
     */
    public void deleteLibrary(String libUUID) {
        publicLibraries().remove(libUUID);
        libraries().remove(libUUID);
        fields(libUUID).clear();
        filters(libUUID).clear();
        entries(libUUID).clear();
        entriesCloudCommits(libUUID).clear();
        modelCloudCommits(libUUID).clear();
        favorites(libUUID).clear();
        librariesAccessTime().remove(libUUID);
        commit();
    }
}
